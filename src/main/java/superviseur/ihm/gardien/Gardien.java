/*
 * Swing window for the parking guard: a read-only table with one row per terminal, counters for
 * the vehicles present and the capacity, and buttons that forward the guard's commands to a
 * CdeGardien controller. Other code pushes state in through the public methods, which find a
 * terminal's row by the number in the first column and ignore numbers not listed. Closing the
 * window only ends the application when the controller's canExit agrees.
 */
package superviseur.ihm.gardien;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Fenetre principale du gardien : les bornes et leur etat, les vehicules
 * presents et la capacite du parking, et les commandes du gardien.
 */
public class Gardien {
    // colonnes de la table des bornes
    private static final int COL_NUM = 0;
    /**
     * These indices must match both the column names given to bornesModel and the order of the
     * values in addBorne; change all three together.
     */
    private static final int COL_NOM = 1;
    private static final int COL_APPEL = 2;
    private static final int COL_DEFAUT = 3;
    private static final int COL_AUTORISATION = 4;
    private static final int COL_PASSAGES = 5;

    protected JFrame frame = new JFrame("Superviseur parking - Gardien");
    private CdeGardien controleur;
    /**
     * Every cell edit is refused, so the table changes only through the methods of this class.
     */
    private DefaultTableModel bornesModel = new DefaultTableModel(new Object[] {
            "Num\u00e9ro", "Nom", "Appel", "D\u00e9faut", "Autorisation", "Passages"}, 0) {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    private JTable bornesTable = new JTable(bornesModel);
    private JPanel contentPanel = new JPanel();
    private JLabel vehiculesLabel = new JLabel();
    private JLabel vehiculesCountLabel = new JLabel();
    private JLabel capaciteLabel = new JLabel();
    private JLabel capaciteCountLabel = new JLabel();
    private JLabel messageAlarmeLabel = new JLabel();
    private JToggleButton alarmeButton = new JToggleButton();
    private JToggleButton eclairageButton = new JToggleButton();
    private JButton autoriseButton = new JButton();
    private JTextField messageField = new JTextField();
    private JButton messageButton = new JButton();

    public Gardien(CdeGardien controleur) {
        this.controleur = controleur;
        // If building the components throws, the stack trace is printed, pack is skipped and the
        // frame is still shown below.
        try {
            initComponents();
            frame.pack();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing does nothing by itself; the listener asks canExit and calls exit(0) on the
        // controller only when it returns true, so otherwise the window stays open.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent e) {
                    if (canExit()) {
                        Gardien.this.controleur.exit(0);
                    }
                }
            });
        frame.setVisible(true);
    }

    private void initComponents() throws Exception {
        // With no layout manager each component is placed by setBounds, and the preferred size of
        // 560 by 330 is what pack uses to size the frame.
        contentPanel.setLayout(null);
        contentPanel.setBackground(new Color(218, 210, 200));
        contentPanel.setPreferredSize(new Dimension(560, 330));
        bornesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane bornesScroll = new JScrollPane(bornesTable);
        bornesScroll.setBounds(new Rectangle(8, 8, 544, 180));
        vehiculesLabel.setText("V\u00e9hicules pr\u00e9sents");
        vehiculesLabel.setBounds(new Rectangle(12, 198, 140, 18));
        vehiculesCountLabel.setBackground(Color.white);
        vehiculesCountLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        vehiculesCountLabel.setOpaque(true);
        vehiculesCountLabel.setHorizontalAlignment(SwingConstants.CENTER);
        vehiculesCountLabel.setBounds(new Rectangle(156, 198, 50, 18));
        capaciteLabel.setText("Capacit\u00e9");
        capaciteLabel.setBounds(new Rectangle(230, 198, 80, 18));
        capaciteCountLabel.setBackground(Color.white);
        capaciteCountLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        capaciteCountLabel.setOpaque(true);
        capaciteCountLabel.setHorizontalAlignment(SwingConstants.CENTER);
        capaciteCountLabel.setBounds(new Rectangle(314, 198, 50, 18));
        alarmeButton.setText("Alarme");
        alarmeButton.setBounds(new Rectangle(12, 230, 120, 27));
        // The toggle's new selected state is sent as the alarm state; alarme below changes the
        // selection through setSelected, which fires no ActionEvent, so it does not call back into
        // the controller.
        alarmeButton.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    controleur.processAlarme(alarmeButton.isSelected());
                }
            });
        eclairageButton.setText("Eclairage");
        eclairageButton.setBounds(new Rectangle(144, 230, 120, 27));
        // Same pattern for lighting: setBoutonEclairage updates the toggle without sending a
        // command.
        eclairageButton.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    controleur.eclairageAllBornes(eclairageButton.isSelected());
                }
            });
        autoriseButton.setText("Autoriser l'entr\u00e9e");
        autoriseButton.setBounds(new Rectangle(276, 230, 160, 27));
        autoriseButton.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // With no row selected the number is -1 and no command is sent.
                    int num = getBorneSelectionnee();
                    if (num >= 0)
                        controleur.autoriseEntree(num);
                }
            });
        messageAlarmeLabel.setForeground(Color.red);
        messageAlarmeLabel.setBounds(new Rectangle(446, 234, 106, 18));
        messageField.setBounds(new Rectangle(12, 270, 424, 24));
        messageButton.setText("Envoyer");
        messageButton.setBounds(new Rectangle(446, 268, 106, 27));
        messageButton.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    int num = getBorneSelectionnee();
                    // The field's text is sent as typed, an empty message included, and the field
                    // is not cleared afterwards.
                    if (num >= 0)
                        controleur.afficheMessage(num, messageField.getText());
                }
            });
        contentPanel.add(bornesScroll, null);
        contentPanel.add(vehiculesLabel, null);
        contentPanel.add(vehiculesCountLabel, null);
        contentPanel.add(capaciteLabel, null);
        contentPanel.add(capaciteCountLabel, null);
        contentPanel.add(alarmeButton, null);
        contentPanel.add(eclairageButton, null);
        contentPanel.add(autoriseButton, null);
        contentPanel.add(messageAlarmeLabel, null);
        contentPanel.add(messageField, null);
        contentPanel.add(messageButton, null);
        frame.getContentPane().add(contentPanel);
    }

    // numero de la borne selectionnee, -1 si aucune
    private int getBorneSelectionnee() {
        int ligne = bornesTable.getSelectedRow();
        if (ligne < 0)
            return -1;
        // The selected row index is used on the model as is, and column 0 holds the Integer stored
        // by addBorne.
        return ((Integer) bornesModel.getValueAt(ligne, COL_NUM)).intValue();
    }

    // ligne de la borne dont le numero est donne, -1 si absente
    private int getLigne(int num) {
        // Linear search over the rows; if two rows share a number, the first one wins.
        for (int i = 0; i < bornesModel.getRowCount(); i++) {
            if (((Integer) bornesModel.getValueAt(i, COL_NUM)).intValue() == num)
                return i;
        }
        return -1;
    }

    private void setEtat(int num, int colonne, Object valeur) {
        int ligne = getLigne(num);
        // A number with no row is ignored, so updates for unknown terminals are dropped silently.
        if (ligne >= 0)
            bornesModel.setValueAt(valeur, ligne, colonne);
    }

    public void addBorne(String nom, int num) {
        // A new terminal starts with no call, an empty fault text, no authorization and zero
        // passages; the number is not checked against existing rows.
        bornesModel.addRow(new Object[] {new Integer(num), nom, Boolean.FALSE, "",
                Boolean.FALSE, new Integer(0)});
    }

    public void supBorne(int num) {
        int ligne = getLigne(num);
        if (ligne >= 0)
            bornesModel.removeRow(ligne);
    }

    public void supAllBornes() {
        bornesModel.setRowCount(0);
    }

    public void selectBorne(int num) {
        int ligne = getLigne(num);
        if (ligne >= 0)
            bornesTable.setRowSelectionInterval(ligne, ligne);
    }

    public void setNombreVehiculesMax(int max) {
        capaciteCountLabel.setText(Integer.toString(max));
    }

    public void setNombreVehicules(int nombre) {
        vehiculesCountLabel.setText(Integer.toString(nombre));
    }

    public void doPassage(int num, int nombreVehicules, boolean entree) {
        int ligne = getLigne(num);
        if (ligne >= 0) {
            // Example: a terminal with 4 passages moves to 5. A number with no row leaves the
            // table alone, but the vehicle counter is set in every case.
            int passages = ((Integer) bornesModel.getValueAt(ligne, COL_PASSAGES)).intValue();
            bornesModel.setValueAt(new Integer(passages + 1), ligne, COL_PASSAGES);
        }
        setNombreVehicules(nombreVehicules);
    }

    public void doAppel(int num, boolean appel) {
        setEtat(num, COL_APPEL, Boolean.valueOf(appel));
    }

    public void doAfficheAutorisation(int num, boolean autorisation) {
        setEtat(num, COL_AUTORISATION, Boolean.valueOf(autorisation));
    }

    public void setDefautBorne(boolean defaut, int num, String message) {
        // A fault is stored as its message text and no fault as an empty string, so getStateBornes
        // later reads a non-empty text as a fault.
        setEtat(num, COL_DEFAUT, defaut ? message : "");
    }

    // num : numero de la borne, -1 pour toutes
    public void alarme(boolean statut, String message, int num) {
        alarmeButton.setSelected(statut);
        // The red label shows the message only while the alarm is on and is emptied when it ends.
        messageAlarmeLabel.setText(statut ? message : "");
    }

    public void setBoutonEclairage(boolean statut) {
        eclairageButton.setSelected(statut);
    }

    /**
     * Etat des bornes : pour chaque borne un Vector (nom, numero, appel en cours, defaut)
     */
    public Vector getStateBornes() {
        Vector bornes = new Vector();
        for (int i = 0; i < bornesModel.getRowCount(); i++) {
            // Each entry lists name, number, call and fault in that order, which differs from the
            // column order.
            Vector borne = new Vector(4);
            borne.add(bornesModel.getValueAt(i, COL_NOM));
            borne.add(bornesModel.getValueAt(i, COL_NUM));
            borne.add(bornesModel.getValueAt(i, COL_APPEL));
            // The fault flag is derived from the text length: a 5-character message gives true, an
            // empty text gives false, so a fault set with an empty message reads back as none.
            borne.add(Boolean.valueOf(((String) bornesModel.getValueAt(i, COL_DEFAUT)).length() > 0));
            bornes.add(borne);
        }
        return bornes;
    }

    public void stop() {
        // Disposing here does not go through canExit or the controller's exit.
        frame.dispose();
    }

    public boolean canExit() {
        return controleur.canExit();
    }
}
