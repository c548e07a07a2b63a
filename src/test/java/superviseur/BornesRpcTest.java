/*
 * Drives the supervisor's terminal-facing XML-RPC service on port 6080 the way a terminal would.
 * Each test checks the effects in the guard window's table rows, the displayed counters, the
 * events page and the calls a simulated terminal on 6093 records. Before the tests, a user with a
 * keypad code is added, and the capacity is set to two vehicles with none present, so two entries
 * fill the parking. Terminals are addressed by a code whose bits above the low byte carry their
 * number.
 */
package superviseur;

import static org.junit.Assert.*;
import static superviseur.Superviseur.*;

import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.BeforeClass;
import org.junit.Test;

import borne.BorneSimulee;

public class BornesRpcTest {
    static final String BORNES = "http://127.0.0.1:6080";
    static BorneSimulee borne;

    @BeforeClass
    public static void demarre() throws Exception {
        demarrer();
        borne = new BorneSimulee(6093);
        login("/servlet/utilisateurs", "admin", "password");
        post("/servlet/utilisateurs", "modif", "Ajouter", "Nom", "Durand", "Code", "1234");
        post("/servlet/params", "modif", "Modifier", "NbreVehiculesMax", "2", "NbreVehicules", "0");
    }

    /**
     * The simulated terminal records each call as the method name followed by its bracketed
     * parameters.
     */
    static boolean appelRecu(String appel) {
        return borne.appels.contains(appel);
    }

    @Test
    public void j16TerminalRegistersAsksReportsCallsAndFaults() throws Exception {
        // First registration answers 0 and adds row 2. Its columns are: number, name, guard-call
        // flag, fault text, the flag set by "Autoriser l'entrée", and passage count.
        assertEquals(new Integer(0), rpc(BORNES, "enregistrementAcces", "Nord", new Integer(2 << 8), "http://127.0.0.1:6093", Boolean.TRUE));
        assertEquals("[2, Nord, false, , false, 0]", ligne(2).toString());
        assertEquals(Boolean.TRUE, rpc(BORNES, "isAutorise", new Integer(2 << 8), Boolean.TRUE, "1234"));
        assertEquals(Boolean.FALSE, rpc(BORNES, "isAutorise", new Integer(2 << 8), Boolean.TRUE, "0000"));
        String page = get("/servlet/evenements")[2];
        // Both the accepted and the refused code attempts appear on the events page with the code
        // shown.
        assertTrue(page.contains("<td>1234</td>") && page.contains("<td>0000</td>"));

        // Event 1 raises the vehicles-present counter and event 2 lowers it, as the counter checks
        // below show.
        rpc(BORNES, "evVehicule", new Integer(2 << 8), new Integer(1));
        assertEquals("1", valeur("V\u00e9hicules pr\u00e9sents"));
        rpc(BORNES, "evVehicule", new Integer(2 << 8), new Integer(1));
        // The full notice reaches the terminal asynchronously, so the test waits for the recorded
        // call before asserting.
        attendre(() -> appelRecu("parkingPlein [true]"));
        assertTrue(appelRecu("parkingPlein [true]"));
        assertEquals(0, ParkingCenter.getInstance().getPlacesLibres());
        // full: an entry is not counted
        rpc(BORNES, "evVehicule", new Integer(2 << 8), new Integer(1));
        assertEquals("2", valeur("V\u00e9hicules pr\u00e9sents"));
        rpc(BORNES, "evVehicule", new Integer(2 << 8), new Integer(2));
        attendre(() -> appelRecu("parkingPlein [false]"));
        assertTrue(appelRecu("parkingPlein [false]"));
        assertEquals("1", valeur("V\u00e9hicules pr\u00e9sents"));
        // Three passages: the two counted entries plus this exit; the refused entry adds none.
        assertEquals(new Integer(3), ligne(2).get(5));
        // refused, the third entry is not a passage; an exit when empty neither
        rpc(BORNES, "evVehicule", new Integer(2 << 8), new Integer(2));
        rpc(BORNES, "evVehicule", new Integer(2 << 8), new Integer(2));
        assertEquals("0", valeur("V\u00e9hicules pr\u00e9sents"));
        // Only the first of these two exits counts: vehicles go from 1 to 0 and passages from 3 to
        // 4.
        assertEquals(new Integer(4), ligne(2).get(5));

        assertEquals(Boolean.TRUE, rpc(BORNES, "appelGardien", new Integer(2 << 8)));
        assertEquals(Boolean.TRUE, ligne(2).get(2));
        assertEquals(Boolean.TRUE, rpc(BORNES, "defaut", new Integer(2 << 8), "porte bloqu\u00e9e"));
        assertEquals("porte bloqu\u00e9e", ligne(2).get(3));
        rpc(BORNES, "evVehicule", new Integer(2 << 8), new Integer(4));
        // Event 4 clears the column that "Autoriser l'entrée" sets.
        assertEquals(Boolean.FALSE, ligne(2).get(4));
    }

