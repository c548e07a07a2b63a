package superviseur.database;

import java.util.Vector;

import gallebex.JCRow;
import gallebex.JCTable;

public class TBornes {

	public TBornes(String nom) {
		// The table is static and shared by all instances, so only the first constructor opens it
		// and purges it. Later instances reuse it and ignore their own name.
		if (bornes == null) {
			bornes = new JCTable(nom);
			supprimerBornesInvalides();
		}
	}

	/**
	 * Clears the shared table, so the next constructor reopens it and purges again.
	 */
	public void destroy() {
		bornes.destroy();
		bornes = null;
	}

	/**
	 * Supprime les bornes dont le numero est compris entre 20 et 32 ou entre 70 et 82
	 */
	private void supprimerBornesInvalides() {
		JCRow[] lignes = bornes.select();
		for (JCRow ligne : lignes) {
			int numero = ligne.getInt("NUM");
			// Numbers 20 to 32 and 70 to 82, bounds included, are removed. For example 25 and 70
			// go, 33 stays.
			if (   numero>=20 & numero<=32
				 | numero>=70 & numero<=82) {
				deleteBorneNumero(numero);
			}
		}
	}

	/**
	 * Retourne vrai si la borne dont le numero est passe en parametre est enregsitree dans la table 'bornes'
	 * 	borne : numero de la borne. Exemple : 1
	 */
	public boolean isBorneEnregistree(int borne) {

		boolean enregistree = false;
		JCRow[] rows = bornes.select();

		for (JCRow row : rows) {
			if (row.getInt("NUM") == borne) {
				enregistree = true;
				break;
			}
		}
		return enregistree;
	}

	/**
	 * Retourne la liste des bornes enregistrees dans la table 'bornes' (nom, numero et URL)
	 */
	public Vector getAllBornes()	{	
		Vector res = new Vector();
		JCRow[] rows = bornes.select();
		for (int i = 0; i < rows.length; i++) {
			// Each entry holds, in this order: name, number as an Integer, and URL.
			Vector v = new Vector(3);
			v.add (rows[i].getString("NAME"));
			v.add(new Integer(rows[i].getInt("NUM")));
			v.add (rows[i].getString("URL"));

			res.add(v);
		}
		return res;
	}

	/**
	 * Retourne le nombre de bornes  enregistrees (dans la table 'bornes')
	 */
	public int getNombreBornes() {
		return bornes.select().length;
	}

	/**
	 * Ajoute une borne dans la table 'bornes'
	 *	borne.nom 		: Borne1
	 *	borne.num 	: numero de la borne. Exemple : 1
	 *	borne.url	: url de la borne. Exemple : //localhost/borne
	 */
	public boolean addBorne (String nom, int borne, String url) {
		boolean b = false;
		// A terminal is inserted only if fewer than 24 are stored and its number is not yet
		// present. Otherwise nothing changes and false is returned.
		if ((bornes.select().length < MAX_BORNES) && (bornes.select("NUM", "=", borne).length == 0))	{
			JCRow row = new JCRow (bornes);

			row.setString("NAME",nom);
			row.setInt("NUM",borne);
			row.setString("URL", url);

			bornes.insert(row);
			b = true;
		}
		return b;
	}

	/**
	 * Supprime la borne dont le numero est passe en parametre
	 * 	numero 	: numero de la borne
	 */
	public boolean deleteBorneNumero(int numero) {
		// True only when exactly one row was removed.
		return bornes.delete("NUM", "=", numero) == 1;
	}

	/**
	 * Retourne : le nom de la borne dont le numero est passe en parametre
	 * 	numero 	: numero de la borne
	 */
	public String getNom (int numero) {
		// Throws if no terminal has this number, so check with isBorneEnregistree first.
		return bornes.select("NUM", "=", numero)[0].getString("NAME");
	}

	/**
	 * Retourne : l'url de la borne dont le numero est passe en parametre
	 * 	numero 	: numero de la borne
	 */
	public String getUrl(int numero) {
		return bornes.select ("NUM", "=", numero)[0].getString("URL");
	}

	/**
	 * Retourne : le numero de la borne dont le nom est passe en parametre
	 * 	nom 	: nom de la bornes
	 */
	public int getNumero (String nom) {
		// If several terminals share this name, the first row returned wins.
		return bornes.select ("NAME","=",nom)[0].getInt("NUM");
	}

	public String[] getColonnes() {
		return new String[] {"     NOM      ", "NUMERO" , "URL"};
	}

	public String getTableName() {
		return "Bornes actives";
	}

	static JCTable bornes = null;
	static final int MAX_BORNES = 24;
}
