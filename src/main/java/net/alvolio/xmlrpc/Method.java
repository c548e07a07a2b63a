package net.alvolio.xmlrpc;

import java.util.Vector;

/**
 * Base adapter for XMLRPC methods
 */
public abstract class Method implements IMethod {

    /**
     * Get the QNamespace qualified name of the method
     *
     * @return the full name of the method. If you don't want to
     *      use a namespace to make it unique, just return the
     *      name.
	 */
    public abstract String getName();

	/**
	 * Execute the method, return what you like, as long as
	 * it maps onto one of the XML-RPC types
	 * If you throw an RpcException, the XML-RPC fault:
	 * <errorcode>,<errorstring> will be returned.
	 */
    public abstract Object execute(Vector vecParams, String strURI) throws RpcException;

	/**
	 * shutdown method, override for any cleanup.
     */
    public void shutdown() {
    }
}
