package net.alvolio.xmlrpc;

/**
 * An XML-RPC fault: 100 generic error, 101 unclosed tag, 102 unknown method,
 * 105 bad parameter type, 106 bad value.
 */
public class RpcException extends Exception {

    protected int code;

    public RpcException(int code) {
        // E.g. code 102 gives the message "error 102".
        this(code, "error " + code);
    }

    public RpcException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Get the fault code
     */
    public int getCode() {
        return code;
    }
}
