/*
 * Exposes parking data over XML-RPC and relays access-terminal calls to one remote endpoint.
 * addMethods registers six handlers on a dispatcher: two answer from the ParkingCenter, one
 * changes the relay URL, and three pass their parameters unchanged to the shared RpcClient under
 * their own method names. myUrl and client are shared by all handlers, so a forwarded call goes to
 * whichever URL setURL last set.
 */
package superviseur.net.server;

import java.util.Vector;

import net.alvolio.xmlrpc.Dispatcher;
import net.alvolio.xmlrpc.Method;
import net.alvolio.xmlrpc.RpcClient;
import net.alvolio.xmlrpc.RpcException;

import superviseur.ParkingCenter;

public class RpcAccesBridgeMethodes {

  ParkingCenter parkingCenter;
  String myUrl;
  /**
   * Single client reused for every forwarded call; its target changes through setURL.
   */
  RpcClient client;
    
  public RpcAccesBridgeMethodes( ParkingCenter parkingCenter ) {
    this.parkingCenter = parkingCenter;
    client = new RpcClient();
  }
    
  public void addMethods( Dispatcher dispatcher ) {
    dispatcher.addMethod(new SetTest());
    dispatcher.addMethod(new DoTrame());
    dispatcher.addMethod(new IsAccesOK());
    dispatcher.addMethod(new GetAllUrlAcces());
    dispatcher.addMethod(new SetUrlAcces());
    dispatcher.addMethod(new GetPlacesLibres());
  }
  
  /**
   * If the client rejects the URL, myUrl becomes null, which SetUrlAcces reports as false.
   */
  public void setURL(String theUrl) {
    myUrl = theUrl;
    
    try {
      client.setUrl(myUrl);
    }
    catch (Exception e) {
      myUrl = null;
      System.err.println("Exception in client: " + e);
      e.printStackTrace();
    }
  }


  public  class GetPlacesLibres extends Method {
    private static final String METHOD_NAME = "getPlacesLibres";

    public String getName() { return METHOD_NAME; }

    public Object execute(Vector params, String uri) throws RpcException {
      return new Integer(parkingCenter.getPlacesLibres());
    }
  }
  
  public  class SetUrlAcces extends Method {
    private static final String METHOD_NAME = "setUrlAcces";

    public String getName() { return METHOD_NAME; }

    public Object execute(Vector params, String uri) throws RpcException {
      try {
        // Expects the URL as the first parameter; a non-string value is reported as RpcException
        // 105.
        String url = (String)params.elementAt(0);
        setURL(url);

        return new Boolean(myUrl != null);
      } catch (ClassCastException e) { 
        throw(new RpcException(105));
      }
    }
  }
  
  public  class GetAllUrlAcces extends Method {
    private static final String METHOD_NAME = "getAllUrlAcces";

    public String getName() { return METHOD_NAME; }

    public Object execute(Vector params, String uri) throws RpcException {
      // Returns the collection from the bornes table as is, for the dispatcher to encode.
      return parkingCenter.gettBornes().getAllBornes();
    }
  }
  
  public class SetTest extends Method {
    private static final String METHOD_NAME = "setTest";

    public String getName() { return METHOD_NAME; }

    /**
     * Forwards unchanged; any RpcException from the remote call propagates to the caller.
     */
    public Object execute(Vector params, String uri) throws RpcException {
      return client.execute(METHOD_NAME, params);
    }
  }
  
  public class DoTrame extends Method {
    private static final String METHOD_NAME = "doTrame";

    public String getName() { return METHOD_NAME; }

    public Object execute(Vector params, String uri) throws RpcException {
      return client.execute(METHOD_NAME, params);
    }
  }
  
  public class IsAccesOK extends Method {
    /**
     * Registered and forwarded under the name "wd".
     */
    private static final String METHOD_NAME = "wd";

    public String getName() { return METHOD_NAME; }

    public Object execute(Vector params, String uri) throws RpcException {
      return client.execute(METHOD_NAME, params);
    }
  }
  
  
}
