/*
 * Shows the events table from the shared ParkingCenter as an HTML page and lets the user clear it.
 * Each GET fetches the TEvenements object into a field that writeEvenementsTable and the title
 * line then read, so that assignment must come first. A POST carrying the Supprimer button value
 * deletes every event, then calls doGet to send back the page.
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
import superviseur.database.TEvenements;

/** Un servlet qui liste les evenements du parking
 *  et permet de supprimer la liste
 */

public class EvenementsServlet extends ProtectedResourceServlet {
	
	private static final String CONTENT_TYPE_HTML = "text/html";
	private ParkingCenter parkingCenter;
	/**
	 * Shared by all requests and reassigned from parkingCenter at the start of each GET and
	 * delete.
	 */
	private TEvenements evenements;
		
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		parkingCenter = ParkingCenter.getInstance();
	}
	
	public void destroy() {}
		
	protected void doAuthorizedGet(HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException {
			
		response.setContentType(CONTENT_TYPE_HTML);
		PrintWriter out = response.getWriter();
		evenements = parkingCenter.gettEvenements();
		out.println("<html>");
		out.println("<head><title>EvenementsServlet</title></head>");
		out.println("<body bgcolor=\"#CCCCFF\" text=\"#000000\">");
		out.println("<h1 align=\"center\">" + evenements.getTableName() + "</h1>");
		writeEvenementsTable(out);
		out.println("<br>");
		out.println("<hr>");
		writeDeleteForm(out);
		out.println("<hr>");
		out.println("<A HREF=\"/parksuperviseur/administration/admin.html\">retour menu</A>");
		out.println("</body>");
		out.println("</html>");
	}
	
	private void writeEvenementsTable(PrintWriter out) {
		String[] colonnes = evenements.getColonnes();
		out.println("<div align=\"center\">");
		out.println("<table width=\"75%\" border=\"1\">");
		//colonnes
		for(int i=0; i<colonnes.length; i++) {
			out.print("<th>" + colonnes[i] + "</th>");
		}
		out.println("</tr>");
		// Each element is a String[] whose positions follow getColonnes; an entry with fewer
		// values than there are columns would throw ArrayIndexOutOfBoundsException.
		Vector evt = evenements.getAllEvenements();
		for(int i=0; i<evt.size(); i++) {
			out.print("<tr>");
			for(int j=0; j<colonnes.length; j++) {
				out.print("<td>" + ((String[]) evt.get(i))[j] + "</td>");
			}
			out.println("</tr>");
		}
		out.println("</table>");
		out.println("</div>");
	}
	
	private void writeDeleteForm(PrintWriter out) {
		out.println("<h3 align=\"center\">Supprimer la liste</h3>");
		out.println("<form action=evenements method=post>");
		out.println("<div align=\"center\">");
		out.println("<input type=submit name=modif value=\"Supprimer\">");
		out.println("</div></form>");
	}
	
	protected void doAuthorizedPost(HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException {
		
		String val = request.getParameter("modif");
		// Only the exact button value "Supprimer" triggers deleteAll; any other value just shows
		// the page again.
		if(val.equals("Supprimer")) {
			evenements = parkingCenter.gettEvenements();
			evenements.deleteAll();
		}
		// Runs after the deletion, so the table written back is the one left after deleteAll.
		doGet( request, response);
	}

	protected boolean isRequiredAdmin() {
		return false;
	}

	
}
