/*
 * Exercises an XML-RPC client and server end to end. A server on a fixed local port starts once
 * for the class with three registered methods: one returns a fixed array of structs, one echoes
 * its parameters and one throws a fault. The tests compare what the client receives with what was
 * sent. Other tests drive the call parser directly on raw XML, and the HTTP client against a
 * hand-written socket server.
 */
package net.alvolio.xmlrpc;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RpcTest {
    static RpcServer server;

    /**
     * Builds fresh but equal structs on every call, so the expected and returned values compare
     * equal. The names carry the XML-special characters <, > and & to check escaping. Each struct
     * mixes a string, an int, a boolean, a double (0.25 then 0.5) and a nested array.
     */
    static Vector bornes() {
        Vector v = new Vector();
        for (int i = 1; i <= 2; i++) {
            Hashtable h = new Hashtable();
            h.put("nom", "B<" + i + "> & co");
            h.put("num", new Integer(i));
            h.put("ok", Boolean.valueOf(i == 1));
            h.put("taux", new Double(i / 4.0));
            Vector inner = new Vector();
            inner.add("x");
            h.put("liste", inner);
            v.add(h);
        }
        return v;
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new RpcServer(new ServerSocket(18090), 2, 4, 4, 60000, 60000);
        server.getDispatcher().addMethod(new Method() {
            public String getName() { return "bornes"; }
            public Object execute(Vector params, String uri) { return bornes(); }
        });
        server.getDispatcher().addMethod(new Method() {
            public String getName() { return "echo"; }
            public Object execute(Vector params, String uri) { return params; }
        });
        server.getDispatcher().addMethod(new Method() {
            public String getName() { return "refus"; }
            public Object execute(Vector params, String uri) throws RpcException {
                throw new RpcException(106, "valeur <refusee>");
            }
        });
        // The server loop runs on its own thread so start can return; stop shuts it down after the
        // last test.
        new Thread(server).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutDown();
    }

    RpcClient client() throws Exception {
        RpcClient c = new RpcClient();
        c.setUrl("http://127.0.0.1:18090");
        return c;
    }

    @Test
    public void arrayOfStructsAndParamsRoundTrip() throws Exception {
        assertEquals(bornes(), client().execute("bornes", new Vector()));
        Vector params = new Vector();
        params.add(new Integer(-3));
        params.add("d\u00e9faut liaison");
        params.add(bornes());
        // The accented string must survive the round trip unchanged, along with the negative int
        // and the nested structs.
        assertEquals(params, client().execute("echo", params));
    }

    @Test
    public void faultsComeBackAsRpcException() throws Exception {
        try {
            client().execute("refus", new Vector());
            fail();
        } catch (RpcException e) {
            assertEquals(106, e.getCode());
            // The fault string must come back unescaped, with its angle brackets intact.
            assertEquals("valeur <refusee>", e.getMessage());
        }
        try {
            client().execute("inconnue", new Vector());
            fail();
        } catch (RpcException e) {
            // A method the dispatcher does not know must come back as a fault with code 102, not
            // as a transport error.
            assertEquals(102, e.getCode());
        }
        RpcClient c = new RpcClient();
        // Nothing listens on 18099, so the connection failure itself must surface as an
        // RpcException with code 100.
        c.setUrl("http://127.0.0.1:18099");
        try {
            c.execute("bornes", new Vector());
            fail();
        } catch (RpcException e) {
            assertEquals(100, e.getCode());
        }
    }

    @Test
    public void base64ValueIsDecoded() throws Exception {
        CallParser call = new CallParser(new StringBuffer("<methodCall><methodName>m</methodName><params>"
            + "<param><value><base64>\n  aGVsbG8=\n</base64></value></param></params></methodCall>"));
        // The spaces and line breaks around the base64 text must be skipped before decoding to
        // bytes.
        assertTrue(call.parseXml());
        assertEquals("m", call.getMethodName());
        assertEquals("hello", new String((byte[]) call.getParams().elementAt(0)));
        // Named entities and both decimal and hexadecimal character references must be resolved
        // inside a string value.
        call = new CallParser(new StringBuffer("<methodCall><methodName>m</methodName><params>"
            + "<param><value><string>&quot;l&apos;&#233;t&#xE9;&quot;</string></value></param></params></methodCall>"));
        assertTrue(call.parseXml());
        assertEquals("\"l'\u00e9t\u00e9\"", call.getParams().elementAt(0));
    }

    @Test
    public void keptConnectionIsOpenedAgainAfterAnError() throws Exception {
        // The fake server accepts exactly two connections and writes one raw response on each,
        // first a 404 and then a 200 with a two-byte body.
        ServerSocket serveur = new ServerSocket(18091);
        new Thread(() -> {
            try {
                for (String statut : new String[] {"404 Not Found", "200 OK"}) {
                    Socket s = serveur.accept();
                    s.getOutputStream().write(("HTTP/1.0 " + statut + "\r\nContent-Length: 2\r\n\r\nok").getBytes());
                }
            } catch (Exception e) {
                // the test fails on its own
            }
        }).start();
        HttpClient c = new HttpClient(new URL("http://127.0.0.1:18091/"));
        c.setKeepAlive(true);
        c.writePost("x".getBytes());
        // After the error status the content is null. The second post succeeds only if the kept
        // connection was dropped and a new one opened, since the fake server answers once per
        // accepted socket.
        assertNull(c.getResponse().getContent());
        c.writePost("x".getBytes());
        assertEquals("ok", c.getResponse().getContent());
        serveur.close();
    }
}
