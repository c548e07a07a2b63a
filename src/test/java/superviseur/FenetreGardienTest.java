/*
 * Tests the guard window and the DialogueFin dialog that closing it opens, which asks for an
 * administrator before ending the program. A security manager installed for the class turns
 * System.exit into a recorded status plus a SecurityException. The exit can then be asserted
 * without stopping the test JVM.
 */
package superviseur;

import static org.junit.Assert.*;
import static superviseur.Superviseur.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.security.Permission;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import borne.BorneSimulee;
import superviseur.ihm.gardien.DialogueFin;

public class FenetreGardienTest {
    static Integer sortie;

    @BeforeClass
    public static void demarre() throws Exception {
        demarrer();
        // This simulated terminal gives the registration made in the test a live URL.
        new BorneSimulee(6096);
        // System.exit is recorded, not done
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exits are intercepted.
            public void checkPermission(Permission p) {}
            public void checkExit(int status) {
                sortie = new Integer(status);
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterClass
    public static void fin() {
        // Restores the default so later test classes run without the exit interception.
        System.setSecurityManager(null);
    }

    static DialogueFin dialogue() throws Exception {
        // The closing event is posted on the event thread, then the dialog is found by polling
        // every window for a visible DialogueFin.
        SwingUtilities.invokeLater(() -> fenetre().dispatchEvent(new WindowEvent(fenetre(), WindowEvent.WINDOW_CLOSING)));
        DialogueFin[] d = new DialogueFin[1];
        attendre(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof DialogueFin && w.isVisible())
                    d[0] = (DialogueFin) w;
            return d[0] != null;
        });
        return d[0];
    }

    static void identifie(DialogueFin d, String nom, String passwd) throws Exception {
        surEdt(() -> {
            JPasswordField p = trouve(d, JPasswordField.class, null);
            p.setText(passwd);
            // The name field is the other text field in the password field's container.
            // JPasswordField is itself a JTextField, hence the k != p check.
            for (java.awt.Component k : p.getParent().getComponents())
                if (k instanceof JTextField && k != p)
                    ((JTextField) k).setText(nom);
        });
    }

    @Test
    public void j19WindowShowsTheParkingAndItsClosingAsksAnAdministrator() throws Exception {
        rpc("http://127.0.0.1:6080", "enregistrementAcces", "Nord", new Integer(2 << 8), "http://127.0.0.1:6096", Boolean.TRUE);
        rpc("http://127.0.0.1:6080", "appelGardien", new Integer(2 << 8));
        assertEquals("[2, Nord, true, , false, 0]", ligne(2).toString());
        assertEquals("10", valeur("V\u00e9hicules pr\u00e9sents"));
        assertEquals("20", valeur("Capacit\u00e9"));

        // a wrong password keeps the dialog, cancelling keeps the supervisor
        DialogueFin d = dialogue();
        // the connected clients: one terminal
        assertEquals("1", ((JLabel) trouve(d, JLabel.class, "Bornes d'acc\u00e8s").getParent().getComponent(1)).getText());
        identifie(d, "admin", "faux");
        surEdt(() -> trouve(d, JButton.class, "Terminer").doClick());
        assertTrue(d.isVisible());
        surEdt(() -> trouve(d, JButton.class, "Annuler").doClick());
        attendre(() -> !d.isVisible());
        assertFalse(d.isVisible());
        assertNull(sortie);
        // After cancelling, the web server must still answer pages.
        assertEquals("200", get("/servlet/init")[0]);
        // made without a window, the dialog shows too
        DialogueFin[] seul = new DialogueFin[1];
        // A dialog built with no owner window must still be visible. It is disposed so the search
        // in dialogue does not pick it up.
        surEdt(() -> seul[0] = new DialogueFin());
        assertTrue(seul[0].isVisible());
        surEdt(() -> seul[0].dispose());

        DialogueFin fin = dialogue();
        identifie(fin, "admin", "password");
        // Posted with invokeLater so the test thread is not tied to a click that ends in the
        // intercepted exit.
        SwingUtilities.invokeLater(() -> trouve(fin, JButton.class, "Terminer").doClick());
        attendre(() -> sortie != null);
        assertEquals(new Integer(0), sortie);
        // Exit status 0 and no remaining window show that the closing went through.
        assertNull(fenetre());
    }
}
