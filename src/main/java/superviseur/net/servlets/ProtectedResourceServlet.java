package superviseur.net.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Page d'administration protegee par le login.
 * Sans login valide (ou sans droit administrateur quand il est exige),
 * la page demandee est memorisee dans la session et le client est
 * renvoye vers le formulaire de login.
 */
public abstract class ProtectedResourceServlet extends HttpServlet {

    /**
     * Also the page the administration pages link back to.
     */
    public static final String PAGE_LOGIN = "/parksuperviseur/administration/admin.html";

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
        if (isAutorise(request))
            doAuthorizedGet(request, response);
        else
            redirigeLogin(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
        if (isAutorise(request))
            doAuthorizedPost(request, response);
        else
            redirigeLogin(request, response);
    }

    // logon.isDone est mis par LoginHandlerServlet : vrai si l'utilisateur est administrateur
    private boolean isAutorise(HttpServletRequest request) {
        // false, so checking access never creates a session.
        HttpSession session = request.getSession(false);
        if (session == null)
            return false;
        Boolean admin = (Boolean) session.getAttribute("logon.isDone");
        // With the attribute missing access is refused; with false, only pages that don't require
        // an administrator are allowed.
        return admin != null && (admin.booleanValue() || !isRequiredAdmin());
    }

    private void redirigeLogin(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
        // The session is created if needed; getRequestURI leaves out the query string, so only the
        // path is remembered.
        request.getSession(true).setAttribute("login.target", request.getRequestURI());
        // encodeRedirectURL keeps the session id for clients that carry it in the URL.
        response.sendRedirect(response.encodeRedirectURL(PAGE_LOGIN));
    }

    protected abstract void doAuthorizedGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException;

    protected abstract void doAuthorizedPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException;

    /**
     * true limits the page to administrators.
     */
    protected abstract boolean isRequiredAdmin();
}
