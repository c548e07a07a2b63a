/*
 * Shared helpers for the supervisor tests. demarrer clears saved tables and starts the HTTP server
 * from conf/server.props, and get, post, login and requete talk HTTP to port 8080 while keeping
 * one session cookie in a static field. rpc makes one XML-RPC call, attendre polls a condition,
 * and the Swing helpers find the guard window and read its labels and table. The paths are
 * relative, so the working directory must hold data and conf.
 */
package superviseur;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import com.obvofen.http.HttpServer;

import net.alvolio.xmlrpc.RpcClient;

/** Test helper: starts the supervisor as the README does (in target/run) and talks to it. */
public class Superviseur {
    /**
     * The last Set-Cookie value, shared by every caller. Null makes the next request start without
     * a session.
     */
    static String cookie;

    /** Starts on fresh tables. */
    static void demarrer() throws Exception {
        // Only .dat files and parametres.ser are removed; other files in data stay.
        for (File f : new File("data").listFiles())
            if (f.getName().endsWith(".dat") || f.getName().equals("parametres.ser"))
                f.delete();
        HttpServer.main(new String[] {"conf/server.props"});
        // Up to 100 connection attempts 100 ms apart, about ten seconds. It returns at the first
        // success, and returns without error if none succeeds.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", 8080).close();
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    /** {status, Location, body} */
    static String[] get(String path) throws Exception {
        return requete("GET", path, null, null);
    }

    /** A form post; the values are name, value, name, value... */
    static String[] post(String path, String... champs) throws Exception {
        StringBuffer form = new StringBuffer();
        // Pairs become name=value joined by "&", with only the values encoded. For example,
        // ("name","admin","passwd","a b") gives name=admin&passwd=a+b. An odd count overruns the
        // array.
        for (int i = 0; i < champs.length; i += 2)
            form.append(i == 0 ? "" : "&").append(champs[i]).append('=').append(URLEncoder.encode(champs[i + 1], "UTF-8"));
        return requete("POST", path, form.toString(), "application/x-www-form-urlencoded");
    }

    static String[] requete(String methode, String path, String corps, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        // Redirects are not followed, so the callers can see 302 and its Location.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(methode);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        if (corps != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            OutputStream out = c.getOutputStream();
            out.write(corps.getBytes("UTF-8"));
            out.close();
        }
        // getResponseCode sends the request and reads the status line.
        int status = c.getResponseCode();
        // Any new Set-Cookie replaces the stored value, and the whole header value is sent back on
        // later requests.
        if (c.getHeaderField("Set-Cookie") != null)
            cookie = c.getHeaderField("Set-Cookie");
        // At 400 or above getInputStream throws, so the error stream is read. It may be null,
        // which gives an empty body.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        // Location is null when the answer has no such header.
        return new String[] {Integer.toString(status), c.getHeaderField("Location"), body};
    }

    /** Logs in for the given page. */
    static String[] login(String page, String nom, String passwd) throws Exception {
        // Clearing the cookie and then asking for the page starts a session that remembers the
        // page, so the login's redirect points back to it.
        cookie = null;
        get(page);
        return post("/servlet/login", "name", nom, "passwd", passwd);
    }

    static Object rpc(String url, String methode, Object... params) throws Exception {
        RpcClient client = new RpcClient();
        client.setUrl(url);
        Vector v = new Vector();
        for (int i = 0; i < params.length; i++)
            v.add(params[i]);
        return client.execute(methode, v);
    }

    /** Waits up to ten seconds for the condition. */
    static void attendre(java.util.function.BooleanSupplier condition) throws Exception {
        // At most 100 checks 100 ms apart; a timeout returns without failing, and the caller
        // asserts afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
    }

    /** The guard window. */
    static javax.swing.JFrame fenetre() {
        // Returns the first displayable frame whose title starts with "Superviseur parking", or
        // null if there is none.
        for (java.awt.Frame f : java.awt.Frame.getFrames())
            if (f.getTitle().startsWith("Superviseur parking") && f.isDisplayable())
                return (javax.swing.JFrame) f;
        return null;
    }

    /** The first component of the type (and text, if given) in the container. */
    static <T> T trouve(java.awt.Container c, Class<T> type, String texte) {
        // Depth-first search: each component is tested before its children. Only buttons and
        // labels have text here, so with a texte given no other type can match.
        for (java.awt.Component k : c.getComponents()) {
            String t = k instanceof javax.swing.AbstractButton ? ((javax.swing.AbstractButton) k).getText()
                : k instanceof javax.swing.JLabel ? ((javax.swing.JLabel) k).getText() : null;
            if (type.isInstance(k) && (texte == null || texte.equals(t)))
                return type.cast(k);
            if (k instanceof java.awt.Container) {
                T r = trouve((java.awt.Container) k, type, texte);
                if (r != null)
                    return r;
            }
        }
        return null;
    }

    /** The text of the label that follows the one given, in the window. */
    static String valeur(String libelle) {
        // Finds the label by its text and returns the text of the next component under the same
        // parent. That component must be a JLabel, and a missing label throws.
        java.awt.Component[] k = trouve(fenetre(), javax.swing.JLabel.class, libelle).getParent().getComponents();
        for (int i = 0; i < k.length - 1; i++)
            if (k[i] instanceof javax.swing.JLabel && libelle.equals(((javax.swing.JLabel) k[i]).getText()))
                return ((javax.swing.JLabel) k[i + 1]).getText();
        return null;
    }

    /** The row of the terminal in the window's table, as a list of its cells. */
    static java.util.List ligne(int num) {
        // Uses the first JTable found. Column 0 holds the terminal number as an Integer; null is
        // returned when no row has that number.
        javax.swing.JTable table = trouve(fenetre(), javax.swing.JTable.class, null);
        for (int i = 0; i < table.getRowCount(); i++)
            if (((Integer) table.getValueAt(i, 0)).intValue() == num) {
                java.util.List l = new java.util.ArrayList();
                for (int j = 0; j < table.getColumnCount(); j++)
                    l.add(table.getValueAt(i, j));
                return l;
            }
        return null;
    }

    static void surEdt(Runnable r) throws Exception {
        // Runs r on the Swing event thread and blocks until it has finished.
        javax.swing.SwingUtilities.invokeAndWait(r);
    }
}
