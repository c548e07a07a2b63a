/*
 * Requires the inherited exit check to pass, then a modal end dialog to authorize quitting; either
 * refusal returns false.
 */
package superviseur.ihm.gardien;

public class GardienPrincipal extends Gardien {
    public GardienPrincipal(CdeGardien controleur) {
        super(controleur);
    }

    public boolean canExit() {
        boolean exitAuthorise = false;
        if (super.canExit()) {
            DialogueFin dialog = new DialogueFin(frame, "Fin application", true);
            exitAuthorise = dialog.isExitAuthorized();
        }
        return exitAuthorise;
    }
}
