/*
 * Coordinates the parking supervisor: it holds the database tables, the vehicle count and the
 * full, alarm and lighting flags, and passes terminal events on to the shared Bornes and Gardiens
 * objects. init must run before the methods that use the tables, since it is what creates them.
 * Terminal calls pass a code from which a terminal number is derived, and events from terminals
 * not registered in TBornes are ignored. Methods that change the tables or the count synchronize
 * on this instance.
 */
package superviseur;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import superviseur.bornes.Bornes;
import superviseur.database.TBornes;
import superviseur.database.TEvenements;
import superviseur.database.TParams;
import superviseur.database.TPassword;
import superviseur.database.TUtilisateurs;
import superviseur.gardien.Gardiens;

public class ParkingCenter
{
	/* definition des constantes evenements (passage vehicule) */
	public static final int CODE_EV_VEHICULE_ENTRE    =  1;
	public static final int CODE_EV_VEHICULE_SORT     =  2;
	public static final int CODE_EV_VEHICULE_AUT_OFF  =  4;

	private static ParkingCenter instance = null;

	/**
	 * Both are taken from their getInstance methods when the ParkingCenter is built, so they exist
	 * before init runs.
	 */
	private Bornes bornes = Bornes.getInstance();
	private Gardiens gardiens = Gardiens.getInstance();

	private TBornes tBornes;
	private TEvenements tEvenements;
	private TUtilisateurs tUtilisateurs;
	private TParams tParams;

	/**
	 * setParams caps this at nombreVehiculesMax, and evVehicule only increments it while the lot
	 * is not full.
	 */
	private int nombreVehicules;
	private int nombreVehiculesMax;

	private boolean parkingPlein;
	private boolean alarme;
	private boolean eclairage;



	private ParkingCenter() {}

  public static ParkingCenter getInstance() {
    if (instance == null) {
      instance = new ParkingCenter();
    }
    return instance;
  }

	public void init(String bornesFile, String evenementsFile,
									String utilisateursFile, String paramsFile, int nombreBornes,
									int nombreGardiens, int portSer)
	{
		// Creer la database
		tBornes = new TBornes(bornesFile);
		tEvenements = new TEvenements(evenementsFile);
		tUtilisateurs = new TUtilisateurs(utilisateursFile);
		tParams = new TParams(paramsFile);

		bornes.init(tBornes, nombreBornes);
		gardiens.init(nombreGardiens);

		// Loads the stored count and maximum from the params table, which also sets the full flag
		// and informs the terminals and guards.
		setParams(tParams.getNombreVehicules(), tParams.getNombreVehiculesMax());

		gardiens.initBornes(tBornes.getAllBornes());
	}

	/*
	* Getters
	*/
	public TBornes gettBornes()
	{
		return tBornes;
	}

	public TEvenements gettEvenements()
	{
		return tEvenements;
	}

	public TParams gettParams()
	{
		return tParams;
	}

	public TUtilisateurs gettUtilisateurs()
	{
		return tUtilisateurs;
	}


	/*
	* Autres fonctions
	*/
	public void setParams(int nombre, int max)
	{
		boolean pp = false;

		// Example: nombre 120 with max 100 sets the lot full and stores 100 as the count.
		if (nombre >= max)
		{
			pp = true;
			nombre = max;
		}

		// The terminals are told only when the full state actually changes.
		if (pp != parkingPlein)
		{
			bornes.setParkingPlein(pp);
			parkingPlein = pp;
		}

		nombreVehiculesMax = max;
		nombreVehicules = nombre;

		gardiens.setNombreVehiculesMax(max);
		gardiens.setNombreVehicules(nombre);
	}

	public int getPlacesLibres()
	{
		int r = -1;

		// Returns -1 when the count exceeds the maximum, e.g. 5 vehicles with a maximum of 3.
		if (nombreVehicules <= nombreVehiculesMax)
			r = nombreVehiculesMax - nombreVehicules;

		return r;
	}

	public Gardiens getGardiens()
	{
		return gardiens;
	}

	public Hashtable getClientsConnected()
	{
		Hashtable hashtable = new Hashtable();

		hashtable.put("bornes", new Integer(bornes.getNumberBornes()));
		hashtable.put("gardiens", new Integer(gardiens.getNumberGardiens()));
		hashtable.put("Afficheurs", new Integer(0));

		return hashtable;
	}

	//
	// Fonctions relatives aux bornes / gardiens
	//

	public boolean initialiseBorne(int n)
	{
		return bornes.initialiseBorne(n);
	}

	public void messageGardien(int n, String message)
	{
		bornes.messageGardien(n, message);
	}

	public void autoriseEntree(int n)
	{
		bornes.autoriseEntree(n);

		// Print dans la table des evenements
		String nom = tBornes.getNom(n);
		tEvenements.addEvenement(nom, n, false, "####", true);
	}

	public void eclairageAllBornes(boolean state)
	{
		eclairage = state;
		bornes.eclairageAllBornes(state);
	}

	public void processAlarme(boolean state)
	{
		alarme = state;
		bornes.processAlarme(state);
	}

