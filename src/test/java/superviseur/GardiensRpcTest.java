/*
 * Drives the supervisor's guard-side XML-RPC service on port 7080 from end to end. Set-up starts
 * the supervisor, a simulated terminal on 6095 and a small XML-RPC server on 7091 that plays the
 * guard applet, then registers terminal 2 through the terminals' port 6080. Every push the
 * supervisor makes to the applet is stored as "name [params]" in one shared vector. Because pushes
 * arrive on other threads, tests wait on that vector with attendre before asserting. A raw-socket
 * helper checks that answers holding accented names keep a Content-Length equal to their byte
 * count.
 */
package superviseur;

import static org.junit.Assert.*;
import static superviseur.Superviseur.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import borne.BorneSimulee;
import net.alvolio.xmlrpc.Method;
import net.alvolio.xmlrpc.RpcServer;

public class GardiensRpcTest {
    /**
     * Guard service endpoint. The supervisor reaches the applet on 7091 only after registerGardien
     * has given it that URL.
     */
    static final String GARDIENS = "http://127.0.0.1:7080";
    /**
     * The methods the supervisor may call on the applet. Each one gets a recording handler in
     * demarre, so a push to a name missing here would find no method.
     */
    static final String[] POUSSES = {"addBorne", "suppBorne", "supAllBornes", "selectBorne",
        "setNombreVehiculesMax", "setNombreVehicules", "doPassage", "doAppel", "doAffAut",
        "defautBorne", "alarme", "setBoutonEclairage"};
    /**
     * Simulated terminal on 6095; its appels vector shows which calls reached the terminal and in
     * what order.
     */
    static BorneSimulee borne;
    // what the supervisor pushes to the test's own applet
    static Vector recus = new Vector();

    @BeforeClass
    public static void demarre() throws Exception {
        // demarrer deletes the saved .dat tables and parametres.ser first, so the supervisor
        // starts from fresh tables.
        demarrer();
        borne = new BorneSimulee(6095);
        RpcServer applet = new RpcServer(new ServerSocket(7091), 2, 4, 4, 60000, 60000);
        for (int i = 0; i < POUSSES.length; i++) {
            // Copied into a final local so that each anonymous handler keeps its own name rather
            // than the loop index.
            final String nom = POUSSES[i];
            applet.getDispatcher().addMethod(new Method() {
                public String getName() { return nom; }
                public Object execute(Vector params, String uri) {
                    // Vector.toString gives the "[a, b]" form that the attendu strings compare
                    // against, e.g. "doAppel [2, true]".
                    recus.add(nom + " " + params);
                    return Boolean.TRUE;
                }
            });
        }
        // The applet server runs on its own thread so that demarre can return while it accepts
        // pushes.
        new Thread(applet).start();
        // Adds terminal "Nord" (the last argument is TRUE; FALSE removes it) at address 2 << 8 =
        // 512. getStateBornes then reports it as number 2, so the number sits above the low eight
        // bits.
        rpc("http://127.0.0.1:6080", "enregistrementAcces", "Nord", new Integer(2 << 8), "http://127.0.0.1:6095", Boolean.TRUE);
    }

    /**
     * On a timeout attendre returns quietly; the assertion then fails with the whole received list
     * as its message, showing what did arrive.
     */
    static void attendu(String pousse) throws Exception {
        attendre(() -> recus.contains(pousse));
        assertTrue(recus.toString(), recus.contains(pousse));
    }

