package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;

/**
 * An action that does nothing itself: performing it hands an event carrying its command string on to
 * its listeners (the panel that owns a plugin menu item, a dialog's controller).
 * <p>
 * A name written as {@code 'c'label} gives the label with the mnemonic {@code c}.
 */
public class DelegatingAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final String command;
    private final CopyOnWriteArrayList<ActionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param command the action command of the events passed on
     * @param name the label, optionally with a quoted mnemonic in front
     */
    public DelegatingAction(String command, String name) {
        this.command = command;
        // The prefix needs quotes at positions 0 and 2: "'s'Save" gives the label "Save" with
        // mnemonic 'S'. Shorter or unquoted names are used whole.
        if (name != null && name.length() >= 3 && name.charAt(0) == '\'' && name.charAt(2) == '\'') {
            putValue(MNEMONIC_KEY, (int) Character.toUpperCase(name.charAt(1)));
            name = name.substring(3);
        }
        putValue(NAME, name);
        putValue(ACTION_COMMAND_KEY, command);
    }

    public void addActionListener(ActionListener l) {
        // The same listener added twice is called once. The copy-on-write list lets a listener
        // remove itself while an event is being passed on.
        listeners.addIfAbsent(l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.remove(l);
    }

    /** Passes the event on with this action's command, keeping the source and modifiers. */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The source's own command is replaced by this action's command, so all listeners see the
        // same command.
        ActionEvent ev = new ActionEvent(e.getSource(), e.getID(), command, e.getWhen(), e.getModifiers());
        for (ActionListener l : listeners) {
            l.actionPerformed(ev);
        }
    }
}
