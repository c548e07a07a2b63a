/*
 * Manages users as rows holding a name, a four-character code and an access counter, in a static
 * JCTable shared by all instances. New codes must be exactly four characters long and not already
 * used. getAutorisation both checks a code and counts the access, while ajouteAcces only counts
 * it.
 */
package superviseur.database;

import java.util.Vector;

import gallebex.JCRow;
import gallebex.JCTable;

public class TUtilisateurs {
	public TUtilisateurs(String nom) {
		if (utilisateurs == null)
			utilisateurs = new JCTable(nom);
	}

	public void destroy() {
		utilisateurs.destroy();
		utilisateurs = null;
	}
	

	public void addUtilisateur(String nom, String code) {
		// Codes of any other length, such as "123" or "12345", add nothing and raise no error.
		if (code.length() == 4)	{ 
			if (utilisateurs.select("code", "=", code).length == 0)	{
				JCRow row = new JCRow (utilisateurs);

				int i = code.length();

				if (i < 4)
					for (;i == 4; i++)
						code = code + "0";

				if (i > 4)
					code = code.substring(4);

				row.setString("NOM", nom);
				row.setString("CODE", code);
				// Every new user starts with a counter of 0.
				row.setInt("NBREACCES", 0) ;
				utilisateurs.insert(row);
			}
		}
	}

	public void deleteUtilisateur(String nom)	{
		// Deletes every row carrying that name.
		utilisateurs.delete("NOM", "=", nom);
	}
	
	public String[] getColonnes() {
		return new String[] {"nom","code","Nombre Acces"};
	}

	public String getTableName() {
		return "Utilisateurs";
	}
	
	public Vector getAllUtilisateurs()	{	
		Vector vect = new Vector();
		JCRow[] rows = utilisateurs.select();
		for (int i = 0; i < rows.length; i++) {
			String[] tab = new String[3];

			tab[0] = rows[i].getString("NOM");
			tab[1] = rows[i].getString("CODE");
			tab[2] = Integer.toString(rows[i].getInt("NBREACCES"));

			vect.add(tab);
		}
		return vect;
	}
	
	public void ajouteAcces(String code) {
		// The code must exist; for an unknown code the empty result makes [0] throw
		// ArrayIndexOutOfBoundsException.
		int n = utilisateurs.select("CODE", "=", code)[0].getInt("NBREACCES");
		n++;
		utilisateurs.update("NBREACCES", n, "CODE", "=", code);

	}
	
	public boolean getAutorisation(String code) {
		boolean b = false;
		JCRow[] rows = utilisateurs.select("CODE", "=", code);
		// Access is granted only when exactly one row has the code, and its counter then goes up,
		// for example from 3 to 4.
		if (rows.length == 1)	{
			int n = rows[0].getInt("NBREACCES");
			n++;
			utilisateurs.update("NBREACCES", n, "CODE", "=", code);
			b = true;
		}
		return b;
	}

	static JCTable utilisateurs = null;
}