	//
	// Fonctions utilisees par les clients bornes
	//
	public final int enregistrementAcces(String nom, int code, String url, boolean add)
	{
		// The terminal number comes from the high bits plus 50 when the low bit is set: code 769
		// (0x301) gives 3 + 50 = 53, and code 768 gives 3.
		int numeroBorne= (code >> 8) + (code & 1) * 50;

		// Enregistrer/supprimer la borne
		if (add)
			addBorne(nom, numeroBorne, url);
		else
			suppBorne(numeroBorne);

		// Packs the flags as bits: full is 1, alarm is 2, lighting is 4, so a full, lit lot
		// without alarm returns 5.
		return (parkingPlein ? 1 : 0) + (alarme ? 2 : 0) + (eclairage ? 4 : 0);
	}

	public boolean addBorne(String nom, int num, String url)
	{
		boolean r = true;

		try
		{
			// The URL is built only to check its syntax; a malformed one makes the method return
			// false without touching the tables.
			new URL(url);
			synchronized(this)
			{
				// The guards learn of the terminal only if the table accepted it.
				if (tBornes.addBorne(nom, num, url))
					gardiens.addBorne(nom, num);
				else
					r = false;
			}
		}
		catch (MalformedURLException e)
		{
			r = false;
		}

		return r;
	}

	public boolean suppBorne(int num)
	{
		boolean r = true;

		synchronized(this)
		{
			if (tBornes.deleteBorneNumero(num))
				gardiens.suppBorne(num);
			else
				r = false;
		}

		return r;
	}

	public final boolean isAutorise(int code, boolean entree, String idCarte)
	{
		boolean isAutorise = false;

		int numeroBorne = (code >> 8) + (code & 1) * 50;

		synchronized(this)
		{
			// For an unregistered terminal the card is refused and no event is logged.
			if(tBornes.isBorneEnregistree(numeroBorne))
			{
				isAutorise = tUtilisateurs.getAutorisation(idCarte);

				// Enregistre dans TEvenements
				String nomBorne = tBornes.getNom(numeroBorne);
				tEvenements.addEvenement(nomBorne, numeroBorne, entree, idCarte, isAutorise);
			}
		}

		return isAutorise;
	}

	public final boolean appelGardien(int code)
	{
		int numeroBorne = (code >> 8) + (code & 1) * 50;

		synchronized(this)
		{

			if(tBornes.isBorneEnregistree(numeroBorne))
			{
				gardiens.doAppel(numeroBorne, true);
			}
		}

		// Returns true whether or not the terminal is registered.
		return true;
	}

	public final void evVehicule(int code, int type)
	{
		int numeroBorne = (code >> 8) + (code & 1) * 50;

		synchronized(this)
		{
			if (tBornes.isBorneEnregistree(numeroBorne))
			{
				switch (type)
				{
					case CODE_EV_VEHICULE_ENTRE:
					// Entries are ignored while full; with a maximum of 100, the entry that raises
					// the count from 99 to 100 sets the full flag and tells the terminals.
					if (!parkingPlein)
					{
						nombreVehicules++;
						if (nombreVehicules == nombreVehiculesMax)
						{
							parkingPlein = true;
							bornes.setParkingPlein(true);
						}

						gardiens.doPassage(numeroBorne, nombreVehicules, true);
						tParams.setNombreVehicules(nombreVehicules);
					}
					break;

					case CODE_EV_VEHICULE_SORT:

					// Any exit clears the full flag before the count is checked.
					if (parkingPlein)
					{
						parkingPlein = false;
						bornes.setParkingPlein(false);
					}

					// The count never goes below zero; an exit at zero only prints a message.
					if (nombreVehicules > 0)
					{
						nombreVehicules--;
						gardiens.doPassage(numeroBorne, nombreVehicules,false);
						tParams.setNombreVehicules(nombreVehicules);
					}
					else
					{
						System.out.println("erreur: le systeme indique qu'il n'y a plus de vehicules");
						System.out.println("dans le parking alors qu'un vehicule sort !");
					}

					break;

					// Only the guards are notified; the vehicle count is unchanged.
					case CODE_EV_VEHICULE_AUT_OFF:

					gardiens.doAfficheAutorisation(numeroBorne, false);

					break;

					default:
				}
			}
		}
	}

	public final boolean defautBorne(int code, String message)
	{
		int numeroBorne = (code >> 8) + (code & 1) * 50;

		synchronized(this)
		{

			if(tBornes.isBorneEnregistree(numeroBorne))
				gardiens.defautBorne(true, numeroBorne, message);
		}

		return true;
	}

	/********************************************************************/

	// Free all resources allocated by the app.
	private void releaseResources()
	{
		// Shuts down the guards and terminals before the tables and the password store they rely
		// on.
		gardiens.destroy();
		bornes.destroy();
		tBornes.destroy();
		tEvenements.destroy();
		tParams.destroy();
		tUtilisateurs.destroy();
		TPassword.getInstance().destroy();
	}

	public boolean canExitApplication()
	{
		// Exit is allowed only when no terminals remain in the table and no guards are connected;
		// the single & evaluates both sides.
		return bornes.gettBornes().getAllBornes().size() == 0 & gardiens.getNumberGardiens() == 0 ;
	}

	public void exit(int code)
	{
		// Resources are released before System.exit, since nothing runs after it.
		releaseResources();
		System.out.println("Exit Superviseur");
		System.exit(code);
	}
}
