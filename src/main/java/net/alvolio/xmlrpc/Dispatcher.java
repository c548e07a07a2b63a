package net.alvolio.xmlrpc;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class handles all serving of XMLRPC calls.
 *
 */
public class Dispatcher {
    // configuration
    protected boolean bVerbose = false;

    /**
     * Keys are either a method's simple name or namespace + "/" + name. Registering the same key
     * twice replaces the earlier method.
     */
    protected Hashtable tableMethods;

    private static final boolean debug = false;
    private static final boolean profile = false;

    /**
     * Create new dispatcher
     */
    public Dispatcher() {
        tableMethods = new Hashtable();

    } // Dispatcher::Dispatcher

    /**
     * Add a method this is accessible by its simple name (without
     * any preceding namespace qualifiers).
     *
     * @param method the method to add
     */
    public void addMethod(IMethod method) {
        // Hashtable rejects null keys, so a method whose getName() returns null throws
        // NullPointerException here.
        tableMethods.put (method.getName(), method);
        if (bVerbose) {
            System.out.println ("adding " + method.getName());
        }
    } // Dispatcher::addMethod

    /**
     * Add a method to the dispatchers access table.	This is the
     * means by which you make your method available. The method is
     * registered as namespace + "/" + name.
	 *
     * @param method the method to add
     * @param namespace the namespace by which it can be accessed.
     *
     */
    public void addMethod(IMethod method, String namespace) {
        String name;

        // For example, namespace "math" and method "add" register as "math/add". A null namespace
        // yields "null/add".
        name = namespace + "/" + method.getName();
        tableMethods.put(name, method);
        if (bVerbose) {
            System.out.println("adding " + name);
        }
    }


    /**
     * Take the request buffer and parse it into XML data structure,
     * and if the root levels meet the XML-RPC requirements, then
     * pass the parsed data structure to the dispatcher.
     *
     * @param path request path, passed on to the method
     * @param xml request buffer
     *
     * @return a StringBuffer which contains the response buffer
     */
    public StringBuffer executePost(String path, StringBuffer xml) throws IOException {
		return executeXml(path, xml);
	}


    /**
     * Take the request buffer and parse it into XML data structure,
     * and if the root levels meet the XML-RPC requirements, then
     * pass the parsed data structure to the dispatcher.
     *
     * @param path request path, passed on to the method
     * @param xml request buffer
     *
     * @return a StringBuffer which contains the response buffer
     */
    public StringBuffer executeXml(String path, StringBuffer xml) {
        StringBuffer resBuf = null;
        Object oRet= null;

		try {
            CallParser call = new CallParser(xml);
			if (call.parseXml()) {

                String strMethodName = call.getMethodName();
                // The lookup uses the call's method name exactly, so a namespaced method must be
                // called by its full "namespace/name" key.
                IMethod meth = (IMethod) tableMethods.get(strMethodName);
                if (null == meth) {
                    throw new RpcException(102, strMethodName);
                } else {
                    oRet = meth.execute(call.getParams(), path);
			    }
            }
            // Also reached when parseXml() fails or the method returns null. Either way the caller
            // gets fault 100, never a null buffer.
            if (null == oRet)
                throw new RpcException(100, "generic error");
            else
                resBuf = RespWriter.writeObject(oRet);
        } catch (RpcException e) {
			// Only RpcException becomes a fault response. Other runtime exceptions propagate to
			// the caller.
			resBuf = RespWriter.write(e);
		}
        return resBuf;
    } // Dispatcher::executeXml

    /**
     * Return a hashtable of the methods in the dispatcher.
     *
     * @return a Hashtable with keys being the namespace qualified
     *      methods found in the dispatcher.
     */
    public Hashtable getMethodTable() {
        // Returns the live table, so changes made through it affect dispatching.
        return tableMethods;
    }

    /**
     * Set verbosity of the dispatcher
     *
     * @param bVerbose True for chatty operation
     */
    public void setVerbose(boolean bVerbose) {
        this.bVerbose = bVerbose;
    }

    /**
     * Shutdown the dispatcher, all of the methods and wrap up
     * any loose ends.
     */
    public void shutdown() {
        // shut down every method in the table
        Enumeration e = tableMethods.elements();
        // Enumerates values, so a method registered under two keys is shut down twice.
        while (e.hasMoreElements()) {
            ((IMethod)e.nextElement()).shutdown();
        }
    }
}
