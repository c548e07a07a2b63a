/*
 * Runs the XML-RPC link between the supervisor and the guard applets as a single shared instance.
 * init opens the listening server, registers the inbound RPC methods, and creates the outbound
 * client, the applet registry, the send thread and the guard window; no command method can be used
 * before init, because the registry and the executor are still null. Each outbound command packs
 * its arguments into a Vector, queues one task that calls every registered applet URL in turn
 * through the shared client, and then updates the local window. Inbound RPC methods decode their
 * parameters, pass the action to the ParkingCenter singleton, and send the resulting state back to
 * all applets. destroy stops the window, the server and the send thread, then clears the
 * singleton.
 */
package superviseur.gardien;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.alvolio.xmlrpc.Dispatcher;
import net.alvolio.xmlrpc.Method;
import net.alvolio.xmlrpc.RpcClient;
import net.alvolio.xmlrpc.RpcException;
import net.alvolio.xmlrpc.RpcServer;

import superviseur.ParkingCenter;
import superviseur.ihm.gardien.CdeGardien;
import superviseur.ihm.gardien.GardienPrincipal;

/**
 * <p>Title: E_Park_Applet</p>
 * <p>Description: </p>
 * Classe qui gère  les serveurs gardiens
 * Elle lance le serveur Gardiens
 */

public class Gardiens implements CdeGardien{
	/**
	 * Thread bounds, backlog and the read and write timeouts are passed unchanged to the RpcServer
	 * constructor in init.
	 */
	static private final int THREADS_MIN = 4;
	static private final int THREADS_MAX = 8;
	static private final int BACKLOG = 6;
	static private final int TIMEOUT_READ = 120000;
	static private final int TIMEOUT_WRITE = 120000;
	/**
	 * Set lazily by getInstance and cleared by destroy, so a later getInstance builds a fresh,
	 * uninitialised object.
	 */
	static private Gardiens instance;
	/**
	 * Default only; init overwrites it before the socket is opened.
	 */
	private int port = 7080;
	private RpcServer server;
	/**
	 * Non-daemon, so the running server keeps the JVM alive until shutDown ends it.
	 */
	private Thread serverThread;
	/**
	 * One client serves every applet: its URL is switched before each call. Only the envois thread
	 * uses it, while holding the applets lock, so calls never overlap.
	 */
	private RpcClient client;
	/**
	 * Last URL set on the client, or null if setting it failed; used only in error messages.
	 */
	private String currentUrl;
	/**
	 * Holds each registered applet's id as a String; that id is also used as the URL to call it
	 * back. registerAppletGardien keeps the entries unique.
	 */
	private Vector applets;
	// un seul fil d'envoi : les applets recoivent les commandes dans l'ordre
	private ExecutorService envois;
	/**
	 * Stays null until the end of init, which is why every command method checks it before
	 * updating the display.
	 */
	private GardienPrincipal gardienPrincipal;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private Gardiens() {
	}

     //--- Interface Singleton

    /**
     * Gestion de l'interface  Singleton
     * @return Gardiens
     */
	static public Gardiens getInstance() {
		// No locking here: two threads making their first call at the same time could each create
		// an instance.
		if (instance == null)
        instance = new Gardiens();
    return instance;
	}

	//---
	//---------------------SERVEUR GARDIENS
   public void init(int panelPort){
	this.port = panelPort;
  //init et demarrage du serveur xml/rpc
   try {
      // If binding fails, the catch below only prints the error and server stays null. The client,
      // the registry and the window are still created, but getUrlServer returns null and
      // getPortServer returns -1.
      ServerSocket socket = new ServerSocket(port);
      server = new RpcServer(socket, THREADS_MIN, THREADS_MAX,BACKLOG, TIMEOUT_READ, TIMEOUT_WRITE);
      Dispatcher disp = server.getDispatcher();
      //desactivation du mode verbose
      disp.setVerbose(false);
      // Methods are registered before the thread starts, so no request reaches a dispatcher that
      // has no handlers.
      registerMethods(disp);

      serverThread = new Thread(server);
      serverThread.setDaemon(false);
      serverThread.setName("threadServerGardiens");
      //demarrage du server
      serverThread.start();
    }
    catch (Exception e) {
         System.out.println("creation server applets impossible: " + e.getMessage());

    }
    //creation client xmlrpc
    client = new RpcClient();
    // Keep-alive is off, so each execute opens its own connection and none is held to one applet
    // while the URL moves to the next.
    client.setKeepAlive(false);

    //init de la gestion des applets enregistrés
    applets = new Vector();
    // Must exist before any command method runs, because executeOnApplets hands every broadcast to
    // it.
    envois = Executors.newSingleThreadExecutor();

    //Creation de l'IHM
    gardienPrincipal = new GardienPrincipal(this);
    }

