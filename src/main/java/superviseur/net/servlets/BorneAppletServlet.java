/*
 * Builds an HTML page that embeds one borne simulation applet with its own access number and port.
 * doGet calls buildAppletConfig. That method reads every borne registered in the shared Bornes
 * instance and keeps those numbered 20 to 32 through filterValidBornes. Against that list, it
 * searches for a free access number starting at 20 and a free port starting at 6081 for the
 * requesting host. writeAppletTag then turns the resulting four-element Vector into applet
 * parameters. If no slot is found, an error line is shown instead. POST only returns a fixed
 * acknowledgement page.
 */
package superviseur.net.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import superviseur.bornes.Bornes;

/**
 * class BorneAppletServlet
 * construit à la volée les bornes via un servlet génerant le tag applet
 * pour chaque borne
 */

public class BorneAppletServlet extends HttpServlet
{

    private static final String CONTENT_TYPE_HTML = "text/html";

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void destroy() {}

    /**
     * Each input entry is a Vector of name String, number Integer and url String. The result keeps
     * only entries numbered 20 to 32 inclusive, rebuilt as name, Integer and java.net.URL. A
     * number of 25 is kept; 19 or 33 is dropped.
     */
    private Vector filterValidBornes(Vector bornes)
    {
        Vector validBornes = new Vector();
        int nbBornes = bornes.size();
        for(int i=0; i<nbBornes; i++)
        {
            Vector c = (Vector) bornes.elementAt(i);
            String nomBorne = (String)    c.elementAt(0);
            int num = ((Integer) c.elementAt(1)).intValue();
            String url = (String)  c.elementAt(2);
            boolean isValid = (num >= 20) & (num <= 32);
            if (isValid)
            {
                Vector validBorne = new Vector();
                URL u = null;
                try {
                    u = new URL(url);
                } catch (Exception e) {}
                validBorne.add(nomBorne);
                validBorne.add(new Integer(num));
                validBorne.add(u);
                validBornes.add(validBorne);

            }
        }
        return validBornes;
    }

    /**
     * Linear scan on element 1 of each entry. An empty list gives true, and the scan stops at the
     * first equal number.
     */
    private boolean isNumeroFree(Vector bornes, int num)
    {
        boolean isNumFree = true;
        int nbBornes = bornes.size();
        for(int i=0; i<nbBornes; i++)
        {
            Vector c = (Vector) bornes.elementAt(i);
            int numb = ((Integer) c.elementAt(1)).intValue();
            if (numb == num) {
                isNumFree = false;
                break;
            }
        }
        return isNumFree;
    }

    /**
     * Checks whether any kept borne already uses this host and port. URL.getPort returns -1 when
     * the url has no explicit port, so such an entry never matches a port from 6081 up.
     */
    private boolean isUrlFree(Vector bornes, String remoteAddr, int port)
    {
        boolean isUrlFree = true;
        int nbBornes = bornes.size();
        for(int i=0; i<nbBornes; i++)
        {
            Vector c = (Vector) bornes.elementAt(i);
            URL url = (URL) c.elementAt(2);
            if (url == null)
                continue;
            int portb = url.getPort();
            if (url.getHost().equals(remoteAddr) && portb==port)
            {
                isUrlFree = false;
                break;
            }
        }
        return isUrlFree;
    }

