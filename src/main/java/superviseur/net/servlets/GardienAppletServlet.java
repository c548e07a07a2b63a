/*
 * Serves a page that embeds the gardien supervision applet, at most once per client address. On
 * GET, buildGardienConfig takes the server port and URL from the shared Gardiens instance. It
 * returns no configuration when Gardiens reports an applet already registered at the client's
 * address on port plus one. Otherwise it returns the applet port and supervisor URL, which
 * writeGardienApplet writes as applet parameters. When no configuration is returned, an error page
 * says the applet already runs on this machine. POST only returns a fixed page.
 */
package superviseur.net.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import superviseur.ParkingCenter;
import superviseur.gardien.Gardiens;

/*
 * sert l'applet de supervision gardien (tableau de bord)
 */

public class GardienAppletServlet extends ProtectedResourceServlet {
	
	private static final String CONTENT_TYPE_HTML = "text/html";
	private ParkingCenter parkingCenter;
	private Gardiens gardiens;
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		parkingCenter = ParkingCenter.getInstance();
		gardiens = Gardiens.getInstance();
	}

	/**
	 * Returns a two-element Vector of applet port and supervisor URL, or null when Gardiens
	 * already knows an applet at this client's address.
	 */
	private Vector buildGardienConfig(HttpServletRequest request) {
		//Construit les données permettant la création de lapplet Gardien
		Vector gardienOK = null;
		int port = gardiens.getPortServer();
		String remoteAddr = request.getRemoteAddr();
		String server;
		if(remoteAddr.equals("127.0.0.1")) {
			server= "http://" + remoteAddr + ":" + port;
		}else {
			server = gardiens.getUrlServer();
		}
		String appServer= "http://" + remoteAddr + ":" + (port+1);
		// On ne cree la nouvelle applet que si elle n'est pas deja lancée		
		if(!gardiens.appletExiste(appServer)) {
			gardienOK = new Vector();
			// Element 0 is the applet port and element 1 the supervisor URL, the indices
			// writeGardienApplet reads.
			gardienOK.add(new Integer(port+1));
			gardienOK.add(server);
		}
		return gardienOK;
	}

	private void writeGardienApplet(PrintWriter out, Vector gardien) {
		out.println("<p align=\"center\"><br>");
		out.println("<applet");
		out.println("  codebase = \".\"");
		out.println("  code     = \"gardienapplet.ihm.GardienApplet.class\"");
		out.println("  name     = \"AppletTest\"");
		out.println("  archive =  \"/parksuperviseur/applets/GardienApplet.jar\"");
		out.println("  width    = \"340\"");
		out.println("  height   = \"100\"");
		out.println("  hspace   = \"0\"");
		out.println("  vspace   = \"0\"");
		out.println("  align    = \"top\">");
		out.println("    <param name = \"numeroport\" value = \"" + gardien.elementAt(0) + "\">");
		out.println("    <param name = \"urlsuperviseur\" value = \"" + gardien.elementAt(1) + "\">");
		out.println("</applet> </p>");
	}
	
	public void destroy() {}
	
	/**
	 * Gère la requete HTTP 
	 */
	protected void doAuthorizedGet(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
				
		response.setContentType(CONTENT_TYPE_HTML);
		// No-cache makes each visit call buildGardienConfig again, so the duplicate check sees the
		// current state of Gardiens.
		response.setHeader("Cache-Control", "no-cache");        
        response.setHeader("pragma", "no-cache");
		PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<head><title>Supervision Gardien</title></head>");
		out.println("<body>");
		out.println("<h2 align=\"center\">Supervision gardien</h2>");
		out.println("<h4 align=\"center\"> Tableau de bord</h4>");
		out.println("<p>&nbsp;</p>");
		out.println("<hr>");
		Vector gardienOK = buildGardienConfig(request);
		if(gardienOK!=null) {
			writeGardienApplet(out, gardienOK);
		}else {
			// Reached only when buildGardienConfig returned null, which here means an applet is
			// already registered for this address.
			out.println("<h2 align=\"center\"><font color=\"#FF0000\">Erreur !</font></h2>");
			out.println("<p>&nbsp;</p>");
			out.println("<p>Cr&eacute;ation de l'applet gardien impossible</p>");
			out.println("<p>Cet applet est d&eacute;ja ex&eacute;cut&eacute; sur ce poste</p>");
		}
		out.println("<hr>");		
		out.println("<A HREF=\"/parksuperviseur/administration/admin.html\">retour menu</A>");
		out.println("<p align=\"left\">&nbsp;</p>");
		out.println("</body></html>");
	}

	protected void doAuthorizedPost(HttpServletRequest req,  HttpServletResponse resp)
    		throws ServletException, IOException {
			
		// Nothing is read or changed on POST; it always answers with the same acknowledgement
		// page.
		resp.setContentType(CONTENT_TYPE_HTML);
		PrintWriter out = resp.getWriter();
		out.println("<html>");
		out.println("<head><title>Supervision gardien</title></head>");
		out.println("<body bgcolor=\"#ffffc0\">");
		out.println("<p>Le servlet a re\u00e7u un POST. Ceci est la r\u00e9ponse.</p>");
		out.println("</body></html>");
		}

	protected boolean isRequiredAdmin() {
		return false;
	}
	
}
