/*
 * Administrator account page that answers true from isRequiredAdmin, unlike the other
 * ProtectedResourceServlet subclasses here. A GET lists every record from TPassword.getAllAdmin in
 * a table and renders forms to replace the super-administrator, add or update an administrator,
 * and delete one. A POST applies the action named by the "modif" button and then renders the page
 * again through doAuthorizedGet. The class also supplies escapeHtml, which ManageBornesServlet
 * uses for its cells and options.
 */
package superviseur.net.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import superviseur.database.TPassword;

public class PasswordsServlet extends ProtectedResourceServlet {

    private static final String CONTENT_TYPE = "text/html";
    private TPassword tPassword;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // TPassword is obtained once, from the PATH_PASSWORDS init parameter, when the servlet
        // starts and is kept for all requests.
        tPassword = TPassword.getInstance(getInitParameter("PATH_PASSWORDS"));
        
    }
    public void destroy() {
    }

    protected void doAuthorizedGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

        response.setContentType(CONTENT_TYPE);
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("pragma", "no-cache");


        PrintWriter out = response.getWriter();

        out.println("<html>");
        out.println("<head><title>PasswordsServlet</title></head>");

        out.println("<body bgcolor=\"#CCFFCC\" text=\"#000000\">");
        out.println("<h1 align=\"center\">Nom et mot-de-passe des administrateurs</h1>");
        printAdminTable(out);
        out.println("<br>");
        out.println("<hr>");
        printPasswordForms(out);
        out.println("<hr>");
        out.println("<A HREF=\"/parksuperviseur/administration/admin.html\">retour menu</A>");
        out.println("</body>");
        out.println("</html>");
    }

    private void printAdminTable(PrintWriter out) {

        String[] colonnes = tPassword.getColonnes();

        out.println("<div align=\"center\">");
        out.println("<table width=\"50%\" border=\"1\">");
        int nbreCol = colonnes.length;
        for (int i = 0; i < nbreCol; i++)
            out.print("<th>" + colonnes[i] + "</th>");

        out.println("</tr>");
        Vector vAdmin = tPassword.getAllAdmin();

        int nbreEnrs = vAdmin.size();
        for (int i = 0; i < nbreEnrs; i++) {
            out.print("<tr>");
            Vector vRow = (Vector) vAdmin.elementAt(i);
            int nbreChamps = vRow.size();
            for (int j = 0; j < nbreChamps; j++) {
                Object oColonne = vRow.elementAt(j);

                String strCol = "";
                if (oColonne instanceof String) {
                    strCol = (String) oColonne;
                } else if (oColonne instanceof Integer) {
                    // Integer fields are shown as a flag: 0 gives "non" and any other value, such
                    // as 1, gives "oui"; fields of other types give an empty cell.
                    strCol = (((Integer) oColonne).intValue() == 0) ? "non" : "oui";
                }
                out.print("<td>" + escapeHtml(strCol) + "</td>");
            }
            out.println("</tr>");
        }
        out.println("</table>");
        out.println("</div>");

    }
    /**
     * Replaces the five characters < > & " ' with entities and copies everything else, so a<b&"c"
     * becomes a&lt;b&amp;&quot;c&quot;. s must not be null, since s.length() is called first. It
     * is package-private and static so other servlets in this package can call it.
     */
    static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void printPasswordForms(PrintWriter out) {
        out.println("<h3 align=\"center\">Modification du super-administrateur</h3>");
        out.println("<form action=passwords method=POST>");
        out.println("<p align=\"center\"><font face=\"Courier New, Courier, mono\">nom</font>");
        out.println("<input type=text name=LoginR value=\"\"></p>");
        out.println("<p align=\"center\"><font face=\"Courier New, Courier, mono\">mot de passe</font>");
        out.println("<input type=text name=PasswordR value=\"\"></p>");
        out.println("<p align=\"center\">");
        out.println("<input type=submit name=modif value=Modifier></p>");
        out.println("</form>");

        out.println("<hr>");
        out.println("<h3 align=\"center\">Ajouter un administrateur</h3>");
        out.println("<form action=passwords method=POST>");
        out.println("<p align=\"center\"><font face=\"Courier New, Courier, mono\">nom</font>");
        out.println("<input type=text name=LoginA value=\"\"></p>");
        out.println("<p align=\"center\"><font face=\"Courier New, Courier, mono\">mot de passe</font>");
        out.println("<input type=text name=PasswordA value=\"\"></p>");
        out.println("<p align=\"center\">");
        out.println("<input type=submit name=modif value=Ajouter></p>");
        out.println("</form>");

        out.println("<hr>");
        out.println("<h3 align=\"center\">Suppression administrateur</h3>");
        out.println("<form action=passwords method=post>");
        out.println("<div align=\"center\">");
        out.println("<p><select name=Login>");

        Vector vAdmin = tPassword.getAllAdmin();
        int nbreEnrs = vAdmin.size();
        for (int i = 0; i < nbreEnrs; i++) {
            // Options use field index 0 of each record, and the browser submits that text as the
            // Login parameter.
            Object oColonne = ((Vector) vAdmin.elementAt(i)).elementAt(0);
            String strCol = "";
            if (oColonne instanceof String) {
                strCol = (String) oColonne;
            } else if (oColonne instanceof Integer) {
                strCol = ((Integer) oColonne).toString();
            }
            out.print("<option>" + escapeHtml(strCol) + "</option>");
        }
        out.println("</select></p>");
        out.println("<input type=submit name=modif value=\"Supprimer\">");
        out.println("</div></form>");

    }


    @Override
    protected void doAuthorizedPost(HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException {

        String modif = request.getParameter("modif");
        if (modif.equals("Modifier")) {
            String login = request.getParameter("LoginR");
            String password = request.getParameter("PasswordR");

            // A login found with flag true only gets its password changed; otherwise deleteAdmin
            // is called first and the login is then added with flag true.
            if (tPassword.isLoginExiste(login, true)) {

                System.out.println("existe");
                tPassword.changePassword(login, password);
            } else {
                System.out.println("n'existe pas");
                tPassword.deleteAdmin();
                tPassword.addPassword(login, password, true);
            }

        } else if (modif.equals("Ajouter")) {
            String login = request.getParameter("LoginA");
            String password = request.getParameter("PasswordA");
            // Ajouter checks with flag false: it changes the password of a login already found and
            // adds the login with flag false otherwise.
            if (tPassword.isLoginExiste(login, false)) {
                tPassword.changePassword(login, password);
            } else {
                tPassword.addPassword(login, password, false);
            }
        } else if (modif.equals("Supprimer")) {

            String login = request.getParameter("Login");
            // A login for which isAdmin returns true is never deleted through this form.
            if (!tPassword.isAdmin(login)) {
                tPassword.delete(login);
            }
        }

        // The page is re-rendered only for these three values, and any other modif value leaves
        // the response without a body. The non-short-circuit | evaluates all three equals calls,
        // with the same result as ||.
        if (modif.equals("Modifier") | modif.equals("Ajouter")
            | modif.equals("Supprimer")) {
            doAuthorizedGet(request, response);
        }

    }
    /**
     * Returns true, where ManageBornesServlet and ParamsParkingServlet return false from the same
     * hook.
     */
    protected boolean isRequiredAdmin(){
        return true;
    }
}