    private void stopServer(){
    	try {
    		// Safe to call when init failed to create the server.
    		if (server != null)
    			server.shutDown();
    	} catch(IOException e) {
    		System.out.println("erreur shutdown server: " + e.toString());
    	}
    }

    /**
     * Returns false when the client rejects the URL, so that applet is skipped for this command
     * while the others are still called.
     */
    private boolean setClientUrl(String url){
    	boolean res = true;
    	try {
    		client.setUrl(url);
    		currentUrl = url;
    	}
    	catch(Exception e) {
    		currentUrl = null;
    		res = false;
    		System.err.println("Exception in client: " + e);
    		e.printStackTrace();
    	}
    	return res;
    }

     public String getUrlServer() {
         String url = null;
         String host = "";
         if (server == null)
            return url;
         String sPort = ":" + server.getPortNumber();

         try {
            InetAddress add = InetAddress.getLocalHost();
            host = add.getHostAddress();
            url = "http://" + host + sPort;
         }

         catch( UnknownHostException e ) {
             System.out.println( e.toString() );
         }
         return url;
     }

     public int getPortServer() {
         // -1 marks that no server is running.
         return server == null ? -1 : server.getPortNumber();
      }

  /**
   *  Initialisation des bornes
   * @param objects Vector
   */
  public void initBornes(Vector objects){
    // Tous les bornes sont suppbornes
    supAllBornes();
    // Each element must be a Vector of [String name, Integer borne number]; any other type raises
    // ClassCastException to the caller. The clear queued just before runs ahead of these adds on
    // the single send thread, so applets see the same order.
    int nombre = objects.size();
    for (int i = 0; i < nombre; i++) {
      Vector vecteur = (Vector)objects.elementAt(i);
      String nom = (String)vecteur.elementAt(0);
      int numBorne = ( (Integer) vecteur.elementAt(1)).intValue();
      //ajout de la borne
      addBorne(nom,numBorne);
    }
  }

         // gestion des appliquettes
     //--------------------------------

         //lecture du nombre d'appliquettes connectees au serveur
     public int getNumberGardiens() {
            // Counts registered applets, not open connections.
            return (applets.size());
     }
            //Fonction pour voir si une applet est deja enregistree
     public synchronized boolean appletExiste(String id) {
            boolean existe = false;
            //verrou sur le vecteur des applets
            synchronized(applets) {
                // Linear scan with equals; a null id never matches and returns false.
                int nb = applets.size();
                // le vecteur pas vide
                if (nb > 0)
                //parcours des applets enregistrées
                for (int i=0; i<nb; i++) {
                	//test sur la valeur de l'applet
                	if (((String)applets.elementAt(i)).equals(id)) {
                		//sortie et applet trouve
                		existe = true;
                		break;
                	}
                }
            }
            return (existe);
     }

