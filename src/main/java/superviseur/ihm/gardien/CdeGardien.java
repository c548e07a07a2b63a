/*
 * Commands that the guard's window Gardien sends to its controller: alarm, messages, entry
 * authorization, lighting and exit.
 */
package superviseur.ihm.gardien;

/**
 * Commandes donnees par la fenetre du gardien.
 */
public interface CdeGardien {
    public void processAlarme(boolean active);
    public void afficheMessage(int numBorne, String message);
    public void autoriseEntree(int numBorne);
    public void eclairageAllBornes(boolean etat);
    public boolean canExit();
    public void exit(int reason);
}
