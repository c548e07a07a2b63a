package superviseur.database;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import gallebex.JCRow;
import gallebex.JCTable;

/**
 * Event log shared by all instances through a static table.
 */
public class TEvenements  {
	public TEvenements(String nom) {
		if (evenements == null)
			evenements = new JCTable(nom);
	}

	public void destroy() {
		evenements.destroy();
		evenements = null;
	}

	/**
	 * Ajoute un evenement pour la borne dont le numero, le nom sont passes en parametre
	 * @param	nomBorne		:	nom de la borne				de type String
	 * @param	numeroBorne		:	numero de la borne 			de type int
	 * @param 	typeLecteur		:	type de lecteur carte/clavier de type boolean
	 * @param 	codeLu			:	code lu 					de type String
	 * @param 	autorisation	:	autorisation ou non	   		de type boolean
	 */
	public void addEvenement(String nomBorne, int numeroBorne, boolean typeLecteur, String codeLu, boolean autorisation)	{
		Locale locale = Locale.FRANCE;
		// The date is text: day.month.year, then "à", then 24-hour time, in the French locale.
		SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yyyy '\u00e0' HH:mm:ss",locale);
		String date = formater.format(new Date());

		JCRow row = new JCRow (evenements);

		row.setString("NOMBORNE", nomBorne);
		// The number is stored as text, unlike in the terminals table.
		row.setString("NUMBORNE", Integer.toString(numeroBorne));
		row.setString("CARTE", typeLecteur == true ? "carte" : "clavier");
		row.setString("CODE", codeLu);
		row.setString("DATE", date);
		// Both status values keep a trailing space; compare with that in mind.
		row.setString("ACCEPT", autorisation == true ? "accept\u00e9 ": "refus\u00e9 ");

		evenements.insert(row);
	}

	public Vector getAllEvenements()	{	
		Vector vect = new Vector();
		JCRow[] rows = evenements.select();

		for (int i = 0; i < rows.length; i++) {
			// The column order matches getColonnes.
			String[] tab = new String[6];

			tab[0] = rows[i].getString("NOMBORNE");
			tab[1] = rows[i].getString("NUMBORNE");
			tab[2] = rows[i].getString("CARTE");
			tab[3] = rows[i].getString("CODE");
			tab[4] = rows[i].getString("DATE");
			tab[5] = rows[i].getString("ACCEPT");

			vect.add(tab);
		}
		return vect;
	}

	public void deleteAll() {
		// Removes every event whose terminal name is not empty.
		evenements.delete("NOMBORNE", "!=", "");
	}

	public String[] getColonnes() {
		return new String[] {
				"NOM BORNE", 
				"NUMERO BORNE",
				"CARTE/CLAVIER",
				"CODE",
				"DATE",
				"ACCEPT"
		};
	}


	public String getTableName() {
		return "Liste des événements";
	}

	static JCTable evenements = null;
}