     /**
      * With active true, adds the id only if it is absent; with false, removes it only if present.
      * Returns true only when the registry changed, so registering the same id twice returns false
      * the second time. Holding the applets lock makes the check and the change one step.
      */
     public boolean registerAppletGardien(boolean active,String id) {
      boolean bOk = false;
      synchronized(applets){
      //test de la premiere appel de l'applets
      boolean existe = appletExiste(id);
      //test du flag d'enregistrement
      if (active) {
         // Erreur sinon
         if (!existe) {
          applets.add(id);
           bOk = true;
         }
      }
    // Desactivation
    else if (existe){
      applets.remove(id);
      bOk =  true;
    }
    }
    return bOk;
  }
     /**
      *  execution asynchronisme de la methode pour les appliquettes
      * @param cde String
      */
    private void executeOnApplets(final String cde, final Vector params) {
    //nombre de gardiens enregistrés
    final int size = applets.size();
    // Size is read when the command is queued. With no applets nothing is queued at all, but the
    // caller still updates the local window.
    if (size <= 0) return;
    Runnable envoi = new Runnable() {
      public void run(){
        //boucle sur les gardien
        synchronized(applets){
          // The size is re-read on each pass, and the lock is held for the whole broadcast, so a
          // registration waits until every applet has been called.
          for(int i = 0 ; i < applets.size(); i++){
             //positionnement du client xml pour le gardien cible
             boolean bOk = setClientUrl((String)applets.elementAt(i));
             if(bOk){
               // A failing applet is only logged; the loop goes on to the next one.
               try{
                    //execution en synchrone des methodes
                    client.execute(cde, params);
                 }
                 catch(Exception e){
                   System.err.println("Execution sur GardienApplet @" + currentUrl +" de " + cde + " impossible" + "["+e.toString()+"]");
                 }
             }
          }
        }
      }
    };
    // Returns at once; the sends happen later on the envois thread, so the local display may
    // update before any applet receives the command.
    envois.execute(envoi);
  }
    public void addBorne(String nom, int numBorne) {
     Vector params = new Vector();
     params.addElement(nom);
     params.addElement(new Integer(numBorne));
      // The RPC method name and the parameter order in the Vector are what the applet receives.
      executeOnApplets("addBorne", params);
        //Affichage sur l'IHM
        if (gardienPrincipal != null)
          gardienPrincipal.addBorne(nom,numBorne);
    }

    /**
     * Only the borne number is sent; no name is needed to remove it.
     */
    public void suppBorne( int numBorne) {
     Vector params = new Vector();
     params.addElement(new Integer(numBorne));
         executeOnApplets("suppBorne", params);
        //Affichage sur l'IHM
        if (gardienPrincipal != null)
          gardienPrincipal.supBorne(numBorne);
    }

    public void supAllBornes()  {
      // An empty Vector sends a call with no parameters.
      executeOnApplets("supAllBornes", new Vector());
        //Affichage sur l'IHM
        if (gardienPrincipal != null)
          gardienPrincipal.supAllBornes();
    }

    public void selectBorne(int numBorne)  {
     Vector params = new Vector();
     params.addElement(new Integer(numBorne));
      // Selection is mirrored to all applets and to the local window.
      executeOnApplets("selectBorne", params);
        //Affichage sur l'IHM
        if (gardienPrincipal != null)
          gardienPrincipal.selectBorne(numBorne);
    }

    public void setNombreVehiculesMax(int max)  {
      Vector params = new Vector();
      params.addElement(new Integer(max));
      // Broadcasts the capacity limit as a single Integer.
      executeOnApplets("setNombreVehiculesMax",params);
       //Affichage sur l'IHM
        if (gardienPrincipal != null)
          gardienPrincipal.setNombreVehiculesMax(max);
    }

    public void setNombreVehicules(int vehicules)  {
       Vector params = new Vector();
        params.addElement(new Integer(vehicules));
        // Broadcasts the current vehicle count as a single Integer.
        executeOnApplets("setNombreVehicules",params);
     //Affichage sur l'IHM
        if (gardienPrincipal != null)
          gardienPrincipal.setNombreVehicules(vehicules);

    }

    public void doPassage(int numBorne, int nombreVehicules, boolean entree) {
    	Vector params = new Vector();
      params.addElement(new Integer(numBorne));
      params.addElement(new Integer(nombreVehicules));
      // Parameter order is borne, count, direction flag.
      params.addElement(new Boolean(entree));
      executeOnApplets("doPassage",params);
       //Affichage sur l'IHM
        if (gardienPrincipal != null)
          gardienPrincipal.doPassage(numBorne,nombreVehicules,entree);

    }

    public void doAppel(int numBorne, boolean statut){
         Vector params = new Vector();
         params.addElement(new Integer(numBorne));
         params.addElement(new Boolean(statut));
          // Used both for a call from a borne and, with false, to clear it after afficheMessage.
          executeOnApplets("doAppel", params);
          if (gardienPrincipal != null)
          gardienPrincipal.doAppel(numBorne,statut);
    }

     //autorisation d'entrée sur le parking avec message ...
    public void doAfficheAutorisation(int numBorne, boolean statut) {
        Vector params = new Vector();
        params.addElement(new Integer(numBorne));
        params.addElement(new Boolean(statut));
        // Sent under the RPC name "doAffAut", not the Java method name.
        executeOnApplets("doAffAut", params);
        if (gardienPrincipal != null)
           gardienPrincipal.doAfficheAutorisation(numBorne,statut);
    }

