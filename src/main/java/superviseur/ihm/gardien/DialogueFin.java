/*
 * Asks the operator to confirm ending the supervisor with a name and password, and shows how many
 * clients of each kind are connected. The constructor builds the absolutely positioned widgets,
 * fills the three counters from the parking center's connection table, centres the dialog on its
 * owner and shows it. The OK button and the Enter key in either text field all run the same
 * credential check. Only a successful check sets exitAuthorized to true and disposes the dialog,
 * while cancelling or closing the window leaves it false. Callers read isExitAuthorized once the
 * dialog has closed, which for a modal dialog is when the constructor returns.
 */
package superviseur.ihm.gardien;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import superviseur.ParkingCenter;
import superviseur.database.TPassword;

public class DialogueFin extends JDialog {
    /**
     * Shared password store consulted by checkCredentials on every attempt.
     */
    private TPassword password = TPassword.getInstance();
    /**
     * Connection counts keyed by client kind, read once in the constructor; later changes are not
     * reflected in the labels.
     */
    private Hashtable clientsConnected;
    /**
     * Outcome read by the caller; starts false and becomes true only after a valid name and
     * password.
     */
    private boolean exitAuthorized;
    private JPanel contentPanel = new JPanel();
    private JTextField nameField = new JTextField();
    private JLabel nameLabel = new JLabel();
    private JLabel passwordLabel = new JLabel();
    private JButton cancelButton = new JButton();
    private JButton okButton = new JButton();
    private JLabel titleLabel = new JLabel();
    private JLabel bornesLabel = new JLabel();
    private JPanel identificationPanel = new JPanel();
    private JPanel connectionsPanel = new JPanel();
    private JLabel gardienLabel = new JLabel();
    private JLabel connectionsTitleLabel = new JLabel();
    private JLabel panneauxLabel = new JLabel();
    private JLabel bornesCountLabel = new JLabel();
    private JLabel gardiensCountLabel = new JLabel();
    private JLabel afficheursCountLabel = new JLabel();
    private JPasswordField passwordField = new JPasswordField();
    private JLabel identificationLabel = new JLabel();

