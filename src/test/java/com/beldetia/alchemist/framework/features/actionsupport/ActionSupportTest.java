package com.beldetia.alchemist.framework.features.actionsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.wizard.actions.NextAction;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.junit.Test;

/**
 * Rules of the action support behind the wizards' buttons and menus, on the
 * shipped action definitions.
 */
public class ActionSupportTest {

    /**
     * Absolute classpath resource paths, read through the action providers.
     */
    private static final String WIZARD = "/com/beldetia/alchemist/wizard/wizardapplication-actions.xml";
    private static final String STANDARDIZER = "/com/beldetia/alchemist/standardizer/resources/standardizerwizard-actions.xml";

    @Test
    public void actionsAreMadeOnceConfiguredWithTheApplicationAndNamedWithMnemonic() {
        Application application = new Application();
        // The provider reads the definitions from the XML, and the configurer hands each action
        // the application.
        ActionSupport support = new ActionSupport(application, new DefaultActionProvider(WIZARD, new DefaultActionConfigurer(application)));
        Action next = support.getAction("next");
        assertTrue(next instanceof NextAction);
        // Actions are cached: a second lookup returns the same instance.
        assertSame(next, support.getAction("next"));
        // The application is stored on the action under the Application class name.
        assertSame(application, next.getValue(Application.class.getName()));
        assertEquals("Next >", next.getValue(Action.NAME));
        // MNEMONIC_KEY holds an Integer, so the char is cast to int to compare equal.
        assertEquals((int) 'N', next.getValue(Action.MNEMONIC_KEY));
        assertEquals("Do you want to exit?", support.getAction("exit").getValue("confirmation-message"));
        // KeyStroke instances for the same key compare equal, so a fresh F1 keystroke matches the
        // stored one.
        assertEquals(KeyStroke.getKeyStroke("F1"), support.getAction("help").getValue(Action.ACCELERATOR_KEY));
        // Unknown action names give null rather than throwing.
        assertNull(support.getAction("nosuchaction"));
    }

    @Test
    public void anEarlierProviderWinsForActionsAndMenus() {
        Application application = new Application();
        ActionSupport support = new ActionSupport(application, new DefaultActionProvider(WIZARD, new DefaultActionConfigurer(application)));
        // Each "-" stands for a separator, as listed by entries().
        assertEquals(list("profiles", "-", "help", "licensemanager", "about", "-", "exit"), entries(support.createPopupMenu("preferences")));

        // Index 0 puts the standardizer provider before the wizard one, so its "preferences" menu,
        // which adds actionmanager, replaces the wizard's.
        support.addActionProvider(0, new DefaultActionProvider(STANDARDIZER, new DefaultActionConfigurer(application)));
        assertEquals(list("profiles", "actionmanager", "-", "help", "licensemanager", "about", "-", "exit"),
                entries(support.createPopupMenu("preferences")));
        // actions the new provider lacks still come from the later one
        assertTrue(support.getAction("next") instanceof NextAction);
        // An unknown menu id gives a null popup.
        assertNull(support.createPopupMenu("nosuchmenu"));
    }

    @Test
    public void menuBarSubMenusToolBarsAndToggleActionsOfTheMetabolizer() {
        Application application = new Application();
        ActionSupport support = new ActionSupport(application, new DefaultActionProvider(
                "/com/beldetia/alchemist/metabolizer/resources/metabolizer-actions.xml", new DefaultActionConfigurer(application)));
        JMenuBar bar = support.createMenuBar();
        // The metabolizer definition gives five top-level menus.
        assertEquals(5, bar.getMenuCount());
        assertEquals("File", bar.getMenu(0).getText());
        // the "calculate" tool bar and the "calculate" action share their identifier
        JToolBar calculate = support.createToolBar("calculate");
        // The tool bar button is named after the action identifier and wraps the very same cached
        // action.
        assertEquals("calculate", calculate.getComponent(0).getName());
        assertSame(support.getAction("calculate"), ((AbstractButton) calculate.getComponent(0)).getAction());
        JMenu view = bar.getMenu(2);
        // The toggle is the last item of the View menu, at index 2.
        JMenuItem toggle = view.getItem(view.getItemCount() - 1);
        assertTrue(toggle instanceof JCheckBoxMenuItem);
        // Selecting the check box item writes SELECTED_KEY on the shared action.
        toggle.setSelected(true);
        assertEquals(Boolean.TRUE, support.getAction("showdisabledmetabolites").getValue(Action.SELECTED_KEY));
    }

    @Test
    public void missingResourceOrClassGivesNoAction() {
        Application application = new Application();
        ActionSupport support = new ActionSupport(application,
                new DefaultActionProvider("/no/such/actions.xml", new DefaultActionConfigurer(application)));
        // A missing resource gives null lookups and an empty menu bar instead of an exception.
        assertNull(support.getAction("next"));
        assertTrue(support.createMenuBar().getMenuCount() == 0);
    }

    private static List<String> entries(JPopupMenu popup) {
        List<String> names = new ArrayList<String>();
        for (Component component : popup.getComponents()) {
            // Separators have no name, so they are listed as "-".
            names.add(component instanceof JSeparator ? "-" : component.getName());
        }
        return names;
    }

    /**
     * A mutable list that compares element by element with the result of entries().
     */
    private static List<String> list(String... items) {
        List<String> list = new ArrayList<String>();
        for (String item : items) {
            list.add(item);
        }
        return list;
    }
}
