/*
 * Stores two integer settings, the maximum vehicle count and the current vehicle count, in a
 * HashMap that is serialized to a file. The constructor tries to load that file. If loading fails
 * for any reason, it writes defaults of 20 and 10. Each setter, and evVehicule, updates the map
 * and then rewrites the whole file. The map is static, so every instance shares it, and after
 * destroy the getters throw NullPointerException until a constructor runs again.
 */
package superviseur.database;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class TParams {

	public TParams(String fichierParams) {
		this.fichierParams = fichierParams;
		try {
			readParams();
		}
		catch (Exception e) {
			parametres = new HashMap();
			parametres.put("NbreVehiculesMax", new Integer(20));
			parametres.put("NbreVehicules", new Integer(10));
			try {
				writeParams();
			} catch (Exception ee) {
				System.err.println ("Problème de sauvegarde "+ee);
			}
			System.out.println("reinit parametres");
		}
	}

	public void destroy() {
		parametres = null;
	}


	public int getNombreVehiculesMax() {
		return ((Integer) parametres.get("NbreVehiculesMax")).intValue();
	}

	public void setNombreVehiculesMax(int nombreMax) {
		parametres.put("NbreVehiculesMax", new Integer(nombreMax));
		writeParams();
	}

	public int getNombreVehicules() {
		return ((Integer) parametres.get("NbreVehicules")).intValue();
	}

	public void setNombreVehicules(int nombre) {
		parametres.put("NbreVehicules", new Integer(nombre));
		writeParams();
	}

	public void evVehicule(boolean entree) {
		// Adds or removes one vehicle, for example 10 becomes 11 on entry or 9 on exit; the result
		// is not compared with NbreVehiculesMax here.
		parametres.put("NbreVehicules", new Integer(((Integer) parametres.get("NbreVehicules")).intValue()+(entree?1:-1)));
		writeParams();
	}

	static private HashMap parametres;

	String fichierParams;

	protected synchronized void writeParams() {
		try {
			//Ecriture du fichier de parametres
			ObjectOutputStream s = new ObjectOutputStream(
					new FileOutputStream(fichierParams));
			// The whole map is written each time, and I/O errors are only printed, so setters
			// never report a failed save.
			s.writeObject(parametres);
			s.close();
		}
		catch (IOException e) {
			System.err.println ("Problème de sauvegarde "+e);
		}

	}

	//Lecture des parametres
	protected synchronized void readParams() throws Exception {
		try {
			FileInputStream fs = new FileInputStream(fichierParams);
			ObjectInputStream d = new ObjectInputStream(fs);
			// Replaces the shared static map for all instances.
			parametres = (HashMap) d.readObject();
			d.close();
		}
		catch (Exception i) {
			// Any failure, such as a missing file or a bad cast, becomes one generic exception,
			// which the constructor treats as the signal to reset the defaults.
			throw new Exception ("Erreur lecture params");
		}
	}
}
