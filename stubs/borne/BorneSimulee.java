package borne;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

import net.alvolio.xmlrpc.Dispatcher;
import net.alvolio.xmlrpc.Method;
import net.alvolio.xmlrpc.RpcException;
import net.alvolio.xmlrpc.RpcServer;

/**
 * STAND-IN: une borne d'acces simulee, pas la vraie borne (un appareil).
 * Serveur XML-RPC qui repond aux appels que le superviseur fait sur une borne,
 * en affichant chaque appel : wd renvoie le texte recu, carteAP renvoie le code
 * de la carte (une ecriture le remplace), les autres methodes renvoient vrai.
 * Lancement : java borne.BorneSimulee <port>
 */
public class BorneSimulee {

    private static final String[] METHODES = {"initBorne", "afficheMessage", "carteAP",
        "setAutorisation", "eclaire", "setAlarme", "parkingPlein", "wd", "setTest", "doTrame"};

    private RpcServer serveur;
    private String codeCarte = "";
    // les appels recus, "methode [parametres]"
    public final Vector appels = new Vector();

    public BorneSimulee(int port) throws IOException {
        serveur = new RpcServer(new ServerSocket(port), 2, 4, 4, 60000, 60000);
        Dispatcher dispatcher = serveur.getDispatcher();
        for (int i = 0; i < METHODES.length; i++)
            dispatcher.addMethod(new Appel(METHODES[i]));
        new Thread(serveur).start();
        System.out.println("borne simulee sur le port " + port);
    }

    public void arreter() throws IOException {
        serveur.shutDown();
    }

    public static void main(String[] args) throws IOException {
        new BorneSimulee(Integer.parseInt(args[0]));
    }

    class Appel extends Method {
        private final String nom;

        Appel(String nom) {
            this.nom = nom;
        }

        public String getName() {
            return nom;
        }

        public Object execute(Vector params, String uri) throws RpcException {
            appels.add(nom + " " + params);
            System.out.println("borne: " + nom + " " + params);
            if (nom.equals("wd"))
                return params.elementAt(0);
            if (nom.equals("carteAP")) {
                // le superviseur passe vrai pour ecrire le code, faux pour le lire
                if (((Boolean) params.elementAt(0)).booleanValue())
                    codeCarte = (String) params.elementAt(1);
                return codeCarte;
            }
            return Boolean.TRUE;
        }
    }
}
