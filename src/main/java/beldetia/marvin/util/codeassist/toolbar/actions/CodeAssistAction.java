package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import javax.swing.AbstractAction;

/**
 * Base of the Chemical Terms editor's toolbar actions. The toolbar's GUI module gives each such action
 * its editor ({@link CodeAssistFactory#PROPERTY_KEY_FACTORY_INSTANCE}); a subclass acts on it.
 */
public abstract class CodeAssistAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /** The editor the action belongs to, or null before the toolbar is set up. */
    protected CodeAssistFactory getFactory() {
        // The GUI module stores the editor under this key; until then this is null, which each
        // subclass checks before acting.
        return (CodeAssistFactory) getValue(CodeAssistFactory.PROPERTY_KEY_FACTORY_INSTANCE);
    }
}
