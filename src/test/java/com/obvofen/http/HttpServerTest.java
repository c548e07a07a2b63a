/*
 * Starts real HttpServer instances, each with its own temporary document root, servlet file and
 * log, and checks their behaviour over HTTP with HttpURLConnection and raw sockets. Each test uses
 * its own port, and no server is stopped here, so ports must not repeat. The dir field always
 * points at the folder of the latest start, so read and write act on that server's files.
 */
package com.obvofen.http;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import com.obvofen.util.Properties;

public class HttpServerTest {
    File dir;

    /** A server on its own files; DIR in the extra properties is the temporary folder. */
    HttpServer start(int port, String more) throws Exception {
        // Overwritten at each start; after a second start, read sees only the new server's files.
        dir = Files.createTempDirectory("http").toFile();
        new File(dir, "docs/sub").mkdirs();
        write("docs/page.html", "<html>page</html>");
        write("docs/sub/style.css", "p {}");
        write("secret.txt", "secret");
        // Four servlets share the EchoServlet class: echo has init arguments and is preloaded, pre
        // and doc use prefix mappings, and ext maps *.ext while its name property makes it run as
        // echo.
        write("servlets.props", "echo.code=com.obvofen.http.EchoServlet\necho.mapping=/echo\n"
            + "echo.initArgs=MSG=bonjour,AUTRE=x\necho.preload=true\n"
            + "pre.code=com.obvofen.http.EchoServlet\npre.mapping=/pre/*\n"
            + "doc.code=com.obvofen.http.EchoServlet\ndoc.mapping=/doc/*\n"
            + "ext.code=com.obvofen.http.EchoServlet\next.mapping=*.ext\next.name=echo\n");
        // Extra properties are appended before DIR is replaced, so they may use DIR too.
        write("server.props", ("server.port=" + port + "\nserver.docRoot=DIR/docs\n"
            + "servlet.propFile=DIR/servlets.props\nserver.logFile=DIR/server.log\n" + more)
            .replace("DIR", dir.getPath()));
        // The -v flag makes the server list its properties in the log after the banner.
        Properties props = HttpServer.getProperties(new String[] {"-v", dir + "/server.props"});
        HttpServer server = new HttpServer(props);
        // The server runs on its own thread; the first request comes right after start.
        new Thread(server).start();
        return server;
    }

    void write(String name, String text) throws Exception {
        FileWriter w = new FileWriter(new File(dir, name));
        w.write(text);
        w.close();
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    static HttpURLConnection get(int port, String path, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        // Asking for the response code sends the request and reads the status and headers before
        // the connection is returned.
        c.getResponseCode();
        return c;
    }

    static String body(HttpURLConnection c) throws Exception {
        // HttpURLConnection throws on getInputStream for error statuses, so codes of 400 and above
        // are read from the error stream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes());
    }

    @Test
    public void j1CommandLineUsageBannerAndPort() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is captured because the usage text for -h or an unknown option goes
        // there, and getProperties then returns null.
        System.setOut(new PrintStream(out, true));
        try {
            assertNull(HttpServer.getProperties(new String[] {"-h"}));
            assertNull(HttpServer.getProperties(new String[] {"-x", "y"}));
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("HttpServer [-(h|v)] [properties_file]"));

        start(18181, "");
        String log = read("server.log");
        assertTrue(log.startsWith(HttpServer.SERVER_INFO));
        // -v lists the properties after the banner
        assertTrue(log.contains("server.port=18181"));
        assertEquals(200, get(18181, "/page.html", null).getResponseCode());
    }

