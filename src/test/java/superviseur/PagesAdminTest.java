/*
 * Exercises the supervisor's administration servlets over HTTP on port 8080, using the shared
 * helpers get, post and login, which carry one session cookie between calls. Each test first logs
 * in for the page it needs, since login clears the cookie and visits that page before posting
 * credentials. It then posts form fields named like the page's inputs and checks the HTML that
 * comes back. Tests that change passwords, parameters or terminals restore or delete them at the
 * end. A simulated terminal on 6091 records the calls the supervisor makes to it.
 */
package superviseur;

import static org.junit.Assert.*;
import static superviseur.Superviseur.*;

import org.junit.BeforeClass;
import org.junit.Test;

import borne.BorneSimulee;

public class PagesAdminTest {
    static BorneSimulee borne;

    @BeforeClass
    public static void demarre() throws Exception {
        demarrer();
        // Terminals added in these tests use this terminal's URL. Its appels vector lets j9 see
        // initBorne.
        borne = new BorneSimulee(6091);
    }

    @Test
    public void j6LoginLeadsBackToTheProtectedPage() throws Exception {
        // With no session cookie, the protected page answers with a redirect to the login page.
        cookie = null;
        String[] r = get("/servlet/params");
        assertEquals("302", r[0]);
        assertEquals("/parksuperviseur/administration/admin.html", r[1]);
        // Index 2 of the helper's result is the body.
        String menu = get(r[1])[2];
        assertTrue(menu.contains("<form action=\"/servlet/login\" method=\"POST\">"));
        assertTrue(menu.contains("name=\"name\"") && menu.contains("name=\"passwd\""));
        // A wrong password gives an "Access Denied" page instead of a redirect.
        assertTrue(post("/servlet/login", "name", "admin", "passwd", "faux")[2].contains("Access Denied"));
        r = post("/servlet/login", "name", "admin", "passwd", "password");
        assertEquals("302", r[0]);
        assertEquals("/servlet/params", r[1]);
        assertTrue(get("/servlet/params")[2].contains("Param\u00e8tres du parking"));
        // the form alone, no page asked: back to the server
        cookie = null;
        // A new session that never asked for a page is sent to the server root instead.
        r = post("/servlet/login", "name", "admin", "passwd", "password");
        assertEquals("302", r[0]);
        assertEquals("http://127.0.0.1:8080", r[1]);
    }

    @Test
    public void j7PasswordsListModifyAddDelete() throws Exception {
        // Index 1 is the Location; it names the page the login was made for.
        assertEquals("/servlet/passwords", login("/servlet/passwords", "admin", "password")[1]);
        // Row cells are login, password and the administrator flag.
        assertTrue(get("/servlet/passwords")[2].contains("<td>admin</td><td>password</td><td>oui</td>"));
        // Adding reads LoginA/PasswordA, and a user added this way is not an administrator
        // ("non").
        String page = post("/servlet/passwords", "modif", "Ajouter", "LoginA", "jean", "PasswordA", "pw")[2];
        assertTrue(page.contains("<td>jean</td><td>pw</td><td>non</td>"));
        // an administrator is not deleted
        page = post("/servlet/passwords", "modif", "Supprimer", "Login", "admin")[2];
        assertTrue(page.contains("<td>admin</td>"));
        page = post("/servlet/passwords", "modif", "Supprimer", "Login", "jean")[2];
        assertFalse(page.contains("<td>jean</td>"));
        // Modifying reads LoginR/PasswordR. The same name only changes the password.
        page = post("/servlet/passwords", "modif", "Modifier", "LoginR", "admin", "PasswordR", "neuf")[2];
        assertTrue(page.contains("<td>admin</td><td>neuf</td><td>oui</td>"));
        // another name replaces the super-administrator
        page = post("/servlet/passwords", "modif", "Modifier", "LoginR", "chef", "PasswordR", "neuf")[2];
        assertTrue(page.contains("<td>chef</td><td>neuf</td><td>oui</td>"));
        assertFalse(page.contains("<td>admin</td>"));
        // Restores admin/password, which replaces "chef", so that later logins in other tests
        // still succeed.
        post("/servlet/passwords", "modif", "Modifier", "LoginR", "admin", "PasswordR", "password");
    }