    @Test
    public void j18AppletRegistersReadsStateCommandsAndGetsEvents() throws Exception {
        // The first registration of the URL is accepted. The same URL a second time answers FALSE.
        assertEquals(Boolean.TRUE, rpc(GARDIENS, "registerGardien", Boolean.TRUE, "http://127.0.0.1:7091"));
        assertEquals(Boolean.FALSE, rpc(GARDIENS, "registerGardien", Boolean.TRUE, "http://127.0.0.1:7091"));
        assertEquals("[[Nord, 2, false, false]]", rpc(GARDIENS, "getStateBornes").toString());

        assertEquals(Boolean.TRUE, rpc(GARDIENS, "appelGardien", new Integer(2), Boolean.TRUE));
        attendu("doAppel [2, true]");
        assertEquals("[[Nord, 2, true, false]]", rpc(GARDIENS, "getStateBornes").toString());
        // The message reaches the terminal before the call returns, so no wait is needed. The
        // applet is then told that the call has ended.
        rpc(GARDIENS, "afficheMessage", new Integer(2), "Patientez");
        assertTrue(borne.appels.contains("afficheMessage [Patientez]"));
        attendu("doAppel [2, false]");
        // setAutorisation is also synchronous on the terminal. The doAffAut push to the applet
        // follows asynchronously.
        rpc(GARDIENS, "autoriseEntree", new Integer(2));
        assertTrue(borne.appels.contains("setAutorisation []"));
        attendu("doAffAut [2, true]");
        rpc(GARDIENS, "processAlarme", Boolean.TRUE);
        attendu("alarme [true, , -1]");
        rpc(GARDIENS, "eclairageAllBornes", Boolean.TRUE);
        attendu("setBoutonEclairage [true]");
        // Both terminal calls arrive asynchronously, so the test polls before asserting.
        attendre(() -> borne.appels.contains("setAlarme [true]") && borne.appels.contains("eclaire [true, true]"));
        assertTrue(borne.appels.contains("setAlarme [true]") && borne.appels.contains("eclaire [true, true]"));
        rpc(GARDIENS, "defautBorne", Boolean.TRUE, new Integer(2), "capteur");
        attendu("defautBorne [true, 2, capteur]");
        assertEquals("[[Nord, 2, false, true]]", rpc(GARDIENS, "getStateBornes").toString());

        // the terminals' events reach the applet too
        rpc("http://127.0.0.1:6080", "evVehicule", new Integer(2 << 8), new Integer(1));
        // An event sent on the terminals' side is forwarded to the applet as doPassage.
        attendu("doPassage [2, 11, true]");
        // Registering a new terminal pushes addBorne to the applet, which is still registered.
        rpc("http://127.0.0.1:6080", "enregistrementAcces", "Sud", new Integer(3 << 8), "http://127.0.0.1:6095", Boolean.TRUE);
        attendu("addBorne [Sud, 3]");
        // FALSE unregisters the applet, leaving the guard count at zero.
        assertEquals(Boolean.TRUE, rpc(GARDIENS, "registerGardien", Boolean.FALSE, "http://127.0.0.1:7091"));
        assertEquals(0, superviseur.gardien.Gardiens.getInstance().getNumberGardiens());

        // a message for a terminal that does not answer is no fault
        rpc("http://127.0.0.1:6080", "enregistrementAcces", "Muette", new Integer(9 << 8), "http://127.0.0.1:6099", Boolean.TRUE);
        // Nothing listens on 6099, yet the guard call still answers TRUE.
        assertEquals(Boolean.TRUE, rpc(GARDIENS, "afficheMessage", new Integer(9), "Patientez"));
        rpc("http://127.0.0.1:6080", "enregistrementAcces", "Muette", new Integer(9 << 8), "http://127.0.0.1:6099", Boolean.FALSE);
    }

    /** The body of a call's answer read through a plain HTTP connection; its length must be Content-Length */
    static String brut(int port, String chemin, String methode) throws Exception {
        // A call with no parameters. It is pure ASCII, so appel.length() also counts its bytes for
        // the Content-Length below.
        String appel = "<?xml version=\"1.0\"?><methodCall><methodName>" + methode + "</methodName><params></params></methodCall>";
        try (Socket s = new Socket("127.0.0.1", port)) {
            // HTTP/1.0 lets the server close the connection after its answer, so readAllBytes ends
            // at the end of the stream.
            s.getOutputStream().write(("POST " + chemin + " HTTP/1.0\r\nContent-Type: text/xml\r\nContent-Length: "
                + appel.length() + "\r\n\r\n" + appel).getBytes());
            byte[] r = s.getInputStream().readAllBytes();
            // ISO-8859-1 maps each byte to one char, so the index of the blank line is also a byte
            // offset. A UTF-8 decode would shift it after any accented character.
            String texte = new String(r, "ISO-8859-1");
            int fin = texte.indexOf("\r\n\r\n") + 4;
            // Lowercasing makes the header name match in any case. For example, if headers end at
            // byte 120 of 380, the answer must contain "content-length: 260".
            assertTrue(texte, texte.toLowerCase().contains("content-length: " + (r.length - fin) + "\r\n"));
            // Only the body is decoded as UTF-8, so the accented names compare as the test wrote
            // them.
            return new String(r, fin, r.length - fin, "UTF-8");
        }
    }

    @Test
    public void accentedNamesLeaveTheAnswersWhole() throws Exception {
        // Two terminals whose names carry accented letters, numbered 4 and 5.
        rpc("http://127.0.0.1:6080", "enregistrementAcces", "Entrée Nord", new Integer(4 << 8), "http://127.0.0.1:6095", Boolean.TRUE);
        rpc("http://127.0.0.1:6080", "enregistrementAcces", "Sortie Été", new Integer(5 << 8), "http://127.0.0.1:6095", Boolean.TRUE);
        try {
            // The same state is read from the guard server on 7080 at "/", then from the web
            // server's rpc servlet on 8080.
            String etat = brut(7080, "/", "getStateBornes");
            assertTrue(etat, etat.contains("Entrée Nord") && etat.trim().endsWith("</methodResponse>"));
            String urls = brut(8080, "/servlet/rpc", "getAllUrlAcces");
            assertTrue(urls, urls.contains("Sortie Été") && urls.trim().endsWith("</methodResponse>"));
        } finally {
            rpc("http://127.0.0.1:6080", "enregistrementAcces", "Entrée Nord", new Integer(4 << 8), "http://127.0.0.1:6095", Boolean.FALSE);
            rpc("http://127.0.0.1:6080", "enregistrementAcces", "Sortie Été", new Integer(5 << 8), "http://127.0.0.1:6095", Boolean.FALSE);
        }
    }
}
