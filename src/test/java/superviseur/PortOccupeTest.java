package superviseur;

import static org.junit.Assert.*;
import static superviseur.Superviseur.*;

import java.net.ServerSocket;

import org.junit.Test;

import superviseur.bornes.Bornes;

public class PortOccupeTest {

    @Test
    public void terminalsPortTakenLeavesThePagesAndTheEnd() throws Exception {
        // Holding 6080 first keeps the terminals' server from binding it. Closing it at the end
        // frees the port for other tests.
        ServerSocket pris = new ServerSocket(6080);
        demarrer();
        // no terminals' server: the simulation page is still whole, and it stops
        assertTrue(get("/servlet/borne")[2].contains("retour menu"));
        Bornes.getInstance().destroy();
        pris.close();
    }
}