    @Test
    public void loginRefusedAndAdminOnlyPages() throws Exception {
        login("/servlet/passwords", "admin", "password");
        post("/servlet/passwords", "modif", "Ajouter", "LoginA", "paul", "PasswordA", "pw");
        // a plain user may not log in for the passwords page
        assertTrue(login("/servlet/passwords", "paul", "pw")[2].contains("Access Denied"));
        // The same plain user is accepted for the events page.
        assertEquals("/servlet/evenements", login("/servlet/evenements", "paul", "pw")[1]);
        assertEquals("200", get("/servlet/evenements")[0]);
        // The session is not an administrator's, so the passwords page redirects.
        assertEquals("302", get("/servlet/passwords")[0]);
        assertTrue(login("/servlet/evenements", "inconnu", "pw")[2].contains("Access Denied"));
    }

    @Test
    public void j8ParametersShownChangedOrRefused() throws Exception {
        login("/servlet/params", "admin", "password");
        String page = get("/servlet/params")[2];
        // With parametres.ser removed by demarrer, the page shows 20 places and 10 vehicles.
        assertTrue(page.contains("name=NbreVehiculesMax value=20>") && page.contains("name=NbreVehicules value=10>"));
        page = post("/servlet/params", "modif", "Modifier", "NbreVehiculesMax", "30", "NbreVehicules", "5")[2];
        assertTrue(page.contains("name=NbreVehiculesMax value=30>") && page.contains("name=NbreVehicules value=5>"));
        // Free places are places minus vehicles: 30 - 5 = 25.
        assertEquals(25, ParkingCenter.getInstance().getPlacesLibres());
        // more vehicles than places, or no number: nothing changes
        post("/servlet/params", "modif", "Modifier", "NbreVehiculesMax", "30", "NbreVehicules", "31");
        page = post("/servlet/params", "modif", "Modifier", "NbreVehiculesMax", "x", "NbreVehicules", "1")[2];
        assertTrue(page.contains("name=NbreVehiculesMax value=30>") && page.contains("name=NbreVehicules value=5>"));
        // Puts back 20 and 10 for the other tests.
        post("/servlet/params", "modif", "Modifier", "NbreVehiculesMax", "20", "NbreVehicules", "10");
    }

    @Test
    public void j9BornesAddInitialiseDelete() throws Exception {
        login("/servlet/bornes", "admin", "password");
        String page = post("/servlet/bornes", "modif", "Ajouter", "Nom", "Sortie", "Num", "3", "Url", "http://127.0.0.1:6091")[2];
        assertTrue(page.contains("<td>Sortie</td><td>3</td><td>http://127.0.0.1:6091</td>"));
        // Initialising calls initBorne on the terminal's URL.
        page = post("/servlet/bornes", "modif", "Initialiser", "NumInit", "3")[2];
        assertTrue(page.contains("Bornes actives"));
        // The first 26 chars cover the method, the name and the URL scheme; the rest of the
        // parameters is not checked.
        assertEquals("initBorne [Sortie, http://", borne.appels.lastElement().toString().substring(0, 26));
        page = post("/servlet/bornes", "modif", "Supprimer", "NumSup", "3")[2];
        assertFalse(page.contains("<td>Sortie</td>"));
    }

    @Test
    public void bornesFormChecksShowTheErrorPage() throws Exception {
        login("/servlet/bornes", "admin", "password");
        // The error text is written with HTML entities, just as the page sends it.
        String echec = "L'ajout d'une borne a &eacute;chou&eacute;";
        post("/servlet/bornes", "modif", "Ajouter", "Nom", "Nord", "Num", "4", "Url", "http://127.0.0.1:6091");
        assertTrue(post("/servlet/bornes", "modif", "Ajouter", "Nom", "Bis", "Num", "4", "Url", "http://127.0.0.1:6091")[2].contains(echec));
        // The number 25 is refused.
        assertTrue(post("/servlet/bornes", "modif", "Ajouter", "Nom", "Sim", "Num", "25", "Url", "http://127.0.0.1:6091")[2].contains(echec));
        assertTrue(post("/servlet/bornes", "modif", "Ajouter", "Nom", "N", "Num", "x", "Url", "http://127.0.0.1:6091")[2].contains(echec));
        // A 21-character name is refused.
        assertTrue(post("/servlet/bornes", "modif", "Ajouter", "Nom", "abcdefghijklmnopqrstu", "Num", "5", "Url", "http://127.0.0.1:6091")[2].contains(echec));
        assertTrue(post("/servlet/bornes", "modif", "Ajouter", "Nom", "N", "Num", "5", "Url", "pas une url")[2].contains(echec));
        // Deleting a terminal that does not exist gives an error page naming it.
        assertTrue(post("/servlet/bornes", "modif", "Supprimer", "NumSup", "9")[2].contains("La suppression de la borne 9"));
        // a terminal that does not answer cannot be initialised
        post("/servlet/bornes", "modif", "Ajouter", "Nom", "Muette", "Num", "6", "Url", "http://127.0.0.1:6099");
        // Nothing listens on 6099, so the initBorne call fails and the error page appears.
        assertTrue(post("/servlet/bornes", "modif", "Initialiser", "NumInit", "6")[2].contains("L'initialisation de la borne numero \"6\" a &eacute;chou&eacute;"));
        post("/servlet/bornes", "modif", "Supprimer", "NumSup", "4");
        post("/servlet/bornes", "modif", "Supprimer", "NumSup", "6");
    }

