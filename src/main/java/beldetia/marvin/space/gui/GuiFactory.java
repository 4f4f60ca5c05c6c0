package beldetia.marvin.space.gui;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Menus of the MarvinSpace window: radio button menus of the draw types of each kind of component. The
 * names are shown with spaces; the action command (the value of the draw property) is the name without
 * spaces ("Ball And Stick" gives "BallAndStick").
 */
public class GuiFactory {

    /** Draw types of small molecules (the names MoleculeComponent takes). */
    public static final String[] ligandDrawTypes = {"Wire", "Stick", "Ball And Stick", "Ball And Wire", "Ball", "Spacefill"};

    /** Draw types of the atoms of macromolecules. */
    public static final String[] proteinDrawTypes = ligandDrawTypes;

    /** Draw types of water molecules (the names WaterVisualizer takes). */
    public static final String[] waterDrawTypes = {"Wire", "Stick", "Ball And Stick", "Ball And Wire", "Ball", "Spacefill"};

    /** Draw types of ions (the names IonVisualizer takes). */
    public static final String[] ionDrawTypes = {"Dotted", "Wire", "Ball", "Spacefill"};

    /** Draw types of secondary structure. */
    public static final String[] secondaryDrawTypes = {"Cartoon", "Ribbon", "Tube"};

    /**
     * A menu of radio items, one per name; each item is added to {@code items} and reports to the
     * listener with its name without spaces as action command.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public JMenu getRadioButtonMenu(String title, String[] names, List items, ActionListener listener) {
        JMenu menu = new JMenu(title);
        // A heavyweight popup is needed to show above heavyweight components in the window.
        menu.getPopupMenu().setLightWeightPopupEnabled(false);
        // The group makes the items exclusive. No item is selected here.
        ButtonGroup group = new ButtonGroup();
        for (String n : names) {
            JRadioButtonMenuItem mi = new JRadioButtonMenuItem(n);
            // "Ball And Stick" gives the command "BallAndStick". The command is the value the
            // listener receives.
            mi.setActionCommand(n.replace(" ", ""));
            mi.addActionListener(listener);
            group.add(mi);
            // The caller's list receives every item, in the order of names.
            items.add(mi);
            menu.add(mi);
        }
        return menu;
    }
}
