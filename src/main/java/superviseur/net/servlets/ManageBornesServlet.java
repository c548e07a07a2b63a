/*
 * Administration page for the bornes table. A GET renders three forms (add, initialise, delete)
 * followed by an HTML table of every record returned by TBornes.getAllBornes. A POST reads the
 * "modif" button value, validates the submitted fields and calls addBorne, initialiseBorne or
 * suppBorne on the ParkingCenter, refusing numbers 20 to 32 through isReservedNumber. A failed
 * action gets a standalone page from printInitError, and a successful one is handed to doGet. The
 * tBornes field is filled at the start of each GET and read afterwards by the print helpers, so
 * they depend on that step having run first.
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
import superviseur.bornes.Bornes;
import superviseur.database.TBornes;

public class ManageBornesServlet extends ProtectedResourceServlet {
  private static final String CONTENT_TYPE = "text/html";
  /**
   * Obtained once in init and used only by the POST branches to change bornes.
   */
  private ParkingCenter parkingCenter;
  /**
   * Reassigned from Bornes.getInstance() on every GET, before any print helper reads it; the POST
   * path never assigns it.
   */
  private TBornes tBornes;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    parkingCenter = ParkingCenter.getInstance();
  }

  public void destroy() {
  }

  /**
   * Header cells come from getColonnes, then each record is a Vector of fields rendered as one
   * row.
   */
  private void printBornesTable(PrintWriter out) {
    String[] colonnes = tBornes.getColonnes();
    out.println("<div align=\"center\">");
    out.println("<table width=\"75%\" border=\"1\">");
    int nbreColonnes = colonnes.length;
    for (int i = 0; i < nbreColonnes; i++)
      out.print("<th>" + colonnes[i] + "</th>");
    out.println("</tr>");


    Vector vBornes = tBornes.getAllBornes();
    int nbreEnr = vBornes.size();
    for (int i = 0; i < nbreEnr; i++) {
      out.print("<tr>");

      Vector vRow = (Vector) vBornes.elementAt(i);
      int nbreChamps = vRow.size();
      for (int j = 0; j < nbreChamps; j++) {
        Object oColonne = vRow.elementAt(j);
        String strCol = "";
        // String fields print as they are, Integer fields through toString, and any other type as
        // an empty cell; every value goes through PasswordsServlet.escapeHtml.
        if (oColonne instanceof String) {
          strCol = (String) oColonne;
        } else if (oColonne instanceof Integer) {
          strCol = ((Integer) oColonne).toString();
        }
        out.print("<td>" + PasswordsServlet.escapeHtml(strCol) + "</td>");
      }
      out.println("</tr>");
    }
    out.println("</table>");
    out.println("</div>");

  }

  /**
   * The initialise and delete drop-downs are both built from the single getAllBornes result
   * fetched here, so they list the same bornes.
   */
  private void printBorneForms(PrintWriter out) {
    out.println("<h3 align=\"center\">Ajouter une borne</h3>");
    // The field names Nom, Num and Url and the button value "Ajouter" are the exact strings
    // doAuthorizedPost reads and compares.
    out.println("<form action=bornes method=POST>");
    out.println("<p align=\"center\"><font face=\"Courier New, Courier, mono\">nom</font>");
    out.println("<input type=text name=Nom value=\"\"></p>");
    out.println("<p align=\"center\"><font face=\"Courier New, Courier, mono\">num</font>");
    out.println("<input type=text name=Num value=\"\"></p>");
    out.println("<p align=\"center\"> <font face=\"Courier New, Courier, mono\">url</font>");
    out.println("<input type=text name=Url value=\"\"></p>");
    out.println("<p align=\"center\">");
    out.println("<input type=submit name=modif value=Ajouter></p>");
    out.println("</form>");
    out.println("<hr>");
    Vector vBornes = tBornes.getAllBornes();
    out.println("<h3 align=\"center\">Initialiser une borne</h3>");
    out.println("<form action=bornes method=post>");
    out.println("<div align=\"center\">");
    printBorneSelect(out, vBornes, "NumInit");
    out.println("<input type=submit name=modif value=\"Initialiser\">");
    out.println("</div></form>");
    out.println("<hr>");

    out.println("<h3 align=\"center\">Supprimer une borne</h3>");
    out.println("<form action=bornes method=post>");
    out.println("<div align=\"center\">");
    printBorneSelect(out, vBornes, "NumSup");
    out.println("<input type=submit name=modif value=\"Supprimer\">");
    out.println("</div></form>");
  }

  /**
   * Option text is field index 1 of each record; with no value attribute the browser submits that
   * text under the given name (NumInit or NumSup), and doAuthorizedPost parses it as the borne
   * number.
   */
  private void printBorneSelect(PrintWriter out, Vector vBornes, String name) {
    out.println("<p><select name=" + name + ">");
    int nbreBornes = vBornes.size();
    for (int i = 0; i < nbreBornes; i++) {
      Object oColonne = ((Vector) vBornes.elementAt(i)).elementAt(1);
      String strCol = "";
      if (oColonne instanceof String) {
        strCol = (String) oColonne;
      } else if (oColonne instanceof Integer) {
        strCol = ((Integer) oColonne).toString();
      }
      out.print("<option>" + PasswordsServlet.escapeHtml(strCol) + "</option>");
    }
    out.println("</select></p>");
  }

  /**
   * Writes a complete page of its own with a link back to /servlet/bornes; erreur is printed as
   * raw HTML, so callers pass entities such as &eacute; directly.
   */
  private void printInitError(HttpServletResponse response, String erreur)
  throws IOException {

    response.setContentType(CONTENT_TYPE);
    PrintWriter out = response.getWriter();

    out.println("<html>");
    out.println("<head><title>ManageBornesServlet</title></head>");
    out
    .println("<body bgcolor=\"#FFFFFF\" text=\"#000000\" link=\"#009900\" vlink=\"#333333\" alink=\"#999999\">");
    out.println("<div align=\"center\">");
    out.println("<h3>&nbsp;</h3>");
    out.println("<h3>Initialisation d'une borne</h3>");
    out.println("<h3>&nbsp;</h3>");
    out.println("<h3 align=\"center\"><font color=\"#FF0000\">" + erreur
        + "</font></h3>");
    out.println("<p align=\"center\">&nbsp;</p>");
    out.println("<p align=\"left\"><A HREF=\"/servlet/bornes\">retour</A></p>");
    out.println("<p align=\"left\">&nbsp;</p>");
    out.println("</div>");
    out.println("</body></html>");

  }

  /**
   * Inclusive range: 20 and 32 count as reserved, 19 and 33 do not.
   */
  private boolean isReservedNumber(int num) {
    return (num >= 20 & num <= 32);
  }

  protected void doAuthorizedGet(HttpServletRequest request,
      HttpServletResponse response)
  throws IOException, ServletException {
    response.setContentType(CONTENT_TYPE);
    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("pragma", "no-cache");


    PrintWriter out = response.getWriter();
    // Must run before printBorneForms and printBornesTable, both of which read tBornes.
    tBornes = Bornes.getInstance().gettBornes();
    out.println("<html>");

    out.println("<head><title>ManageBornesServlet</title></head>");
    out.println("<body bgcolor=\"#CCFFCC\" text=\"#000000\">");
    out.println("<h1 align=\"center\">" + tBornes.getTableName() + "</h1>");
    printBorneForms(out);
    out.println("<br>");
    out.println("<hr>");
    printBornesTable(out);
    out.println("<hr>");
    out.println("<A HREF=\"/parksuperviseur/administration/admin.html\">retour menu</A>");
    out.println("</body>");
    out.println("</html>");
  }

  protected void doAuthorizedPost(HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {
    String modif = request.getParameter("modif");
    if (modif.equals("Ajouter")) {
      String nom;
      boolean nomOk = true;
      // The name must be present and 1 to 20 characters long; an empty string or a 21-character
      // name leaves nomOk false.
      nom = request.getParameter("Nom");
      if (nom == null)
        nomOk = false;
      else {
        nomOk = !(nom.length() == 0 | nom.length() > 20);
      }
      // num keeps -1 when Num is missing or not numeric, and in that case numOk is already false.
      int num = -1;
      boolean numOk = true;
      try {
        num = Integer.valueOf(request.getParameter("Num")).intValue();
      } catch (NumberFormatException e) {
        numOk = false;
      }
      // Precedence groups this as (numOk & num < 0) | isReservedNumber(num): a negative number or
      // one from 20 to 32 is rejected, so 25 fails while 19 passes.
      if (numOk & num < 0 | isReservedNumber(num))
        numOk = false;

      String url;
      boolean urlOk = true;
      // The URL must be present and 1 to 50 characters long.
      url = request.getParameter("Url");
      if (url == null)
        urlOk = false;
      else
      if (urlOk)
        urlOk = !(url.length() == 0 | url.length() > 50);
      boolean erreur = false;
      // addBorne runs only when all three fields pass, and a false result from it is reported the
      // same way as a validation failure.
      if (nomOk & numOk & urlOk) {
        if (parkingCenter.addBorne(nom, num, url) == false)
          erreur = true;
      } else {
        erreur = true;
      }
      if (erreur)
        printInitError(response, "L'ajout d'une borne a &eacute;chou&eacute;");
      else {
        doGet(request, response);
      }
    } else if (modif.equals("Supprimer")) {
      // NumSup holds the option text chosen in the delete form; reserved numbers are refused
      // without calling suppBorne.
      int num = Integer.parseInt(request.getParameter("NumSup"));
      boolean erreur = false;
      if (!isReservedNumber(num))
        erreur = !parkingCenter.suppBorne(num);
      else
        erreur = true;
      if (erreur){
        printInitError(response, "La suppression de la borne " + num + "a &eacute;chou&eacute;");
      }
      else {
        doGet(request, response);
      }
    } else if (modif.equals("Initialiser")) {
      // Same pattern as the deletion branch, using NumInit and initialiseBorne.
      int num = Integer.parseInt(request.getParameter("NumInit"));
      boolean erreur = false;
      if (!isReservedNumber(num))
        erreur = !parkingCenter.initialiseBorne(num);
      else
        erreur = true;
      if (erreur)
        printInitError(response,
            "L'initialisation de la borne numero \"" + num
            + "\" a &eacute;chou&eacute;");
      else {
        doGet(request, response);
      }
    }
  }
  
  /**
   * Returns false to ProtectedResourceServlet, whereas PasswordsServlet returns true from the same
   * hook.
   */
  protected boolean isRequiredAdmin(){
    return false;
  }
}