    @Test
    public void j10EventsListedAndDeleted() throws Exception {
        login("/servlet/bornes", "admin", "password");
        post("/servlet/bornes", "modif", "Ajouter", "Nom", "Est", "Num", "7", "Url", "http://127.0.0.1:6091");
        // The unknown code 9999 is refused at terminal 7, and the refusal is logged as an event.
        assertEquals(Boolean.FALSE, rpc("http://127.0.0.1:6080", "isAutorise", new Integer(7 << 8), Boolean.TRUE, "9999"));
        // An accepted entry is logged as well, so the list holds both "refusé" and "accepté" rows.
        ParkingCenter.getInstance().autoriseEntree(7);
        String page = get("/servlet/evenements")[2];
        assertTrue(page, page.contains("<td>Est</td><td>7</td><td>carte</td><td>9999</td>"));
        assertTrue(page.contains("<td>refus\u00e9</td>") && page.contains("<td>accept\u00e9</td>"));
        assertTrue(page.contains(" \u00e0 "));
        // Supprimer with no other field empties the event list.
        page = post("/servlet/evenements", "modif", "Supprimer")[2];
        assertFalse(page.contains("<td>Est</td>"));
        post("/servlet/bornes", "modif", "Supprimer", "NumSup", "7");
    }

    @Test
    public void j11InitPageShowsTheParameters() throws Exception {
        // The init page lists configuration entries as "NAME = value".
        String page = get("/servlet/init")[2];
        assertTrue(page.contains("PARAMS_BORNES = data/bornes"));
        assertTrue(page.contains("PORT_SERVER_BORNES = 6080"));
        assertTrue(page.contains("PARAMS_PARK = data/parametres.ser"));
    }

    @Test
    public void j20UsersListedAddedDeletedAndAccepted() throws Exception {
        login("/servlet/utilisateurs", "admin", "password");
        String page = post("/servlet/utilisateurs", "modif", "Ajouter", "Nom", "Durand", "Code", "1234")[2];
        // Cells are name, code and a count that starts at 0.
        assertTrue(page, page.contains("<td>Durand</td><td>1234</td><td>0</td>"));
        // a code is four characters, and used once
        page = post("/servlet/utilisateurs", "modif", "Ajouter", "Nom", "Court", "Code", "123")[2];
        page = post("/servlet/utilisateurs", "modif", "Ajouter", "Nom", "Double", "Code", "1234")[2];
        // Both the 3-character code and the reused code are refused, so neither name is listed.
        assertFalse(page.contains("Court") || page.contains("Double"));
        post("/servlet/bornes", "modif", "Ajouter", "Nom", "Ouest", "Num", "8", "Url", "http://127.0.0.1:6091");
        assertEquals(Boolean.TRUE, rpc("http://127.0.0.1:6080", "isAutorise", new Integer(8 << 8), Boolean.FALSE, "1234"));
        assertTrue(get("/servlet/utilisateurs")[2].contains("<td>Durand</td><td>1234</td><td>1</td>"));
        page = post("/servlet/utilisateurs", "modif", "Supprimer", "Nom", "Durand")[2];
        assertFalse(page.contains("Durand"));
        // Once the user is deleted, the same code is refused.
        assertEquals(Boolean.FALSE, rpc("http://127.0.0.1:6080", "isAutorise", new Integer(8 << 8), Boolean.FALSE, "1234"));
        post("/servlet/bornes", "modif", "Supprimer", "NumSup", "8");
    }
}
