/*
 * Builds resource-backed Swing actions and menus for copy, cut, paste, select-all and window
 * closing. Each add method creates its action with the shared RESOURCES bundle and a
 * caller-supplied listener, then passes it to the inherited add. It also keeps the action in a
 * field so the matching getter can return it; each getter returns null until its add method has
 * run. The static factories build menus by resource key, and getResourceBundle takes its locale
 * list from the LOCALES entry of RESOURCES once that bundle exists.
 */
package beldetia.marvin.swing;

import beldetia.marvin.common.swing.action.CommonActions;
import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.swing.action.CopyAction;
import beldetia.marvin.swing.action.CutAction;
import beldetia.marvin.swing.action.PasteAction;
import beldetia.marvin.swing.action.SelectAllAction;
import beldetia.marvin.swing.action.WindowCloseAction;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.LocaleUtil;

import java.awt.Window;
import java.awt.event.WindowListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JMenu;

public class BasicActions extends Collaction {
    /**
     * Set through getResourceBundle while RESOURCES is still null, so this first bundle is loaded
     * with a null locale list, not one read from LOCALES.
     */
    public static final ResourceBundle RESOURCES = getResourceBundle(BasicActions.class.getName());
    private MAction copyAction;
    private MAction cutAction;
    private MAction pasteAction;
    private MAction selectAllAction;
    private MAction closeWindowAction;

    public static interface CCCPListener {
        void doCopy();

        void doCut();

        void doPaste();
    }

    public static interface SelectAllListener {
        void doSelectAll();
    }

    /**
     * One listener receives all three callbacks; calling this again creates new actions, stores
     * them in place of the old ones and hands them to add.
     */
    public void addCCCPActions(CCCPListener l) {
        add(copyAction = new CopyAction(RESOURCES, l));
        add(cutAction = new CutAction(RESOURCES, l));
        add(pasteAction = new PasteAction(RESOURCES, l));
    }

    public void addSelectAllAction(SelectAllListener l) {
        add(selectAllAction = new SelectAllAction(RESOURCES, l));
    }

    public void addWindowCloseAction(Window w, WindowListener l) {
        add(closeWindowAction = new WindowCloseAction(RESOURCES, w, l));
    }

    public MAction getCopyAction() {
        return copyAction;
    }

    public MAction getCutAction() {
        return cutAction;
    }

    public MAction getPasteAction() {
        return pasteAction;
    }

    public MAction getSelectAllAction() {
        return selectAllAction;
    }

    public MAction getWindowCloseAction() {
        return closeWindowAction;
    }

    public static final String FILE_MENU_NAME = "file";

    /**
     * The component name is set to the same key used for the resource lookup, so this menu carries
     * "file" as its name; the edit, view, structure and new menus get no name.
     */
    public static JMenu createFileMenu() {
        JMenu filemenu = SwingUtil.createMenu(RESOURCES, FILE_MENU_NAME);
        filemenu.setName(FILE_MENU_NAME);
        return filemenu;
    }

    /**
     * mnemo is passed straight to SwingUtil.createMenu; the factories without this flag use its
     * shorter overload.
     */
    public static JMenu createEditMenu(boolean mnemo) {
        return SwingUtil.createMenu(RESOURCES, "edit", mnemo);
    }

    public static JMenu createViewMenu() {
        return SwingUtil.createMenu(RESOURCES, "view");
    }

    public static JMenu createStructureMenu(boolean mnemo) {
        return SwingUtil.createMenu(RESOURCES, "structure", mnemo);
    }

    public static JMenu createNewMenu() {
        return SwingUtil.createMenu(RESOURCES, "new");
    }

    public static final String RECENT_FILE_MENU_NAME = "recentfiles";

    public static JMenu createRecentFileListMenu() {
        JMenu menu = SwingUtil.createMenu(RESOURCES, RECENT_FILE_MENU_NAME);
        menu.setName(RECENT_FILE_MENU_NAME);
        return menu;
    }

    /**
     * A missing LOCALES key is logged and leaves locales null, the same value used while RESOURCES
     * itself is being built.
     */
    public static ResourceBundle getResourceBundle(String name) {
        String locales = null;
        if (RESOURCES != null) {
            try {
                locales = RESOURCES.getString("LOCALES");
            } catch (MissingResourceException ex) {
                MarvinLogger.getMarvinLogger().throwing(BasicActions.class.getName(), "getResourceBoundle(String)", ex);
            }
        }
        return LocaleUtil.getResourceBundle(name, locales);
    }

    /**
     * Loads the bundle named after CommonActions, not after this class.
     */
    public static ResourceBundle getResourceBundle() {
        return getResourceBundle(CommonActions.class.getName());
    }

}
