/*
 * Wraps a static JCTable of logins, each with a password column and an ADMIN flag stored as 1 or
 * 0. getInstance(String) builds the single instance on its first call, and the constructor then
 * ensures at least one admin row exists. Every per-login check requires exactly one matching row,
 * otherwise it returns false.
 */
package superviseur.database;

import java.util.Vector;

import gallebex.JCRow;
import gallebex.JCTable;

public class TPassword {


	private TPassword(String nom) {
		if (passwords == null) {
			passwords = new JCTable(nom);
		}
		verifierAdminPresent();
	}

	/**
	 * The table name is used only on the first call; later calls return the existing instance and
	 * ignore the argument.
	 */
	public static TPassword getInstance(String nomTable) {
		if (tPassword == null)
			tPassword = new TPassword(nomTable);
		return tPassword;
	}

	/**
	 * Returns null before the first getInstance(String) call and after destroy.
	 */
	public static TPassword getInstance() {
		return tPassword;
	}

	public void destroy() {
		passwords.destroy();
		passwords = null;
		// Clearing the instance lets the next getInstance(String) open the table again and repeat
		// the admin check.
		tPassword = null;

	}

	public int getNombreAdmin() {
		return passwords.select().length;
	}

	public Vector getAllAdmin()	{	
		Vector vect = new Vector();
		JCRow[] rows = passwords.select();
		// Lists every row, admins included, as [login, password, Integer flag].
		for (int i = 0; i < rows.length; i++) {
			Vector v = new Vector(3);
			v.add(rows[i].getString("LOGIN"));
			v.add(rows[i].getString("PASSWORD"));
			v.add(new Integer(rows[i].getInt("ADMIN")));
			vect.add(v);
		}
		return vect;
	}

	// Verifie qu'au moins un administrateur existe. Sinon, le login "admin" est cree avec le mot de passe "password"
	private void verifierAdminPresent() {
		if (passwords.select("ADMIN", "=", 1).length == 0)
			addPassword("admin", "password", true);

	}

	public boolean isAdmin(String login) {
		boolean b = false;
		JCRow[] rows = passwords.select("LOGIN", "=", login);
		if (rows.length == 1) 
			b = rows[0].getInt("ADMIN") == 1;
		return b;
	}

	public boolean isLoginExiste(String login, boolean admin) {
		boolean b = false;
		// True only if the login exists and its flag matches; for example, an admin login queried
		// with admin=false gives false.
		int valeurAdmin = admin == true?1:0;
		JCRow[] rows = passwords.select("LOGIN", "=", login);
		if (rows.length == 1) 
			b =  rows[0].getInt("ADMIN") == valeurAdmin;
		return b;
	}

	public void addPassword(String login, String password, boolean admin)	{
		// A login that already exists is ignored without any signal to the caller.
		if (passwords.select("LOGIN", "=", login).length == 0)	{
			JCRow row = new JCRow (passwords);
			row.setString("LOGIN",login);
			row.setString("PASSWORD",password);
			row.setInt("ADMIN", admin == true ? 1 : 0);
			passwords.insert(row);
		}
	}

	public void deleteAdmin() {
		// Removes every admin row; no default admin is recreated unless the instance is destroyed
		// and rebuilt through getInstance(String).
		passwords.delete("ADMIN", "=", 1);
	}

	public void delete(String login) {
		passwords.delete("LOGIN", "=", login);
	}

	public boolean isValide(String login, String password, boolean admin) {
		boolean b = false;
		JCRow[] rows = passwords.select("LOGIN", "=", login);
		// In admin mode the password must match and the flag must equal 1; both tests are
		// evaluated because & is used.
		if (rows.length == 1)
			if (admin)
				b =  rows[0].getString("PASSWORD").equals(password) & rows[0].getInt("ADMIN") == 1;
			else
				b =  rows[0].getString("PASSWORD").equals(password);

		return b;
	}

	public void changePassword(String login, String password)	{
		// Updates every row with that login, or nothing if the login is unknown.
		passwords.update("PASSWORD", password, "LOGIN", "=", login);
	}


	public String[] getColonnes() {
		return new String[] {"LOGIN", "PASSWORD" , "ADMIN"};
	}

	public String getTableName() {
		return "passwords";
	}

	static JCTable passwords = null;

	static TPassword tPassword = null;
}