     public void defautBorne(boolean defaut, int numBorne, String message) {
        Vector params = new Vector();
        // The order here is flag, borne, message, while alarme sends flag, message, borne.
        params.addElement(new Boolean(defaut));
        params.addElement(new Integer(numBorne));
        params.addElement(message);
        executeOnApplets("defautBorne", params);
        if (gardienPrincipal != null)
           gardienPrincipal.setDefautBorne(defaut,numBorne, message);
    }

    public void alarme(boolean statut, String message, int numBorne) {
        Vector params = new Vector();
        // processAlarme calls this with an empty message and -1 in place of a borne number.
        params.addElement(new Boolean(statut));
        params.addElement(message);
        params.addElement(new Integer(numBorne));
       executeOnApplets("alarme", params);
        if (gardienPrincipal != null)
          gardienPrincipal.alarme(statut,message,numBorne);
    }

    public void setBoutonEclairage(boolean statut) {
        Vector params = new Vector();
        params.addElement(new Boolean(statut));
        // Mirrors the lighting state set through eclairageAllBornes.
        executeOnApplets("setBoutonEclairage", params);
        if (gardienPrincipal != null)
          gardienPrincipal.setBoutonEclairage(statut);
    }

    //Declaration des methodes xml/rpc

    //ajout des implementations de methodes assurant le serveur xml-rpc
    private void registerMethods(Dispatcher disp){
    	//ajout des methodes XML/RPC
    	//enregistrement
      disp.addMethod(new RegisterGardien());

    	//Commandes pour le panel
    	disp.addMethod(new GetStateBornes());
      // Every handler below is an inner class, so it calls this instance's methods directly.
      disp.addMethod(new ProcessAlarme());
      disp.addMethod(new AppelGardien());
      disp.addMethod(new AfficheMessage());
      disp.addMethod(new AutoriseEntree());
      disp.addMethod(new EclairageAllBornes());
      disp.addMethod(new DefautBorne());

    }

    /**
      * Implementation des methodes xml/rpc
      * Enregistrement ou desenregistrement d'une applet gardien
      */
     private class RegisterGardien extends Method {
     /**
      * Expects [Boolean active, String id] and returns the Boolean from registerAppletGardien; the
      * id given here is the URL that broadcasts will later call.
      */
     private static final String METHOD_NAME = "registerGardien";

     public String getName() {
    	 return METHOD_NAME;
     }

     public Object execute(Vector params, String uri) throws RpcException{
      try{
    	  // A parameter of the wrong type is reported to the caller as an RpcException, not a
    	  // ClassCastException.
    	  boolean actif = ((Boolean)params.elementAt(0)).booleanValue();
        String appli = (String)params.elementAt(1);
        return new Boolean(registerAppletGardien(actif, appli));
      }
      catch( ClassCastException e){
        throw new RpcException(105);
      }
      }
      }

   /**
      * Implementation des methodes xml/rpc
      * Lecture de l'etat des bornes depuis l'IHM
      */
     private class GetStateBornes extends Method {
      private static final String METHOD_NAME = "getStateBornes";

	public String getName() {
    	 return METHOD_NAME;
     }
      public Object execute(Vector params, String uri) throws RpcException{
      try{
        // Takes no parameters and returns whatever the window reports as the borne state.
        return gardienPrincipal.getStateBornes();
      }
      catch( ClassCastException e){
        throw new RpcException(105);
      }

      }
    }

    private class ProcessAlarme extends Method {
    	private static final String METHOD_NAME = "processAlarme";

      public String getName() {
      	return METHOD_NAME;
      }

      public Object execute(Vector params, String uri) throws RpcException{
        try{
        // Expects one Boolean; replies true once the alarm is processed and broadcast.
        boolean onOff = ((Boolean)params.elementAt(0)).booleanValue();
        processAlarme(onOff);
        return new Boolean(true);
        }
        catch( ClassCastException e){
          throw new RpcException(105);
        }
      }
   }

    private class AppelGardien extends Method {
          private static final String METHOD_NAME = "appelGardien";

          public String getName() {
          	return METHOD_NAME;
          }