    /**
     * cherche un numero d'accès et un port libres pour une nouvelle borne applet.
     * retourne le port, le numero d'accès, le nom et l'url du superviseur,
     * ou null si aucune borne ne peut être créée
     */
    private Vector buildAppletConfig(HttpServletRequest request)
    {
        int numAccesInit = 20;
        int numPortInit = 6081;
        Vector unBorne = null;
        Bornes bornes = Bornes.getInstance();
        String remoteAddr = request.getRemoteAddr();
        String server;
        // A request from the loopback address gets the local server on Bornes' port; any other
        // client gets the URL configured in Bornes.
        if (remoteAddr.equals("127.0.0.1")) {
            server = "http://" + remoteAddr + ":" + bornes.getPortServer();
        }else {
            server = bornes.getUrlServer();
        }
        int num = numAccesInit;
        int port = numPortInit;
        boolean isNumFree = false;
        boolean isPortFree = false;
        Vector validBornes = filterValidBornes(bornes.gettBornes().getAllBornes());
        // Ten or more kept bornes leave both flags false, so no applet is offered.
        if (validBornes.size()<10)
        {
          // Tries access numbers 20 to 29 in order. If all ten are taken, num ends at 30 with
          // isNumFree false.
          for (int i = 0; i < 10; i++)
          {
            isNumFree = isNumeroFree(validBornes, num);
            if (isNumFree)
                break;
            else
                num++;

          }

          // Ports 6081 to 6090 are tried only for the requesting address, so two different hosts
          // can both get 6081.
          if (isNumFree)
            for (int i = 0; i < 10; i++)
            {
                isPortFree = isUrlFree(validBornes, remoteAddr, port);
                if (isPortFree)
                    break;
                else
                    port++;
            }

        }
        // Both searches must succeed. When the number search failed, isPortFree was never set and
        // stays false.
        isNumFree &= isPortFree;
        if (isNumFree)
        {
            String nom = "Applet-" + num;
            // The order is port, number, name, server, matching the elementAt indices in
            // writeAppletTag. For example, with bornes 20 and 21 registered and nothing on this
            // host at 6081, the result is 6081, 22, "Applet-22", server.
            unBorne = new Vector();
            unBorne.add(new Integer(port));
            unBorne.add(new Integer(num));
            unBorne.add(nom);
            unBorne.add(server);
        } 
        return unBorne;
    }

    private void writeAppletTag(PrintWriter out, Vector newBorne)
    {
        out.println("<p align=\"center\"><br>");
        out.println("<applet");
        out.println("  codebase = \".\"");
        out.println("  code     = \"park.applet.BorneApplet.class\"");
        out.println("  name     = \"AppletTest\"");
        out.println("  archive =  \"/parksuperviseur/applets/BorneApplet.jar\"");
        out.println("  width    = \"340\"");
        out.println("  height   = \"135\"");
        out.println("  hspace   = \"0\"");
        out.println("  vspace   = \"0\"");
        out.println("  align    = \"top\">");
        // Element 0 is the port, 1 the access number, 2 the name and 3 the supervisor URL, all as
        // built by buildAppletConfig.
        out.println("    <param name = \"numeroport\" value = \"" + newBorne.elementAt(0) + "\">");
        out.println("    <param name = \"numeroacces\" value = \"" + newBorne.elementAt(1) + "\">");
        out.println("    <param name = \"numeroborne\" value = \"1\">");
        out.println("    <param name = \"level\" value = \"2\">");
        out.println("    <param name = \"nomacces\" value = \"" + newBorne.elementAt(2) + "\">");
        out.println("    <param name = \"urlsuperviseur\" value = \"" + newBorne.elementAt(3) + "\">");
        out.println("</applet> </p>");
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
        response.setContentType(CONTENT_TYPE_HTML);
        // No-cache headers make the browser re-request the page, so each load runs a fresh slot
        // search instead of reusing an old applet configuration.
        response.setHeader("Cache-Control", "no-cache");        
        response.setHeader("pragma", "no-cache");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head><title>Simulation Borne</title></head>");
        out.println("<body>");
        out.println("<h2 align=\"center\">Acc&egrave;s Parking</h2>");
        out.println("<h4 align=\"center\"> Simulation d'un acc&egrave;s parking</h4>");
        out.println("<p>&nbsp;</p>");
        out.println("<hr>");
        Vector borneOK = buildAppletConfig(request);
        if (borneOK!=null)
        {
            writeAppletTag(out,borneOK);
        }
        else{
            // The failure is only logged to standard output; the page still completes with the
            // menu link.
            System.out.println("erreur creation borne");
            out.println("<h4 align=\"center\"> cr&egrave;ation applet borne impossible !</h4>");
        }
        out.println("<hr>");
        out.println("<A HREF=\"/parksuperviseur/administration/admin.html\">retour menu</A>");
        out.println("<p align=\"left\">&nbsp;</p>");
        out.println("</body></html>");
    }


    /**
     * POST does no work: it writes a fixed acknowledgement page without touching the bornes.
     */
    public void doPost(HttpServletRequest req,  HttpServletResponse resp)
    throws IOException, ServletException {
        resp.setContentType("text/html");
        PrintWriter out = resp.getWriter();
        out.println("<html>");
        out.println("<head><title>Simulation Borne</title></head>");
        out.println("<body bgcolor=\"#ffffc0\">");
        out.println("<p>Le servlet a re\u00e7u un POST. Ceci est la r\u00e9ponse.</p>");
        out.println("</body></html>");
    }
}
