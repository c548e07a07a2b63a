package superviseur.net.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import superviseur.database.TPassword;

/**
 * traite le formulaire de login.
 * Redirige vers la ressource demandée si le login/passwd sont corrects,
 * sinon affiche une page d'erreur
 */
public class LoginHandlerServlet extends HttpServlet {

	 TPassword tPassword;

	 public void init(ServletConfig config) throws ServletException {
	 	super.init(config);
	 	tPassword = TPassword.getInstance();
	 }

	 public void doPost(HttpServletRequest request, 
		    HttpServletResponse response) throws IOException, ServletException {

		 // getSession() creates a session when none exists. target is null when the form was
		 // opened directly.
		 HttpSession session = request.getSession();
		 String target =(String)session.getAttribute("login.target");
		 // Any target ending in "passwords" requires an administrator login.
		 boolean adminOnly = target != null && target.endsWith("passwords");		 
		 String name = request.getParameter("name");
		 String passwd = request.getParameter("passwd");
		 if (! allowUser(name, passwd,adminOnly)) {
			 //on traite l'erreur ici
			 response.setContentType("text/html");
			 PrintWriter out = response.getWriter();
			 out.println("<HTML><HEAD><TITLE>Access Denied</TITLE></HEAD>");
			 out.println("<BODY> Votre login et votre mot de passe sont invalides.<BR>");
			 out.println("Vous devez <A HREF=\"/parksuperviseur/administration/admin.html\">recommencer</A>");
			 out.println("</BODY></HTML>");
		 } else {

			 // le login est OK, on met la session à jour 
		 	 // on récupere le nom de la resource demandé par le client 
			 // et on le redemande 
			 if (session != null) {
				 // After login the session id changes, while attributes such as login.target are
				 // kept.
				 session = renewSession(request, session);
			 }
			 if (session == null) {
				 System.out.println("pas de session en cours");
			 }else {
				 // on ajoute un attribut pour indiquer la validite de la connection 
				 session.setAttribute("logon.isDone",new Boolean(isAdmin(name)));
				 try {	    	
					 if (target != null) {		    		
						 response.sendRedirect(target);
						 return;
					 }
				 }catch(Exception e) {}
			 }
			 // en cas d'echec, on redemande le serveur principal
			 String protocol = request.getScheme();
			 String server   = request.getServerName();
			 int    port     = request.getServerPort();
			 String ruri     = ((port == 80)? "": ":" + port);
			 response.sendRedirect(protocol + "://" + server + ruri);
		 }
	 }

	 /**
	  * 
	  * @param name
	  * @param passwd
	  * @param adminOnly
	  * @return true si l'utilisateur est valide
	  */
	
	 protected boolean allowUser(String name, String passwd,boolean adminOnly) {
		 return tPassword.isValide(name,passwd,adminOnly);
	 }

	 protected boolean isAdmin(String name) {
		 return tPassword.isAdmin(name);
	 }

	 /**
	  * Copies every attribute, invalidates the old session, then copies the attributes into a
	  * newly created one. The attributes must be read before invalidate(), which makes the old
	  * session unusable.
	  */
	 private HttpSession renewSession(HttpServletRequest request, HttpSession session) {
		 Map attributes = new HashMap();
		 Enumeration names = session.getAttributeNames();
		 while (names.hasMoreElements()) {
			 String key = (String) names.nextElement();
			 attributes.put(key, session.getAttribute(key));
		 }
		 session.invalidate();
		 HttpSession renewed = request.getSession(true);
		 Iterator it = attributes.entrySet().iterator();
		 while (it.hasNext()) {
			 Map.Entry entry = (Map.Entry) it.next();
			 renewed.setAttribute((String) entry.getKey(), entry.getValue());
		 }
		 return renewed;
	 }
}