    @Test
    public void j2StaticFilesMimeTypes404AndParentRefused() throws Exception {
        start(18182, "");
        HttpURLConnection c = get(18182, "/page.html", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("text/html", c.getContentType());
        // 17 is the length of <html>page</html>: 6 + 4 + 7 characters.
        assertEquals(17, c.getContentLength());
        assertEquals("<html>page</html>", body(c));
        assertEquals("text/css", get(18182, "/sub/style.css", null).getContentType());
        assertEquals(404, get(18182, "/absent.html", null).getResponseCode());
        // /sub is a directory, and the default servlet serves only regular files.
        assertEquals(404, get(18182, "/sub", null).getResponseCode());
        // A raw socket sends the path exactly as written; readAllBytes then needs the server to
        // close the connection after its HTTP/1.0 reply.
        Socket s = new Socket("127.0.0.1", 18182);
        s.getOutputStream().write("GET /sub/../../secret.txt HTTP/1.0\r\n\r\n".getBytes());
        String answer = new String(s.getInputStream().readAllBytes());
        s.close();
        // The reply is passed as the assertion message so a failure shows what came back.
        assertTrue(answer, answer.startsWith("HTTP/1.1 404"));
    }

    @Test
    public void j3ServletPropertiesMappingsInitArgsPreloadAndName() throws Exception {
        start(18183, "");
        // preloaded before any request
        assertTrue(EchoServlet.inits.contains("echo"));
        // pre has no preload property, and no request for it has been made yet.
        assertFalse(EchoServlet.inits.contains("pre"));
        // An exact mapping gives the full path as servlet path and null path info; the empty third
        // line is the missing session part.
        assertEquals("name=echo MSG=bonjour\nservletPath=/echo pathInfo=null\n\n", body(get(18183, "/echo", null)));
        assertEquals("name=pre MSG=null\nservletPath=/pre pathInfo=/a/b.ext\n\n", body(get(18183, "/pre/a/b.ext", null)));
        // "*.ext" is served by the servlet that ext.name names
        assertTrue(body(get(18183, "/x/y.ext", null)).startsWith("name=echo MSG=bonjour\nservletPath=/x/y.ext"));
        // an encoded '&' or '=' stays in the value
        assertTrue(body(get(18183, "/echo?q=a%26b%3Dc", null)).endsWith("\nq=a&b=c\n"));
        // a relative path from /echo is /doc/..., included after the output with its own query
        assertEquals("name=echo MSG=bonjour\nservletPath=/echo pathInfo=null\n\n"
            + "name=doc MSG=null\nservletPath=/echo pathInfo=null\n\nq=a\nfin\n",
            body(get(18183, "/echo?inclure=doc/y%3Fq%3Da", null)));
    }

    @Test
    public void mappingsMatchPrefixesOnDirectoryBoundariesOnly() throws Exception {
        start(18184, "");
        assertTrue(body(get(18184, "/doc/x", null)).startsWith("name=doc"));
        assertTrue(body(get(18184, "/document.ext", null)).startsWith("name=echo"));
        // With no mapping and no such file, the default servlet answers 404.
        assertEquals(404, get(18184, "/document.html", null).getResponseCode());
    }

    @Test
    public void j4CookieSessionsAndReaper() throws Exception {
        // A session timeout of 1 lets the 1.5-second sleep below outlast it.
        start(18185, "session.type=Cookie\nsession.timeout=1\n");
        HttpURLConnection c = get(18185, "/echo?session=1", null);
        String cookie = c.getHeaderField("Set-Cookie");
        assertTrue(cookie.startsWith("JSESSIONID="));
        // With cookie sessions encodeURL leaves the URL unchanged.
        assertTrue(body(c).contains("n=1 url=/echo\n"));
        // The whole Set-Cookie value is sent back as the Cookie header.
        assertTrue(body(get(18185, "/echo?session=1", cookie)).contains("n=2"));
        Thread.sleep(1500);
        // The reaper is run directly instead of waiting for its thread; the expired session is
        // dropped, so the next request starts again at 1.
        HttpSessionReaper.timeoutSessions();
        assertTrue(body(get(18185, "/echo?session=1", cookie)).contains("n=1"));
        // a null value removes the attribute
        HttpSession s = new HttpSession(60);
        s.setAttribute("n", "1");
        s.setAttribute("n", null);
        assertNull(s.getAttribute("n"));
    }

    @Test
    public void j4UrlSessions() throws Exception {
        start(18186, "session.type=URL\n");
        HttpURLConnection c = get(18186, "/echo?session=1", null);
        // URL sessions send no cookie; the id travels in the URL returned by encodeURL.
        assertNull(c.getHeaderField("Set-Cookie"));
        String text = body(c);
        String url = text.substring(text.indexOf("url=") + 4).trim();
        assertTrue(url, url.startsWith("/echo?JSESSIONID="));
        // The id is already the query, so the next parameter is added with &.
        assertTrue(body(get(18186, url + "&session=1", null)).contains("n=2"));
    }

    @Test
    public void j5TransferLogAndRotationMailedThroughMailto() throws Exception {
        // a small mail server on this machine's SMTP port; the mailto handler opens more than one connection
        ServerSocket smtp = new ServerSocket(25);
        StringBuffer mail = new StringBuffer();
        Thread t = new Thread() {
            public void run() {
                // accept throws once the socket is closed in the finally block, which ends this
                // loop; each connection gets its own conversation thread.
                while (!smtp.isClosed()) {
                    try {
                        Socket s = smtp.accept();
                        new Thread(() -> converse(s, mail)).start();
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        t.start();
        try {
            // A maximum log size of 10 makes the logs large enough to rotate when gc is called,
            // and the old log is mailed from serveur@localhost.
            HttpServer server = start(18187, "server.transferLog=DIR/transfer.log\nserver.maxLogSize=10\n"
                + "server.mail.to=admin@localhost\nserver.mail.from=serveur@localhost\n");
            get(18187, "/page.html", null).getResponseCode();
            get(18187, "/absent", null).getResponseCode();
            // the transfer line is written when the response closes, after the client has its status
            String transfer = read("transfer.log");
            // Polls up to 100 times at 100 ms, about ten seconds, for both transfer lines.
            for (int i = 0; i < 100 && !(transfer.contains(" 200 17") && transfer.contains(" 404")); i++) {
                Thread.sleep(100);
                transfer = read("transfer.log");
            }
            // 200 17 is the status and the byte count of page.html.
            assertTrue(transfer, transfer.contains("\"GET /page.html HTTP/1.1\" 200 17"));
            assertTrue(transfer, transfer.contains("\"GET /absent HTTP/1.1\" 404"));
            assertTrue(read("server.log").contains(HttpServer.SERVER_INFO));
            server.gc();
            // Waits until the mailed log containing the banner has reached the mail server.
            for (int i = 0; i < 100 && mail.indexOf(HttpServer.SERVER_INFO) < 0; i++)
                Thread.sleep(100);

            // no sender and no transfer log of its own: the transfer lines go on in the new log
            server = start(18188, "server.maxLogSize=10\nserver.mail.to=admin@localhost\n");
            get(18188, "/page.html", null).getResponseCode();
            // Here the transfer lines go to server.log, since no separate transfer log is set.
            attendreLigne("server.log", "\"GET /page.html HTTP/1.1\" 200");
            server.gc();
            get(18188, "/sub/style.css", null).getResponseCode();
            // After rotation the transfer lines continue in the new server.log.
            assertTrue(attendreLigne("server.log", "\"GET /sub/style.css HTTP/1.1\" 200"));
        } finally {
            smtp.close();
        }
        // The mail text is the assertion message so a failure shows what arrived.
        assertTrue(mail.toString(), mail.toString().contains("Subject: "));
        assertTrue(mail.toString(), mail.toString().contains(HttpServer.SERVER_INFO));
        // the log starts again empty; the transfer log too
        assertFalse(read("server.log").contains(HttpServer.SERVER_INFO));

        // "-" is the standard output, not a file
        new File("-").delete();
        start(18189, "server.transferLog=-\n");
        get(18189, "/page.html", null).getResponseCode();
        assertFalse(new File("-").exists());
    }

    /** Waits up to ten seconds for the text in the file. */
    boolean attendreLigne(String name, String text) throws Exception {
        // Polls every 100 ms, up to 100 times.
        for (int i = 0; i < 100 && !read(name).contains(text); i++)
            Thread.sleep(100);
        // Reads once more so the result reflects the final state even when the loop ended by
        // timeout.
        return read(name).contains(text);
    }

    /**
     * Plays a minimal SMTP server: a 220 greeting, 250 for every command, 354 after DATA, and the
     * message lines collected until a line holding only a dot.
     */
    static void converse(Socket s, StringBuffer mail) {
        try (Socket socket = s) {
            // A read that stalls for three seconds throws and ends the conversation, so no thread
            // waits forever.
            socket.setSoTimeout(3000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream());
            out.print("220 test\r\n");
            out.flush();
            String line;
            boolean data = false;
            while ((line = in.readLine()) != null) {
                if (data) {
                    if (line.equals(".")) {
                        data = false;
                        out.print("250 ok\r\n");
                    } else
                        mail.append(line).append('\n');
                } else if (line.toLowerCase().startsWith("data")) {
                    data = true;
                    out.print("354 go\r\n");
                } else
                    out.print("250 ok\r\n");
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }
}
