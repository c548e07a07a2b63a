/*
 * Connects the supervisor to its bornes over XML-RPC in both directions. An embedded RpcServer
 * receives calls from the bornes and forwards each one to ParkingCenter; these cover access
 * logging, guard calls, faults, authorisation checks and vehicle events. A single shared RpcClient
 * sends commands out to the borne URLs held in TBornes. Direct calls such as initialiseBorne run
 * on the caller's thread, while broadcasts and the watchdog are queued as RpcMethode objects and
 * run one by one on the ExecMethodes thread. init must run first: it stores the table and port,
 * starts the server, client and queue, and then starts the 15-second watchdog loop that tracks
 * which bornes do not answer.
 */
package superviseur.bornes;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Vector;

import net.alvolio.xmlrpc.Dispatcher;
import net.alvolio.xmlrpc.Method;
import net.alvolio.xmlrpc.RpcClient;
import net.alvolio.xmlrpc.RpcException;
import net.alvolio.xmlrpc.RpcServer;

import superviseur.ParkingCenter;
import superviseur.database.TBornes;

/**
 * Single object holding the server, the client, the command queue and the fault list; obtained
 * through getInstance and configured by init.
 */
public class Bornes {

    /**
     * Created lazily by getInstance and cleared by destroy, so a later getInstance builds a fresh
     * object that needs init again.
     */
    private static Bornes instance;

    /**
     * Worker pool bounds and queue size handed to RpcServer; the queue length equals the maximum
     * worker count.
     */
    private final static int MIN_WORKERS  = 6;
    private final static int MAX_WORKERS  = 12;
    private final static int MAX_QUEUE    = MAX_WORKERS;
    /**
     * Read and write timeouts handed to RpcServer, in milliseconds.
     */
    private final static int TIMEOUT_LECTURE  = 120000; //120 secondes
    private final static int TIMEOUT_ECRITURE = 120000; // 120 secondes

    /**
     * Borne vectors, shaped as returned by getAllBornes with the number at index 1 and the URL at
     * index 2, that WatchDog has reported as unreachable; at most one entry per borne number.
     */
    private Vector bornesEnDefaut;

    private RpcServer serveur;
    private int      port;
    private Thread threadServeur;

    /**
     * One client shared by every outgoing call; executer switches its URL for each call.
     */
    private RpcClient client;
    private String url;

    private TBornes bornes;

    private ExecMethodes execMethodes;
    private ClockTest clockTest;

    private Bornes() {
        bornesEnDefaut = new Vector();
        // Default port, replaced by the value passed to init before the server binds.
        port = 6080;
    } // ()

    public static Bornes getInstance() {
        if (instance == null) {
            instance = new Bornes();
        }
        return instance;
    } // getInstance()


    private void demarrerServeur() {
        try {
            // If binding fails (for example the port is in use), the catch only prints, serveur
            // stays null, getUrlServer returns null and getPortServer returns -1.
            ServerSocket serverSoc = new ServerSocket(port);
            serveur = new RpcServer(serverSoc, MIN_WORKERS, MAX_WORKERS,
                                    MAX_QUEUE,  TIMEOUT_LECTURE, TIMEOUT_ECRITURE);
            Dispatcher dispatcher = serveur.getDispatcher();
            dispatcher.setVerbose(false);
            addMethods(dispatcher);
            threadServeur = new Thread(serveur);
            // Non-daemon, so the server thread keeps the JVM running until shutDown.
            threadServeur.setDaemon(false);
            threadServeur.setName("threadServerBornes");
            threadServeur.start();
        }
        catch ( Exception e) {
            System.out.println("creation server bornes impossible: " + e.getMessage() );
        } // try serveur
        // The client and the queue are created even when the server could not start, so outgoing
        // calls still work.
        client = new RpcClient();
        client.setKeepAlive(false);

        execMethodes = new ExecMethodes();
    } // demarrerServeur()



    /**
     * Order matters: the table must be set before the watchdog thread reads it, and the port must
     * be set before the server binds.
     */
    public void init(TBornes bornes, int port) {
        this.bornes = bornes;
        this.port = port;
        demarrerServeur();
        demarrerTest();
    } // init(..)



    private void arreterServeur() {
        try {
            if (serveur != null)
                serveur.shutDown();
        } catch (IOException e) {
            System.out.println("erreur shutdown server: " + e.toString() );
        } // try serveur
    } // arreterServeur()

