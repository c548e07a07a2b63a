/*
 * Page for the car park's capacity and current vehicle count. A GET reads both values from the
 * TParams held by ParkingCenter and shows them in one form. A POST parses the two submitted
 * numbers, applies them when the count does not exceed the capacity, and then passes the request
 * to doGet. Invalid numbers and a count above the capacity are dropped without any message, so the
 * page simply shows the stored values again.
 */
package superviseur.net.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import superviseur.ParkingCenter;
import superviseur.database.TParams;

public class ParamsParkingServlet extends ProtectedResourceServlet {

    private static final String CONTENT_TYPE = "text/html";
    private ParkingCenter parkingCenter = null;
    /**
     * Re-read from parkingCenter.gettParams() at the start of both GET and POST.
     */
    private TParams  tParams;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        parkingCenter = ParkingCenter.getInstance();
    }

    public void destroy() {
    }

    protected void doAuthorizedGet(HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException {
        response.setContentType(CONTENT_TYPE);
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("pragma", "no-cache");


        PrintWriter out = response.getWriter();
        tParams = parkingCenter.gettParams();
        out.println("<html>");
        out.println("<head><title>ParamsParkingServlet</title></head>");

        out.println("<body bgcolor=\"#CCFFCC\" text=\"#000000\">");
        out.println("<h1 align=\"center\">Paramètres du parking</h1>");
        out.println("<br>");
        out.println("<hr>");
        printParamsForms(out);
        out.println("<hr>");
        out.println("<A HREF=\"/parksuperviseur/administration/admin.html\">retour menu</A>");
        out.println("</body>");
        out.println("</html>");
    }

    /**
     * Both inputs sit inside one form with a single Modifier button, so every submit sends the
     * capacity and the count together.
     */
    private void printParamsForms(PrintWriter out) {
        out.println("<h3 align=\"center\">Modification de la capacité du parking</h3>");
        out.println("<form action=params method=POST>");
        out.println("<p align=\"center\"><font face=\"Courier New, Courier, mono\"></font>");
        out.println("<input type=text name=NbreVehiculesMax value="
            + tParams.getNombreVehiculesMax() + "></p>");
        out.println("<hr>");

        out.println("<h3 align=\"center\">Modification du nombre de véhicules présents dans le parking</h3>");
        out.println("<p align=\"center\"><font face=\"Courier New, Courier, mono\"></font>");
        out.println("<input type=text name=NbreVehicules value="
            + tParams.getNombreVehicules() + "></p>");
        out.println("<p align=\"center\">");
        out.println("<input type=submit name=modif value=Modifier></p>");
        out.println("</form>");
    }

    protected void doAuthorizedPost(HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException {
        tParams = parkingCenter.gettParams();

        String modif = request.getParameter("modif");
        if (modif.equals("Modifier")) {
            try {
                int nbreOld = tParams.getNombreVehiculesMax();
                // parseInt throws NumberFormatException on a missing or non-numeric field; the
                // empty catch swallows it before anything is written.
                int nbreNew = Integer.parseInt(request.getParameter("NbreVehiculesMax"));
                int nbrePresOld = tParams.getNombreVehicules();
                int nbrePresNew = Integer.parseInt(request.getParameter("NbreVehicules"));

                // Example: a capacity of 50 with 60 vehicles present is ignored, while a capacity
                // of 50 with 50 present is accepted.
                if (nbrePresNew <= nbreNew) {

                    // The TParams setters run only when either value differs, but setParams below
                    // runs on every accepted submit, taking the present count first and the
                    // capacity second.
                    if (nbreNew != nbreOld | nbrePresNew != nbrePresOld) {
                        tParams.setNombreVehiculesMax(nbreNew);
                        tParams.setNombreVehicules(nbrePresNew);
                    }


                    parkingCenter.setParams(nbrePresNew, nbreNew);

                }
            } catch (NumberFormatException exc) {
            }
        }
        // Reached for every modif value, including unknown ones and rejected input.
        doGet(request, response);
    }

    protected boolean isRequiredAdmin(){
        return false;
    }
}
