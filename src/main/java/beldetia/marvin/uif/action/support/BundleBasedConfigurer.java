package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.module.Configurer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Labels actions from a resource bundle by their id ({@link Action#ACTION_COMMAND_KEY}): the key
 * {@code id} is the label (a {@code 'c'} prefix gives the mnemonic), {@code id.tooltip} the tool tip and
 * {@code id.accelerator} the shortcut (as {@link KeyStroke#getKeyStroke(String)} reads it). Missing keys
 * leave the action as it is.
 */
public class BundleBasedConfigurer implements Configurer {

    private final ResourceBundle bundle;

    public BundleBasedConfigurer(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public void configure(Object o) {
        // Anything but an Action, and an action without a command, is left untouched.
        if (!(o instanceof Action)) {
            return;
        }
        Action a = (Action) o;
        Object id = a.getValue(Action.ACTION_COMMAND_KEY);
        if (id == null) {
            return;
        }
        // Any command object is turned into its string form to build the keys.
        String label = get(id + "");
        if (label != null) {
            // The mnemonic prefix needs text after it: "'C'Copy" gives mnemonic C and label
            // "Copy", while a bare "'C'" stays the label.
            if (label.length() > 3 && label.charAt(0) == '\'' && label.charAt(2) == '\'') {
                a.putValue(Action.MNEMONIC_KEY, (int) Character.toUpperCase(label.charAt(1)));
                label = label.substring(3);
            }
            a.putValue(Action.NAME, label);
        }
        String tip = get(id + ".tooltip");
        if (tip != null) {
            a.putValue(Action.SHORT_DESCRIPTION, tip);
        }
        String acc = get(id + ".accelerator");
        // An accelerator that KeyStroke cannot parse is ignored and the old one kept.
        if (acc != null && KeyStroke.getKeyStroke(acc) != null) {
            a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(acc));
        }
    }

    private String get(String key) {
        try {
            // Only a missing key maps to null; other getString failures, such as a non-string
            // value, still propagate.
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