    @Test
    public void bodyInASecondPacketIsReadWhole() throws Exception {
        rpc(BORNES, "enregistrementAcces", "Ouest", new Integer(7 << 8), "http://127.0.0.1:6093", Boolean.TRUE);
        String appel = "<?xml version=\"1.0\"?><methodCall><methodName>isAutorise</methodName><params>"
            + "<param><value><int>" + (7 << 8) + "</int></value></param><param><value><boolean>1</boolean></value></param>"
            + "<param><value><string>1234</string></value></param></params></methodCall>";
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", 6080)) {
            // Content-Length is the string length, which equals the byte count only because the
            // call is plain ASCII.
            s.getOutputStream().write(("POST / HTTP/1.0\r\nContent-Type: text/xml\r\nContent-Length: " + appel.length() + "\r\n\r\n").getBytes());
            s.getOutputStream().flush();
            // The pause sends the body in a later packet than the headers. The server must wait
            // for the full Content-Length instead of parsing an empty or partial body.
            Thread.sleep(100);
            s.getOutputStream().write(appel.getBytes());
            // readAllBytes returns only once the server closes the connection.
            String reponse = new String(s.getInputStream().readAllBytes());
            assertTrue(reponse, reponse.contains("<boolean>1</boolean>") && !reponse.contains("fault"));
        }
    }

    @Test
    public void terminalNumberFromCodeAndMalformedUrlRefused() throws Exception {
        // (code >> 8) + (code & 1) * 50
        rpc(BORNES, "enregistrementAcces", "Sud", new Integer((3 << 8) + 1), "http://127.0.0.1:6093", Boolean.TRUE);
        // Code (3 << 8) + 1 gives 3 + 1 × 50 = 53.
        assertEquals("Sud", ligne(53).get(1));
        // Registering again with FALSE removes the row for 53.
        rpc(BORNES, "enregistrementAcces", "Sud", new Integer((3 << 8) + 1), "", Boolean.FALSE);
        assertNull(ligne(53));
        // A URL that cannot be parsed keeps terminal 4 out of both the window table and the
        // terminals list.
        rpc(BORNES, "enregistrementAcces", "Faux", new Integer(4 << 8), "pas une url", Boolean.TRUE);
        assertNull(ligne(4));
        assertFalse(ParkingCenter.getInstance().gettBornes().isBorneEnregistree(4));
        // an unknown terminal's call is ignored
        assertEquals(Boolean.TRUE, rpc(BORNES, "appelGardien", new Integer(9 << 8)));
        // The call still answers TRUE but creates no row for number 9.
        assertNull(ligne(9));
    }

    @Test
    public void j17WindowCommandsReachTheTerminal() throws Exception {
        rpc(BORNES, "enregistrementAcces", "Centre", new Integer(5 << 8), "http://127.0.0.1:6093", Boolean.TRUE);
        rpc(BORNES, "appelGardien", new Integer(5 << 8));
        // Swing work runs through surEdt. The row for terminal 5 is selected first, since the
        // commands clicked below act on the selected row.
        surEdt(() -> {
            JTable table = trouve(fenetre(), JTable.class, null);
            for (int i = 0; i < table.getRowCount(); i++)
                if (table.getValueAt(i, 0).equals(new Integer(5)))
                    table.setRowSelectionInterval(i, i);
            trouve(fenetre(), JTextField.class, null).setText("Patientez");
            trouve(fenetre(), JButton.class, "Envoyer").doClick();
            trouve(fenetre(), JButton.class, "Autoriser l'entr\u00e9e").doClick();
            trouve(fenetre(), JToggleButton.class, "Alarme").doClick();
            trouve(fenetre(), JToggleButton.class, "Eclairage").doClick();
        });
        assertTrue(appelRecu("afficheMessage [Patientez]"));
        // Sending a message clears the guard-call flag raised by appelGardien above.
        assertEquals(Boolean.FALSE, ligne(5).get(2));
        assertTrue(appelRecu("setAutorisation []"));
        assertEquals(Boolean.TRUE, ligne(5).get(4));
        // The authorisation is logged as a "clavier" event with "####" in the code column.
        assertTrue(get("/servlet/evenements")[2].contains("<td>Centre</td><td>5</td><td>clavier</td><td>####</td>"));
        // The alarm and lighting calls reach the terminal asynchronously, hence the wait.
        attendre(() -> appelRecu("setAlarme [true]") && appelRecu("eclaire [true, true]"));
        assertTrue(appelRecu("setAlarme [true]"));
        assertTrue(appelRecu("eclaire [true, true]"));
        // Registering the already known terminal 5 again answers 6 rather than the 0 seen on a
        // first registration.
        assertEquals(new Integer(6), rpc(BORNES, "enregistrementAcces", "Centre", new Integer(5 << 8), "http://127.0.0.1:6093", Boolean.TRUE));
        // a terminal of the table whose url the client refuses: its message goes to no other terminal
        ParkingCenter.getInstance().gettBornes().addBorne("Faux", 8, "pas une url");
        ParkingCenter.getInstance().messageGardien(5, "pour 5");
        ParkingCenter.getInstance().messageGardien(8, "pour 8");
        // The fake row is deleted before asserting, so it does not remain in the shared table.
        ParkingCenter.getInstance().gettBornes().deleteBorneNumero(8);
        assertTrue(appelRecu("afficheMessage [pour 5]"));
        assertFalse(appelRecu("afficheMessage [pour 8]"));
    }

    @Test
    public void j17WatchdogRaisesAndClearsTheLinkFault() throws Exception {
        // Terminal 6 is registered at 6094 before anything listens there. Once a simulated
        // terminal starts on that port, the test waits for its first watchdog call.
        rpc(BORNES, "enregistrementAcces", "Quai", new Integer(6 << 8), "http://127.0.0.1:6094", Boolean.TRUE);
        BorneSimulee quai = new BorneSimulee(6094);
        attendre(() -> quai.appels.contains("wd [test]"));
        quai.arreter();
        // Stopping the terminal makes the watchdog fail. This loop polls up to 200 × 100 ms, about
        // 20 seconds, for the fault text to appear in column 3.
        for (int i = 0; i < 200 && "".equals(ligne(6).get(3)); i++)
            Thread.sleep(100);
        assertEquals("d\u00e9faut liaison", ligne(6).get(3));
        // A new simulated terminal on the same port must clear the fault text within the same
        // bound.
        BorneSimulee retour = new BorneSimulee(6094);
        for (int i = 0; i < 200 && !"".equals(ligne(6).get(3)); i++)
            Thread.sleep(100);
        assertEquals("", ligne(6).get(3));
        retour.arreter();
    }
}