    public DialogueFin(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        // A failure while building widgets is only printed, so the dialog is still packed and
        // shown, possibly incomplete.
        try {
            initComponents();
            pack();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The table must hold entries under "bornes", "gardiens" and "Afficheurs" (with a capital
        // A), since each value is converted with toString.
        clientsConnected = ParkingCenter.getInstance().getClientsConnected();
         
        // Overwrites the text set in initComponents with the live counts.
        bornesCountLabel.setText(clientsConnected.get("bornes").toString());
        gardiensCountLabel.setText(clientsConnected.get("gardiens").toString());
        afficheursCountLabel.setText(clientsConnected.get("Afficheurs").toString());

        setResizable(false);
        // Centres the dialog over its owner, then clamps it to the screen; e.g. owner at (900,
        // 100) sized 800x600, dialog 240x300, screen 1024x768 gives x = 900 + 280 = 1180, clamped
        // to 1024 - 240 = 784, and y = 100 + 150 = 250, which is kept.
        Dimension dlgSize = this.getSize();
        Dimension frmSize = getOwner().getSize();
        Dimension scrSize = this.getToolkit().getScreenSize();
        Point loc = getOwner().getLocation();
        loc.translate((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
        loc.x = Math.max(0, Math.min(loc.x, scrSize.width - this.getSize().width));
        loc.y = Math.max(0, Math.min(loc.y, scrSize.height - this.getSize().height));
        this.setLocation(loc.x, loc.y);
        // For a modal dialog this call blocks until dispose, so the constructor returns only after
        // the user has finished.
        show();
    }

    public DialogueFin() {
        this(null, "", false);
    }

    private void initComponents() throws Exception {
        // Null layout: every widget is placed by the explicit rectangles below, relative to its
        // parent panel.
        contentPanel.setLayout(null);
        nameField.setBounds(new Rectangle(97, 28, 113, 20));
        nameField.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    nameField_actionPerformed(e);
                }
            });
        nameLabel.setForeground(Color.white);
        nameLabel.setHorizontalAlignment(SwingConstants.LEFT);
        nameLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        nameLabel.setText("Nom");
        nameLabel.setBounds(new Rectangle(8, 29, 87, 19));
        passwordLabel.setForeground(Color.white);
        passwordLabel.setHorizontalAlignment(SwingConstants.LEFT);
        passwordLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        passwordLabel.setText("Mot de passe");
        passwordLabel.setBounds(new Rectangle(8, 57, 87, 18));
        cancelButton.setBounds(new Rectangle(23, 232, 81, 27));
        cancelButton.setMargin(new Insets(2, 1, 2, 1));
        cancelButton.setText("Annuler");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    cancelButton_actionPerformed(e);
                }
            });
        okButton.setBounds(new Rectangle(132, 231, 80, 27));
        okButton.setMargin(new Insets(2, 1, 2, 1));
        okButton.setText("Terminer");
        okButton.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    okButton_actionPerformed(e);
                }
            });
        titleLabel.setFont(new java.awt.Font("Dialog", 1, 14));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setText("Terminer le superviseur");
        titleLabel.setBounds(new Rectangle(3, 3, 232, 22));
        contentPanel.setBackground(new Color(218, 210, 200));
        // pack() takes the dialog size from this preferred size, as the panel has no layout
        // manager to compute one.
        contentPanel.setPreferredSize(new Dimension(238, 268));
        bornesLabel.setText("Bornes d'acc\u00e8s");
        bornesLabel.setBounds(new Rectangle(12, 29, 155, 17));
        identificationPanel.setBackground(new Color(225, 0, 0));
        identificationPanel.setBorder(BorderFactory.createEtchedBorder());
        identificationPanel.setBounds(new Rectangle(7, 135, 222, 87));
        identificationPanel.setLayout(null);
        connectionsPanel.setBackground(new Color(140, 225, 140));
        connectionsPanel.setBorder(BorderFactory.createEtchedBorder());
        connectionsPanel.setBounds(new Rectangle(7, 27, 222, 101));
        connectionsPanel.setLayout(null);
        gardienLabel.setText("Interfaces gardien");
        gardienLabel.setBounds(new Rectangle(12, 51, 155, 17));
        connectionsTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        connectionsTitleLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        connectionsTitleLabel.setText("Nombre de connections actives");
        connectionsTitleLabel.setBounds(new Rectangle(4, 5, 213, 21));
        panneauxLabel.setText("Panneaux affichage");
        panneauxLabel.setBounds(new Rectangle(12, 74, 155, 17));
        bornesCountLabel.setBackground(Color.white);
        bornesCountLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        bornesCountLabel.setOpaque(true);
        bornesCountLabel.setHorizontalAlignment(SwingConstants.CENTER);
        bornesCountLabel.setText("33");
        bornesCountLabel.setBounds(new Rectangle(179, 27, 30, 18));
        gardiensCountLabel.setBounds(new Rectangle(179, 50, 30, 18));
        gardiensCountLabel.setText("3");
        gardiensCountLabel.setOpaque(true);
        gardiensCountLabel.setHorizontalAlignment(SwingConstants.CENTER);
        gardiensCountLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        gardiensCountLabel.setBackground(Color.white);
        afficheursCountLabel.setBounds(new Rectangle(179, 73, 30, 18));
        afficheursCountLabel.setText("3");
        afficheursCountLabel.setOpaque(true);
        afficheursCountLabel.setHorizontalAlignment(SwingConstants.CENTER);
        afficheursCountLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        afficheursCountLabel.setBackground(Color.white);
        passwordField.setBounds(new Rectangle(97, 56, 113, 21));
        passwordField.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    passwordField_actionPerformed(e);
                }
            });
        identificationLabel.setForeground(Color.white);
        identificationLabel.setHorizontalAlignment(SwingConstants.CENTER);
        identificationLabel.setText("Identification");
        identificationLabel.setBounds(new Rectangle(3, 5, 216, 18));
        identificationPanel.add(passwordField, null);
        identificationPanel.add(nameField, null);
        identificationPanel.add(passwordLabel, null);
        identificationPanel.add(nameLabel, null);
        identificationPanel.add(identificationLabel, null);
        contentPanel.add(okButton, null);
        contentPanel.add(cancelButton, null);
        contentPanel.add(connectionsPanel, null);
        connectionsPanel.add(connectionsTitleLabel, null);
        connectionsPanel.add(bornesCountLabel, null);
        connectionsPanel.add(panneauxLabel, null);
        connectionsPanel.add(gardiensCountLabel, null);
        connectionsPanel.add(afficheursCountLabel, null);
        connectionsPanel.add(gardienLabel, null);
        connectionsPanel.add(bornesLabel, null);
        contentPanel.add(titleLabel, null);
        contentPanel.add(identificationPanel, null);
        getContentPane().add(contentPanel);
    }

    /**
     * Closing the window through its frame counts as a refusal; the flag is cleared before the
     * event is passed on for normal handling.
     */
    public void processWindowEvent(java.awt.event.WindowEvent e) {
        if (e.getID() == java.awt.event.WindowEvent.WINDOW_CLOSING) {
            exitAuthorized = false;
        }
        super.processWindowEvent(e);
    }

    /**
     * A wrong name or password leaves the dialog open with no message, so the user can retry.
     */
    void okButton_actionPerformed(ActionEvent e) {
        if (checkCredentials()) {
            exitAuthorized = true;
            dispose();
        }
    }


    /**
     * Cancel always refuses, whatever the fields contain.
     */
    void cancelButton_actionPerformed(ActionEvent e) {
        exitAuthorized = false;
        dispose();
    }

    /**
     * The password characters are turned into a String; every check from this dialog passes false
     * as the third argument to isValide.
     */
    private boolean checkCredentials() {
        String name = this.nameField.getText();
        String password_try = String.valueOf(this.passwordField.getPassword());
        return password.isValide(name, password_try, false);
    }

    /**
     * Meaningful only after the dialog has closed; before that it still holds its initial false.
     */
    public boolean isExitAuthorized() {
        return this.exitAuthorized;
    }

    /**
     * Enter in the password field submits the same way as the OK button.
     */
    void passwordField_actionPerformed(ActionEvent e) {
        if (checkCredentials()) {
            exitAuthorized = true;
            dispose();
        }
    }

    /**
     * Enter in the name field also submits, so the password is checked at once even if it has not
     * been typed yet.
     */
    void nameField_actionPerformed(ActionEvent e) {
        if (checkCredentials()) {
            exitAuthorized = true;
            dispose();
        }
    }
}
