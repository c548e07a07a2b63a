/*
 * Extends ProtectedResourceServlet and implements its doAuthorizedGet and doAuthorizedPost for the
 * smart-card programming applet. GET writes a page that embeds the applet and passes it every
 * registered borne from the shared Bornes instance as one allacces string. POST hands the request
 * to the single ReponseWriter. That writer reads one request line, has Bornes.codeCAP read or
 * write a card code for an access number, collects the text reply in its buffer and sends it as
 * the response body.
 */
package superviseur.net.servlets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import superviseur.bornes.Bornes;

/**
 * class CapServlet
 * sert l'applet de programmation des cartes à puces
 */

public class CapServlet extends ProtectedResourceServlet
{

    /**
     * One writer serves every POST, and its buffer is shared state, which is why writeResponse is
     * synchronized.
     */
    private ReponseWriter responseWriter = null;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        responseWriter = new ReponseWriter();
    }

    public void destroy() {}

    /**
     * affiche la page contenant l'applet de programmation des cartes à puce
     */
    protected void doAuthorizedGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<HTML>");
        out.println("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=windows-1252\">");
        out.println("<HEAD><TITLE>Test des cartes \u00e0 puce</TITLE></HEAD>");
        out.println("<body bgcolor=\"#FFFFCC\" text=\"#000000\">");
        out.println("<h3 align=\"center\">Carte &agrave; puce</h3>");
        out.println("<h2 align=\"center\">Programmation du code d'acc&egrave;s </h2>");
        out.println("<p>&nbsp;</p>");
        out.println("<p>Cette page concerne la programmation du code d'acc&egrave;s dans une carte &agrave; puce.</p>");
        out.println("<p>La Carte &agrave; puce doit &ecirc;tre introduite dans le lecteur d'une borne active.</p>");
        out.println("<p>L'applet ci-dessous permet:</p>");
        out.println("<ul>");
        out.println("<li> de s&eacute;lectionner la borne dans laquelle la carte &agrave; puce est introduite.</li>");
        out.println("<li>de lire le code de la carte.</li>");
        out.println("<li>de programmer ou reprogrammer un code.</li>");
        out.println("</ul>");
        out.println("<CENTER><APPLET");
        out.println("  CODEBASE = \".\"");
        out.println("  CODE     = \"capapplet.CapApplet.class\"");
        out.println("  NAME     = \"TestApplet\"");
        out.println("  ARCHIVE  = \"/parksuperviseur/applets/CapApplet.jar\"");
        out.println("  WIDTH    = 255");
        out.println("  HEIGHT   = 195");
        out.println("  HSPACE   = 0");
        out.println("  VSPACE   = 0");
        out.println("  ALIGN    = middle>");
        // The whole list is built fresh on each GET, so bornes added since the last page load
        // appear.
        out.println("    <param name = \"allacces\" value = \"" + buildBornesList() + "\">");
        out.println("</APPLET></CENTER>");
        out.println("<hr>");
        out.println("<A HREF=\"/parksuperviseur/administration/admin.html\">retour menu</A>");
        out.println("</body></html>");
    } 

    // liste des bornes au format "nom|numero^url " pour l'applet
    private String buildBornesList()
    {
        StringBuffer bornes = new StringBuffer();
        Bornes b = Bornes.getInstance();
        Vector vectBornes = b.gettBornes().getAllBornes();
        int nbBornes = vectBornes.size();
        for(int i=0; i<nbBornes; i++)
        {
            Vector c = (Vector) vectBornes.elementAt(i);
            String nomBorne = (String) c.elementAt(0);
            int num = ((Integer) c.elementAt(1)).intValue();
            // Element 2 is read as a String here, the same entry layout that BorneAppletServlet
            // reads before converting it to a URL.
            String url = (String) c.elementAt(2);
            bornes.append(nomBorne);
            bornes.append('|');
            bornes.append(num);
            bornes.append('^');
            bornes.append(url);
            bornes.append(' ');
        }
        return bornes.toString();
    }

    /**
     * traite une requete de lecture ou d'ecriture du code d'une carte à puce
     * envoyée par l'applet
     */ 
    protected void doAuthorizedPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
        // Reading the body, running the request and sending the reply all happen inside the
        // writer.
        responseWriter.writeResponse(request, response);
    } 


    private String codeCapRead(String numAccesStr)
    {
        // A non-numeric access number throws NumberFormatException, which execute turns into
        // "erreur format".
        int numAcces = Integer.parseInt(numAccesStr);
        Bornes b = Bornes.getInstance();
        // A read passes false with an empty code; codeCapWrite passes true with the new code.
        // Whatever codeCAP returns becomes the reply text.
        return b.codeCAP(numAcces, false, "");
    }

    private String codeCapWrite(String numAccesStr, String newCod)
    {
        int numAcces = Integer.parseInt(numAccesStr);
        Bornes b = Bornes.getInstance();
        return b.codeCAP(numAcces, true, newCod);
    }

    /**
     * class ReponseWriter
     * accumule la reponse texte puis l'envoie au client
     */
    private class ReponseWriter extends Writer
    {
        //liaison de cette classe à CapServlet
        private final CapServlet owner = CapServlet.this;
        /**
         * Collects the reply text; it is cleared after each response is sent.
         */
        private final StringBuffer buffer;

        private ReponseWriter()
        {
            buffer = new StringBuffer();
        }

        /**
         * Synchronized so concurrent requests cannot interleave their execute, send and reset
         * steps on the shared buffer.
         */
        public synchronized void writeResponse(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException
        {
            execute(req.getReader());
            // The content length counts the encoded bytes, not the characters, so it matches what
            // is written. The encoding is the platform default.
            byte responseAsBytes[] = buffer.toString().getBytes();
            resp.setContentType("text/xml");
            resp.setContentLength(responseAsBytes.length);
            OutputStream out = resp.getOutputStream();
            out.write(responseAsBytes);
            out.flush();
            // Emptied after sending so the next request starts with an empty buffer.
            buffer.setLength(0);
        }

        public void close() {}

        public void flush() {}

        /**
         * These overrides make every write call from execute append to the buffer instead of going
         * to an output stream.
         */
        public void write(char cbuf[], int off, int len)
        {
            buffer.append(cbuf, off, len);
        }

        public void write(String str)
        {
            buffer.append(str);
        }


        /**
         * Only the first line of the body is read; anything after it is ignored.
         */
        public void execute(BufferedReader reader)
        {
            try
            {
                //note : ligne contient une requete de lecture "?<numero d'accès>"
                //ou d'ecriture "=<numero d'accès>:<nouveau code>"
                String ligne = reader.readLine();
                // determine la requete : lecture ou ecriture
                if(ligne.indexOf("?") == 0)
                {
                    //on recupere le numero d'accès
                    String numAcces = ligne.substring(1);
                    // For "?20", numAcces is "20" and the reply is "=" followed by what codeCAP
                    // returns.
                    String etatCap = owner.codeCapRead(numAcces);
                    write("=" + etatCap + "\n");
                }else if(ligne.indexOf("=") == 0)
                {
                    //on recupere le numero d'accès
                    String numAcces = ligne.substring(1, ligne.indexOf(":"));
                    // For "=20:1234", numAcces is "20" and newCod is "1234". Without a colon,
                    // indexOf gives -1 and substring throws, which the general catch reports as a
                    // format error.
                    String newCod = ligne.substring(ligne.indexOf(":")+1);
                    String etatCap = owner.codeCapWrite(numAcces,newCod);
                    write("=" + etatCap + "\n");
                }else
                {
                    // Any line not starting with ? or = gets the same error reply as a parse
                    // failure.
                    write("erreur format\n");
                }
            }catch(NumberFormatException nfe)
            {
                nfe.printStackTrace();
                write("erreur format\n");
            }catch(Exception e)
            {
                // This also covers an empty body: readLine returns null, ligne.indexOf throws
                // NullPointerException, and the client gets "erreur format".
                e.printStackTrace();
                write("erreur format\n");
            }
        }

    }


    /**
     * Returns false to the base class's isRequiredAdmin check for this servlet.
     */
    protected boolean isRequiredAdmin() {
        return false;
    }


}
