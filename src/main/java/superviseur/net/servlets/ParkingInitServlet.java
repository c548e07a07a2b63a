/*
 * Start-up servlet that reads file-path parameters and three port numbers from its servlet
 * configuration and passes them all to ParkingCenter.init. It then answers any GET or POST with a
 * plain page listing the resolved settings. Unlike the other servlets in this package, it extends
 * HttpServlet directly rather than ProtectedResourceServlet.
 */
package superviseur.net.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import superviseur.ParkingCenter;


public class ParkingInitServlet extends HttpServlet{
  private ParkingCenter parkingCenter;
  private String paramsBornes;
  private String paramsEvenements;
  private String paramsPark;
  private String paramsUtilisateurs;
  /**
   * Default ports, kept when the matching PORT_SERVER_* parameter is absent or not a valid
   * integer.
   */
  private int portServerBornes = 6080;
  private int portServerGardiens = 7080;
  private int portServerAfficheurs = 4060;
  
  public void destroy() {
  }

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    parkingCenter = ParkingCenter.getInstance();
    // A missing path parameter is only reported on standard output; the field stays null and is
    // passed on to ParkingCenter.init as null.
    paramsBornes = getInitParameter("PARAMS_BORNES");
    if (paramsBornes == null) {
      System.out.println("Pas de propriété PATH_BORNES");
    }
    String serverPort = getInitParameter("PORT_SERVER_BORNES");
    if (serverPort != null) {
      try {
        // For example, PORT_SERVER_BORNES set to a non-numeric value leaves portServerBornes at
        // 6080.
        portServerBornes = Integer.parseInt(serverPort);
      } catch (NumberFormatException e) {
      }
    }
    serverPort = getInitParameter("PORT_SERVER_GARDIENS");
    if (serverPort != null) {
      try {
        portServerGardiens = Integer.parseInt(serverPort);
      } catch (NumberFormatException e) {
      }
    }
    serverPort = getInitParameter("PORT_SERVER_AFFICHEURS");
    if (serverPort != null) {
      try {
        portServerAfficheurs = Integer.parseInt(serverPort);
      } catch (NumberFormatException e) {
      }
    }  
    paramsEvenements = getInitParameter("PARAMS_EVENEMENTS");
    if (paramsEvenements == null) {
      System.out.println("Pas de propriété PARAMS_EVENEMENTS");
    }
    // config.getInitParameter returns the same value as getInitParameter here, because super.init
    // has stored this config.
    paramsPark = config.getInitParameter("PARAMS_PARK");
    if (paramsPark == null) {
      System.out.println("Pas de propriété PARAMS_PARK");
    }  
    paramsUtilisateurs = getInitParameter("PARAMS_UTILISATEURS");
    if (paramsUtilisateurs == null) {
      System.out.println("Pas de propriété PARAMS_UTILISATEURS");
    }    
    // Runs last, once every parameter is resolved; the argument order is bornes, evenements,
    // utilisateurs, park, then the bornes, gardiens and afficheurs ports.
    parkingCenter.init(paramsBornes, paramsEvenements, 
        	paramsUtilisateurs, paramsPark,
            portServerBornes, portServerGardiens, portServerAfficheurs);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {
    // A POST produces exactly the same page as a GET.
    doGet(request, response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {

    response.setContentType("text/html");
    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("pragma", "no-cache");

    PrintWriter out = response.getWriter();

    out.println("<html>");

    out.println("<head><title>ParkingInitServlet</title></head>");


    out.println("<body>");
    out.println("<h1>Paramètres du Superviseur</h1>");

    out.println("<pre>");
    out.println(" ");
    out.println("</pre>");
    // HttpUtils.getRequestURL rebuilds the scheme, host, port and path of the request, without the
    // query string.
    out.println("Requested URL = " + HttpUtils.getRequestURL(request).toString());
    out.println("<br>");
    out.println("<h2>Paramètres du servlet</h2>");
    out.println("<pre>");
    out.println("  PARAMS_BORNES = " + paramsBornes);
    out.println("<br>");
    out.println("  PORT_SERVER_BORNES = " + portServerBornes);
    out.println("<br>");
    out.println("  PARAMS_EVENEMENTS = " + paramsEvenements);
    out.println("<br>");
    out.println("  PARAMS_PARK = " + paramsPark);
    out.println("<br>");
    out.println("  PARAMS_UTILISATEURS = " + paramsUtilisateurs);
    out.println("</pre>");
    out.println("</body></html>");
  }
}