    /**
     * Expects init to have run, because the watchdog object is created there; after the reset,
     * getInstance returns a new, uninitialised object.
     */
    public void destroy() {
        arreterServeur();
        arreterTest();
        instance = null;
    } // destroy



    public TBornes gettBornes() {
        return this.bornes;
    } // gettBornes()


    public int getNumberBornes() {
        return this.bornes.getNombreBornes();
    } // getNumberBornes()


    // Retourne le vecteur correspondant a la borne en defaut dont le
    // numero est donne en parametre, null sinon.
    private Vector getVecteurDefaut(int numeroBorne) {
        // Linear scan comparing element 1 of each stored vector with the number; returns the first
        // match, or null when the list is empty or nothing matches.
        Vector result = null;
        if (!bornesEnDefaut.isEmpty()) {
            Vector vector;
            int   size    = bornesEnDefaut.size();
            int   num;
            for (int i=0; i < size; i++) {
                vector = (Vector) bornesEnDefaut.elementAt(i);
                num = ((Integer) vector.elementAt(1)).intValue();
System.out.println("getVdefaut: num= "+num+"   numeroBorne= "+numeroBorne);
                if (num == numeroBorne) {
                    result = vector;
                    break;
                } // if num
            } // for i
        } // if isEmpty()
        return result;
    } // getVecteurDefaut(...)


