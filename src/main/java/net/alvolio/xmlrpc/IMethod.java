package net.alvolio.xmlrpc;

import java.util.Vector;

/**
 * Describes all operations of a XMLRPC method
 */
public interface IMethod {

	/**
	 * Dispatcher registers the method under this name, optionally prefixed by a namespace and "/".
	 */
	public String getName();
	/**
	 * Dispatcher turns a null return into fault 100.
	 */
	public Object execute(Vector params, String uri) throws RpcException;
	public void shutdown();

}
