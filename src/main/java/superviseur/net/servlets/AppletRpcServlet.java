/*
 * Sets up an RPC servlet whose inherited dispatcher, once init has run, answers with the methods
 * an RpcAccesBridgeMethodes registers for the shared ParkingCenter instance.
 */
package superviseur.net.servlets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import net.alvolio.xmlrpc.RpcServlet;

import superviseur.ParkingCenter;
import superviseur.net.server.RpcAccesBridgeMethodes;

public class AppletRpcServlet extends RpcServlet
{
    private ParkingCenter parkingCenter;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        parkingCenter = ParkingCenter.getInstance();
        RpcAccesBridgeMethodes accesBridge = new RpcAccesBridgeMethodes(parkingCenter);
		accesBridge.addMethods(dispatcher);
    }        
}