    public String getUrlServer() {
        String result = null;
        if (serveur == null)
            return result;
        String portNum = ":"+serveur.getPortNumber();
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            result = "http://"+localHost.getHostAddress()+portNum;
        } catch (UnknownHostException e) {
            System.out.println(e.toString());
        }
        return result;
    } // getUrlServer()


    public int getPortServer() {
        return this.serveur == null ? -1 : this.serveur.getPortNumber();
    } // getPortServer()


    /**
     * Registers the five callbacks; a borne reaches each one by the name its getName returns.
     */
    public void addMethods(Dispatcher dispatcher) {
        dispatcher.addMethod(new EnregistrementAcces());
        dispatcher.addMethod(new AppelGardien());
        dispatcher.addMethod(new Defaut());
        dispatcher.addMethod(new GetAutorise());
        dispatcher.addMethod(new EvVehicule());
    } // addMethods(Dispatcher)


    /**
     * On failure the URL is cleared and the exception rethrown, so executer logs it and returns
     * null.
     */
    private void setUrl(String url) throws Exception {
        this.url = url;
        try {
            client.setUrl(url);
        } catch (Exception e) {
	        this.url = null;
	        System.err.println("Exception in client: " + e);
	        e.printStackTrace();
	        throw e;
        } // try
    } // setUrl(..)


    /**
     * Returns a readable placeholder instead of null when no URL is set.
     */
    private String getUrl() {
        if (this.url != null) {
            return this.url;
        }
        return "url non initialisee";
    } // getUrl(..)



    //----------------------------------------------------------------------
    //                         RPC borne
    //----------------------------------------------------------------------

    private Object executer(String url, String methode, Vector params) {
        // Null is returned both for a null URL and for any failure, so callers cannot tell a
        // failed call from a null reply.
        Object result = null;
        if (url != null) {
            // Locking on this keeps setUrl and execute together; without it another thread could
            // switch the shared client's URL between the two steps.
            synchronized(this) {
                try {
                    setUrl(url);
                    result = client.execute(methode, params);
                } catch (Exception e) {
                    System.err.println("Execution de la méthode: " + methode +
                                       " impossible sur la borne dont l'url est: "
                                       +url+"  ["+e.toString()+"]");
                } // try
            } // synchronized
        } // if url not null
        return result;
    } // executer(...)



    /**
     * Sends name, callback URL, number and the constant 1 to "initBorne"; true only when the borne
     * replies Boolean.TRUE, so a failed call or any other reply gives false.
     */
    public boolean initialiseBorne( int numeroBorne) {
        Vector params;

        params = new Vector(4);

        params.addElement(bornes.getNom(numeroBorne));
        params.addElement(getUrlServer());

        params.addElement(new Integer(numeroBorne));
        params.addElement(new Integer(1));  // Connexion socket

        return Boolean.TRUE.equals(executer(bornes.getUrl(numeroBorne),"initBorne", params));
    } // initialiseBorne(..)


    /**
     * Runs synchronously on the caller's thread; the reply and any failure are dropped.
     */
    public void messageGardien(int numeroBorne, String message) {
        Vector params;
        params = new Vector(1);
        params.addElement(message);
        executer(bornes.getUrl(numeroBorne),"afficheMessage", params);
    } // messageGardien(..)


    /**
     * Returns the borne's reply cast to String, or null if the call failed; a reply of another
     * type would throw ClassCastException here.
     */
    public String codeCAP( int numeroBorne, boolean lecture, String msg) {
        Vector params;
        params = new Vector(2);

        params.addElement(new Boolean(lecture));
        params.addElement(msg);

        return (String) executer(bornes.getUrl(numeroBorne),"carteAP", params);
    } // codeCAP(..)


    public void autoriseEntree( int numeroBorne) {
        Vector params = new Vector();

        executer(bornes.getUrl(numeroBorne),"setAutorisation", params);
    } // autoriseEntree()




    /**
     * Number -1 selects every borne in SetBackLight, and the entry flag is always true here; the
     * call returns at once and the RPCs run later on the queue thread.
     */
    public void eclairageAllBornes(boolean eclairage) {
        execMethodes.addRpcMethode(new SetBackLight(-1, true, eclairage));
    } // eclairageAllBornes()


    /**
     * Queued like the other broadcasts, so it runs after any command already waiting, including a
     * pending watchdog pass.
     */
    public void processAlarme(boolean alarme) {
        execMethodes.addRpcMethode(new SetAlarme(alarme));
    } // processAlarme(..)


    public void setParkingPlein(boolean plein) {
        execMethodes.addRpcMethode(new SetStateFull(plein));
    } // setParkingPlein(..)



    //----------------------------------------------------------------------
    // test cyclique des bornes
    //----------------------------------------------------------------------

    private void demarrerTest() {
        clockTest = new ClockTest();
        Thread threadTest = new Thread(clockTest);
        threadTest.setName("threadTest");
        threadTest.setPriority(Thread.MIN_PRIORITY);
        threadTest.setDaemon(false);
        threadTest.start();
    } // demarrerTest()


    private void arreterTest() {
        clockTest.stopTest();
    } // arreterTest()


    /**
     * Periodic test driver: every 15 seconds it queues a WatchDog, so the test itself runs on the
     * ExecMethodes thread, not on this one.
     */
    class ClockTest implements  Runnable {

        Thread myThread;
        /**
         * Volatile so the flag set from destroy's thread is seen by the loop; the loop exits after
         * the current sleep, up to 15 seconds later.
         */
        volatile boolean stopTest = false;

        ClockTest()  {
        }

        public void stopTest() {
            stopTest = true;
        } // stopTest()


        public void run() {
            myThread = Thread.currentThread();
            try {
                while (!stopTest) {
                    // If a pass takes longer than 15 seconds, further WatchDog objects accumulate
                    // in the queue.
                    execMethodes.addRpcMethode(new WatchDog());
                    Thread.sleep(15000);
                } // while main loop
            } catch (Exception e) {
                e.printStackTrace();
            } // try
        } // run()

    } // class ClockTest



    //===================== Liste des methodes Rpc executer par Bornes

    interface RpcMethode {
        /**
         * Implemented by the queued commands; each doExecute runs on the single ExecMethodes
         * thread.
         */
        public void doExecute();
    } // interface RpcMethode



    /**
     * Single-thread FIFO executor: commands run strictly one after another, in the order they were
     * added.
     */
    class ExecMethodes implements Runnable {

        LinkedList maListe;

        ExecMethodes() {
            maListe = new LinkedList();
            // The thread starts inside the constructor, so commands can be queued at once; as a
            // daemon it does not keep the JVM alive.
            Thread t = new Thread(this);
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            t.start();
        } // ()

        public void addRpcMethode(RpcMethode methode) {
            synchronized (maListe) {
                maListe.addLast(methode);
                // Wakes the worker if it is waiting on an empty list.
                maListe.notify();
            }
        } // addRpcMethode(..)

        /**
         * Returns the head of the list; when the list is empty it waits for a notify and then
         * returns null, and run loops to take the new item on the next call. An interrupt is
         * handled the same way.
         */
        private final RpcMethode takeRpcMethode() {
            RpcMethode methode;
            synchronized (maListe) {
                try {
                    methode = (RpcMethode) maListe.removeFirst();
                } catch (NoSuchElementException e) {
                    methode = null;
                }
                if (methode == null)
                    try {
                        maListe.wait();
                    } catch (InterruptedException ete) {}
            } // synchronized
            return methode;
        } // takeRpcMethode()


        public void run() {
            RpcMethode methode;

            while (true) {
                methode = takeRpcMethode();
                if (methode != null)
                    methode.doExecute();
            } // while
        } // run


    } // class ExecMethodes



    // Execute le test cyclique des bornes
    class WatchDog implements RpcMethode {

        final String methode;
        Vector params;

        WatchDog(){
            methode  = "wd";
            params = new Vector(1);
            params.addElement( "test" );
        }

        /**
         * For each borne with a URL, calls "wd" with "test"; the borne counts as healthy only if
         * it echoes "test". Example: borne 3 fails twice and then answers, giving one fault
         * report, nothing on the second failure, then one recovery report.
         */
        public void doExecute() {

            int numeroBorne;
            String url = null;
            String resultOk = null;
            Vector bornesVector;
            Vector borneVecteur;
            int size;
            int i;
            boolean borneOK;
            Vector disjonc;

            bornesVector = bornes.getAllBornes();
            size = bornesVector.size();
            for (i = 0; i < size; i++) {
                borneVecteur = (Vector)bornesVector.elementAt(i);
                // Element 1 holds the borne number and element 2 its URL; bornes without a URL are
                // skipped entirely.
                numeroBorne = ((Integer)borneVecteur.elementAt(1)).intValue();
                url = (String)borneVecteur.elementAt(2);
                if (url != null) {
                    borneOK = false;
                    //--------------- test ok ?
                    resultOk = (String)executer(url,methode, params);
                    if (resultOk != null)
                        borneOK = "test".equals(resultOk);
                    // ----------- traitre la borne en defaut
                    if (!borneOK) {
                        // Only the first failure is reported; later failures find the stored entry
                        // and do nothing.
                        if ( getVecteurDefaut(numeroBorne) == null) {
                            ParkingCenter.getInstance().getGardiens().defautBorne( true, numeroBorne,
                                                                                  "défaut liaison");
                            // The borne vector itself is stored, so getVecteurDefaut can match its
                            // number later.
                            bornesEnDefaut.addElement(borneVecteur);
                        } // if vecteur null
                    }
                    else {
                        disjonc = getVecteurDefaut(numeroBorne);
                        if ( disjonc != null) {
                            ParkingCenter.getInstance().getGardiens().defautBorne( false, numeroBorne,
                                                                                  "plus de defaut liaison");
                            // remove(Object) uses equals, so the first stored vector equal to this
                            // entry is dropped.
                            bornesEnDefaut.remove(disjonc);
                        } // if vecteur null
                     } // if borneOK
                } // if url not null
            } // for i
        } // doExecute()

    } // class WatchDog



    class SetAlarme implements RpcMethode {

        final String methode;
        Vector params;

        /**
         * Parameters are built once here and sent unchanged to every borne.
         */
        SetAlarme(boolean onOff){
            methode  = "setAlarme";
            params = new Vector(1);
            params.add(new Boolean(onOff));
        }


        public void doExecute() {

            Vector bornesVector;
            Vector borneVecteur;
            String url;

            // Unlike WatchDog, there is no null-URL check here; executer itself skips null URLs
            // and returns null.
            bornesVector = bornes.getAllBornes();
            int size = bornesVector.size();

            for (int i = 0; i < size; i++) {
                borneVecteur = (Vector)bornesVector.elementAt(i);
                url = (String)borneVecteur.elementAt(2);
                executer(url,methode, params);
            } // for i
        } // doExecute()
    } // class SetAlarme


    class SetStateFull implements RpcMethode {

        final String methode;
        Vector params;

        SetStateFull(boolean full){
            methode  = "parkingPlein";
            params = new Vector(1);
            params.add(new Boolean(full));
        }
        public void doExecute() {

            Vector bornesVector;
            Vector borneVecteur;
            String url;

            bornesVector = bornes.getAllBornes();
            int size = bornesVector.size();

            for (int i = 0; i < size; i++) {
                borneVecteur = (Vector)bornesVector.elementAt(i);
                url = (String)borneVecteur.elementAt(2);
                executer(url,methode, params);
            } // for i
        }  // doExecute()

    } // class SetStateFull


    class SetBackLight implements RpcMethode {

        final String methode;
        int numeroBorne;
        Vector params;

        SetBackLight(int numeroBorne, boolean entree, boolean onOff){
            methode  = "eclaire";
            params = new Vector(2);
            this.numeroBorne = numeroBorne;
            params.add(new Boolean(entree));
            params.add(new Boolean(onOff));
        }


        public void doExecute() {
            Vector bornesVector;
            Vector borneVecteur;
            String url=null;

            // A negative number means every borne; otherwise only the URL looked up for that
            // number is called.
            if (numeroBorne < 0) { // toutes les bornes
                bornesVector = bornes.getAllBornes();
                int size = bornesVector.size();
                for (int i = 0; i < size; i++) {
                    borneVecteur = (Vector)bornesVector.elementAt(i);
                    url = (String)borneVecteur.elementAt(2);
                    executer(url,methode, params);
                } // for i
            }
            else {
                url = bornes.getUrl(numeroBorne);
                executer(url,methode, params);
            } // if numeroBorne

        } // doExecute()

    } // class SetBackLight



    // ======== callbacks xml-Rpc methodes ============================================

    public class EnregistrementAcces extends Method {

        /**
         * Name the borne must use to reach this callback.
         */
        final private static String METHOD_NAME = "enregistrementAcces";

        public String getName() {
            return METHOD_NAME;
        }

        /**
         * Expects name, code, URL and add flag in that order; a value of the wrong type gives
         * RpcException 105. Returns ParkingCenter's int result wrapped as an Integer.
         */
        public Object execute(Vector params, String uri) throws RpcException {
            try {
                String  nom          = (String)  params.elementAt(0);
                int     code         = ((Integer) params.elementAt(1)).intValue();
                String  url          = (String)  params.elementAt(2);
                boolean add          = ((Boolean) params.elementAt(3)).booleanValue();

                return new Integer(ParkingCenter.getInstance().enregistrementAcces(nom, code, url, add));
            } catch (ClassCastException e) {
                throw new RpcException(105);
            } // try
        } // execute()

    } // class EnregistrementAcces



    public class AppelGardien extends Method {

        final private static String METHOD_NAME = "appelGardien";

        public String getName() {
            return METHOD_NAME;
        }

        /**
         * Expects only the code; ParkingCenter's boolean answer is returned to the borne.
         */
        public Object execute(Vector params, String uri) throws RpcException {
            try {
                int  code = ((Integer) params.elementAt(0)).intValue();

                return new Boolean(ParkingCenter.getInstance().appelGardien(code));
            } catch (ClassCastException e) {
                throw new RpcException(105);
            } // try
        } // execute()

    } // class AppelGardien


    public class Defaut extends Method {

        final private static String METHOD_NAME = "defaut";

        public String getName() {
            return METHOD_NAME;
        }

        /**
         * Code and reason are passed to ParkingCenter.defautBorne; this is a different call from
         * the one WatchDog makes through getGardiens.
         */
        public Object execute(Vector params, String uri) throws RpcException {
            try {
                int  code = ((Integer) params.elementAt(0)).intValue();
                String  motif  = (String) params.elementAt(1);

                return new Boolean(ParkingCenter.getInstance().defautBorne(code, motif));
            } catch (ClassCastException e) {
                throw new RpcException(105);
            } // try
        } // execute()

    } // class Defaut


    public class GetAutorise extends Method {

        final private static String METHOD_NAME = "isAutorise";

        public String getName() {
            return METHOD_NAME;
        }

        /**
         * Expects code, direction flag and card identifier in that order, all passed to
         * ParkingCenter.isAutorise.
         */
        public Object execute(Vector params, String uri) throws RpcException {
            try {
                int  code = ((Integer) params.elementAt(0)).intValue();
                boolean sens  = ((Boolean) params.elementAt(1)).booleanValue();
                String  idCarte= (String) params.elementAt(2);

                return new Boolean(ParkingCenter.getInstance().isAutorise(code, sens, idCarte));
            } catch (ClassCastException e) {
                throw new RpcException(105);
            } // try
        } // execute()

    } // class GetAutorise


    public class EvVehicule extends Method {

        final private static String METHOD_NAME = "evVehicule";

        public String getName() {
            return METHOD_NAME;
        }

        /**
         * Always answers true once the event is forwarded; only a type mismatch produces an error.
         */
        public Object execute(Vector params, String uri) throws RpcException {
            try {
                int  code = ((Integer) params.elementAt(0)).intValue();
                int  type = ((Integer) params.elementAt(1)).intValue();

                ParkingCenter.getInstance().evVehicule(code, type);
                return new Boolean(true);
            } catch (ClassCastException e) {
                throw new RpcException(105);
            } // try
        } // execute()

    } // class EvVehicule


}