          public Object execute(Vector params, String uri) throws RpcException{
            try{
              // Expects [Integer borne, Boolean state] and rebroadcasts it through doAppel.
              int numBorne = ((Integer)params.elementAt(0)).intValue();
              boolean onOff = ((Boolean)params.elementAt(1)).booleanValue();
              doAppel(numBorne,onOff);
              return new Boolean(true);
            }
            catch( ClassCastException e){
              throw new RpcException(105);
            }
          }
        }

    private class AfficheMessage extends Method {
          private static final String METHOD_NAME = "afficheMessage";

          public String getName() {
          	return METHOD_NAME;
          }

          public Object execute(Vector params, String uri) throws RpcException{
            try{
              int numBorne = ((Integer)params.elementAt(0)).intValue();
              // Expects [Integer borne, String message]; an empty message still clears the call.
              String message = (String)params.elementAt(1);
              afficheMessage(numBorne,message);
              return new Boolean(true);
            }
            catch( ClassCastException e){
              throw new RpcException(105);
            }
          }
        }

        private class AutoriseEntree extends Method {
              private static final String METHOD_NAME = "autoriseEntree";

              public String getName() {
              	return METHOD_NAME;
              }

              public Object execute(Vector params, String uri) throws RpcException{
                try{
                  // Expects one Integer borne number.
                  int numBorne = ((Integer) params.elementAt(0)).intValue();
                  autoriseEntree(numBorne);
                  return new Boolean(true);
                }
                catch( ClassCastException e){
                  throw new RpcException(105);
                }
              }

    }


    private class EclairageAllBornes extends Method {
      private static final String METHOD_NAME = "eclairageAllBornes";

        public String getName() {
        	return METHOD_NAME;
        }

        public Object execute(Vector params, String uri) throws RpcException{
          try{
            // Expects one Boolean for the lighting state of all bornes.
            boolean onOff = ((Boolean)params.elementAt(0)).booleanValue();
            eclairageAllBornes(onOff);
            return new Boolean(true);
          }
          catch( ClassCastException e){
            throw new RpcException(105);
          }
        }
     }

    private class DefautBorne extends Method {
      private static final String METHOD_NAME = "defautBorne";

        public String getName() {
        	return METHOD_NAME;
        }

        public Object execute(Vector params, String uri) throws RpcException{
          try{
            // Expects [Boolean active, Integer borne, String message], the same order defautBorne
            // broadcasts.
            boolean actif = ((Boolean)params.elementAt(0)).booleanValue();
            int numBorne = ((Integer)params.elementAt(1)).intValue();
            String message = (String)params.elementAt(2);
            defautBorne(actif,numBorne, message);
            return new Boolean(true);
          }
          catch( ClassCastException e){
            throw new RpcException(105);
          }
        }
   }

    public void processAlarme(boolean active) {
       // ParkingCenter is updated first, then every applet and the window are told of the new
       // alarm state.
       ParkingCenter.getInstance().processAlarme(active);
       alarme(active,"",-1);
    }


    public void afficheMessage(int numBorne, String message) {
     // An empty message is not forwarded, but the call on that borne is cleared either way.
     if (! message.equals("")) {
      ParkingCenter.getInstance().messageGardien(numBorne,message);
     }
     doAppel(numBorne, false);
    }

    public void autoriseEntree(int numBorne) {
      // After the entry is authorised, applets show authorisation true for that borne.
      ParkingCenter.getInstance().autoriseEntree(numBorne);
      doAfficheAutorisation(numBorne,true);
    }

    public void eclairageAllBornes(boolean etat) {
      // The new lighting state is applied first, then sent to applets as the button state.
      ParkingCenter.getInstance().eclairageAllBornes(etat);
      setBoutonEclairage(etat);
    }

    public boolean canExit() {
      // Always allows exit.
      return true;
    }

    public void exit(int reason) {
      // The exit is handed to ParkingCenter with the given reason.
      ParkingCenter.getInstance().exit(reason);
    }

    public void destroy() {
      // The window closes first, then the server stops taking requests. Executor shutdown still
      // runs queued broadcasts but accepts no new ones, and clearing instance lets getInstance
      // start over.
      gardienPrincipal.stop();
       stopServer();
      envois.shutdown();
      instance = null;
    }
}
