/*
 * Renders the users whose card codes the terminals accept as an HTML page with an add form and a
 * delete form, and applies those forms on POST. Both paths run only after
 * ProtectedResourceServlet's login check, and isRequiredAdmin returning false lets any logged-in
 * user in, not only administrators. The TUtilisateurs table is fetched from the ParkingCenter
 * singleton at each request. A POST ends by calling doGet, so the reply is always the refreshed
 * page.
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
import superviseur.database.TUtilisateurs;

/** Un servlet qui liste les utilisateurs (codes des cartes acceptes par les bornes),
 *  permet d'en ajouter et d'en supprimer
 */

public class UtilisateursServlet extends ProtectedResourceServlet {

	private static final String CONTENT_TYPE_HTML = "text/html";
	private ParkingCenter parkingCenter;
	private TUtilisateurs utilisateurs;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Only the singleton is kept from init; the user table is fetched again on every GET and
		// POST.
		parkingCenter = ParkingCenter.getInstance();
	}

	protected void doAuthorizedGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		response.setContentType(CONTENT_TYPE_HTML);
		PrintWriter out = response.getWriter();
		utilisateurs = parkingCenter.gettUtilisateurs();
		out.println("<html>");
		out.println("<head><title>UtilisateursServlet</title></head>");
		out.println("<body bgcolor=\"#CCFFCC\" text=\"#000000\">");
		// The table name is written into the heading as is, without escaping.
		out.println("<h1 align=\"center\">" + utilisateurs.getTableName() + "</h1>");
		Vector vUtilisateurs = utilisateurs.getAllUtilisateurs();
		writeUtilisateursTable(out, vUtilisateurs);
		out.println("<br>");
		out.println("<hr>");
		writeForms(out, vUtilisateurs);
		out.println("<hr>");
		out.println("<A HREF=\"/parksuperviseur/administration/admin.html\">retour menu</A>");
		out.println("</body>");
		out.println("</html>");
	}

	private void writeUtilisateursTable(PrintWriter out, Vector vUtilisateurs) {
		String[] colonnes = utilisateurs.getColonnes();
		out.println("<div align=\"center\">");
		out.println("<table width=\"50%\" border=\"1\">");
		for (int i = 0; i < colonnes.length; i++)
			out.print("<th>" + colonnes[i] + "</th>");
		out.println("</tr>");
		for (int i = 0; i < vUtilisateurs.size(); i++) {
			out.print("<tr>");
			// Each entry of the Vector is a String array holding one user's cells in column order.
			String[] ligne = (String[]) vUtilisateurs.get(i);
			for (int j = 0; j < ligne.length; j++)
				out.print("<td>" + PasswordsServlet.escapeHtml(ligne[j]) + "</td>");
			out.println("</tr>");
		}
		out.println("</table>");
		out.println("</div>");
	}

	private void writeForms(PrintWriter out, Vector vUtilisateurs) {
		out.println("<h3 align=\"center\">Ajouter un utilisateur</h3>");
		// Both forms post to the relative URL utilisateurs, and the value of the submit button,
		// sent as modif, tells doAuthorizedPost which action to run.
		out.println("<form action=utilisateurs method=POST>");
		out.println("<p align=\"center\"><font face=\"Courier New, Courier, mono\">nom</font>");
		out.println("<input type=text name=Nom value=\"\"></p>");
		out.println("<p align=\"center\"><font face=\"Courier New, Courier, mono\">code (4 caract&egrave;res)</font>");
		out.println("<input type=text name=Code value=\"\"></p>");
		out.println("<p align=\"center\">");
		out.println("<input type=submit name=modif value=Ajouter></p>");
		out.println("</form>");

		out.println("<hr>");
		out.println("<h3 align=\"center\">Supprimer un utilisateur</h3>");
		out.println("<form action=utilisateurs method=post>");
		out.println("<div align=\"center\">");
		out.println("<p><select name=Nom>");
		for (int i = 0; i < vUtilisateurs.size(); i++)
			out.print("<option>" + PasswordsServlet.escapeHtml(((String[]) vUtilisateurs.get(i))[0]) + "</option>");
		out.println("</select></p>");
		out.println("<input type=submit name=modif value=\"Supprimer\">");
		out.println("</div></form>");
	}

	protected void doAuthorizedPost(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		// Any other modif value, null included, changes nothing and only redisplays the page.
		String modif = request.getParameter("modif");
		utilisateurs = parkingCenter.gettUtilisateurs();
		if ("Ajouter".equals(modif)) {
			// Nom and Code are passed on as received, null when a field is missing from the
			// request.
			utilisateurs.addUtilisateur(request.getParameter("Nom"), request.getParameter("Code"));
		} else if ("Supprimer".equals(modif)) {
			utilisateurs.deleteUtilisateur(request.getParameter("Nom"));
		}
		// doGet repeats the authorization check before rendering the updated list.
		doGet(request, response);
	}

	protected boolean isRequiredAdmin() {
		return false;
	}
}
