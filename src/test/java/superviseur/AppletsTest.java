/*
 * Checks the supervisor's applet pages and the servlet that relays applet calls to a terminal.
 * Before any test, the supervisor is started through the shared helpers, a simulated terminal
 * listens on 6092, and that terminal is registered by name, number and URL through the terminals
 * admin page. Pages are fetched with get, whose element 2 is used as the body. The tests check the
 * applet parameter tags it carries.
 */
package superviseur;

import static org.junit.Assert.*;
import static superviseur.Superviseur.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import borne.BorneSimulee;

public class AppletsTest {
    static BorneSimulee borne;

    @BeforeClass
    public static void demarre() throws Exception {
        demarrer();
        // The registered URL below points at this terminal, and its recorded calls are read in
        // j15.
        borne = new BorneSimulee(6092);
        login("/servlet/bornes", "admin", "password");
        post("/servlet/bornes", "modif", "Ajouter", "Nom", "Entree", "Num", "1", "Url", "http://127.0.0.1:6092");
    }

    @Test
    public void j12GuardAppletTagOrAlreadyRegistered() throws Exception {
        login("/servlet/gardien", "admin", "password");
        String page = get("/servlet/gardien")[2];
        assertTrue(page.contains("<param name = \"numeroport\" value = \"7081\">"));
        assertTrue(page.contains("<param name = \"urlsuperviseur\" value = \"http://127.0.0.1:7080\">"));
        // Registering a guard on 7081 makes the next page drop the applet tag and show the
        // already-running notice. The last call unregisters it so other tests see the tag again.
        assertEquals(Boolean.TRUE, rpc("http://127.0.0.1:7080", "registerGardien", Boolean.TRUE, "http://127.0.0.1:7081"));
        page = get("/servlet/gardien")[2];
        assertFalse(page.contains("<applet"));
        assertTrue(page.contains("Cet applet est d&eacute;ja ex&eacute;cut&eacute; sur ce poste"));
        rpc("http://127.0.0.1:7080", "registerGardien", Boolean.FALSE, "http://127.0.0.1:7081");
    }

    @Test
    public void j13TerminalAppletTagWithFreeNumberAndPort() throws Exception {
        String page = get("/servlet/borne")[2];
        assertTrue(page.contains("<param name = \"numeroport\" value = \"6081\">"));
        assertTrue(page.contains("<param name = \"numeroacces\" value = \"20\">"));
        assertTrue(page.contains("<param name = \"urlsuperviseur\" value = \"http://127.0.0.1:6080\">"));
        // the simulated terminal 20 registers on 6081: the next page offers 21 and 6082
        rpc("http://127.0.0.1:6080", "enregistrementAcces", "Applet-20", new Integer(20 << 8), "http://127.0.0.1:6081", Boolean.TRUE);
        // Element 2 of the result is the page body, as for every get in this class.
        page = get("/servlet/borne")[2];
        assertTrue(page.contains("<param name = \"numeroport\" value = \"6082\">"));
        assertTrue(page.contains("<param name = \"numeroacces\" value = \"21\">"));
        // Unregistering with FALSE frees number 20 and port 6081 again for the check that follows.
        rpc("http://127.0.0.1:6080", "enregistrementAcces", "Applet-20", new Integer(20 << 8), "http://127.0.0.1:6081", Boolean.FALSE);
        // a terminal of the table whose url is malformed keeps its number and holds no port
        ParkingCenter.getInstance().gettBornes().addBorne("Faux", 20, "pas une url");
        page = get("/servlet/borne")[2];
        // The added row is deleted before asserting, so a failed assertion does not leave terminal
        // 20 in the shared table.
        ParkingCenter.getInstance().gettBornes().deleteBorneNumero(20);
        assertTrue(page, page.contains("<param name = \"numeroacces\" value = \"21\">"));
        assertTrue(page.contains("<param name = \"numeroport\" value = \"6081\">"));
    }

    @Test
    public void j14SmartCardPageReadAndWrite() throws Exception {
        login("/servlet/cap", "admin", "password");
        // The allacces value lists the terminal registered in demarre as name, then "|", number,
        // "^" and URL, followed by a space.
        assertTrue(get("/servlet/cap")[2].contains("<param name = \"allacces\" value = \"Entree|1^http://127.0.0.1:6092 \">"));
        // the applet's lines come without a line end
        assertEquals("=4321\n", requete("POST", "/servlet/cap", "=1:4321", "text/plain")[2]);
        // The query for 1 returns the value set by the previous post, so these two posts must stay
        // in this order.
        assertEquals("=4321\n", requete("POST", "/servlet/cap", "?1", "text/plain")[2]);
        // A line starting with neither "=" nor "?" is refused with the format error text.
        assertEquals("erreur format\n", requete("POST", "/servlet/cap", "1:4321", "text/plain")[2]);
        // two applets at once each get their own answer
        Vector reponses = new Vector();
        Thread[] fils = new Thread[2];
        for (int f = 0; f < fils.length; f++) {
            fils[f] = new Thread(() -> {
                try {
                    for (int i = 0; i < 50; i++)
                        reponses.add(requete("POST", "/servlet/cap", "1:4321", "text/plain")[2]);
                } catch (Exception e) {
                    // An exception is stored as text so it fails the equality check below instead
                    // of being lost on the worker thread.
                    reponses.add(e.toString());
                }
            });
            fils[f].start();
        }
        // Both threads are joined first, so all 100 answers (2 threads × 50) are in the vector
        // before they are checked.
        for (Thread f : fils)
            f.join();
        for (Object r : reponses)
            assertEquals("erreur format\n", r);
    }

    @Test
    public void j15AppletsRpcServletRelaysToTheTerminal() throws Exception {
        String url = "http://127.0.0.1:8080/servlet/rpc";
        assertEquals(new Integer(10), rpc(url, "getPlacesLibres"));
        Vector bornes = (Vector) rpc(url, "getAllUrlAcces");
        // Each entry is a vector of name, number and URL, matching the terminal registered in
        // demarre.
        assertEquals("[Entree, 1, http://127.0.0.1:6092]", bornes.elementAt(0).toString());
        assertEquals(Boolean.TRUE, rpc(url, "setUrlAcces", "http://127.0.0.1:6092"));
        assertEquals(Boolean.TRUE, rpc(url, "setTest", Boolean.TRUE));
        // The servlet forwards the call to the simulated terminal, which records it as the method
        // name followed by its parameter list.
        assertEquals("setTest [true]", borne.appels.lastElement());
        assertEquals(Boolean.TRUE, rpc(url, "doTrame", "trame"));
        assertEquals("doTrame [trame]", borne.appels.lastElement());
        assertEquals("ok?", rpc(url, "wd", "ok?"));
        // The status page counts the six calls made above through the servlet, so adding a call
        // here changes the expected count.
        assertTrue(get("/servlet/rpc")[2].contains("<p>Calls executed: 6</p>"));
    }
}
