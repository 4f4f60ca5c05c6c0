package com.beldetia.alchemist.standardizer;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.StandardizerActionFactory;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.reader.StandardizerConfigurationReader;
import beldetia.standardizer.configuration.reader.StandardizerXMLReader;
import beldetia.standardizer.configuration.writer.StandardizerConfigurationWriter;
import beldetia.standardizer.configuration.writer.StandardizerXMLWriter;
import beldetia.util.DotfileUtil;

import com.beldetia.alchemist.configbuilder.ConfigurationHandler;
import com.beldetia.alchemist.configbuilder.Item;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Constructs a standardizer specific {@link ConfigBuilderPanel}.
 *
 */
public final class ConfigurationBuilderPanelFactory {

    /**
     * Rebuilt by reloadConfiguration; createStandardizerPanel reads it, and the handler's reader
     * picks up the latest instance on each read.
     */
    private static StandardizerActionFactory factory;

    public static final Comparator<StandardizerAction> STANDARDIZER_COMPARATOR;

    private static final ConfigurationHandler CONFIGURATION_HANDLER;

    static {
        // Runs first so the factory exists before any panel or reader can use it.
        reloadConfiguration();
        STANDARDIZER_COMPARATOR = new Comparator<StandardizerAction>() {
            @Override
            public int compare(StandardizerAction o1, StandardizerAction o2) {
                // Ordering ignores case, so "acid" and "Alkali" sort alphabetically regardless of
                // capitals.
                return o1.getDescriptor().getName().compareToIgnoreCase(o2.getDescriptor().getName());
            }
        };
        CONFIGURATION_HANDLER = new ConfigurationHandler() {

            private final FileFilter fileFilter
                    = new FileNameExtensionFilter("Standardizer configuration file (*.xml)", "xml");

            private final StandardizerConfigurationWriter writer = new StandardizerXMLWriter();

            @Override
            public void writeConfiguration(List<Item> standardizerActions, OutputStream output) {
                // Only wrapped standardizer actions can be written; other items are logged and
                // skipped rather than failing the whole save.
                final StandardizerConfiguration configuration = new StandardizerConfiguration();
                for (Item item : standardizerActions) {
                    if (item instanceof StandardizerActionWrapper) {
                        configuration.addAction(((StandardizerActionWrapper) item).getStandardizerAction());
                    } else {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING,
                                "Can not write item, it is not a wrapped standardizer action: " + item);
                    }
                }
                writer.writeConfiguration(configuration, output);
            }

            @Override
            public List<Item> readConfiguration(InputStream input) {
                // Uses the factory current at read time, so actions added by a later
                // reloadConfiguration are recognised.
                final StandardizerConfigurationReader reader = new StandardizerXMLReader(input, factory);
                final List<StandardizerAction> actionList = reader.getConfiguration().getActions();
                // Every read action becomes a new wrapper, in the order the configuration lists
                // them.
                final List<Item> wrapperList = new ArrayList<Item>(actionList.size());
                for (StandardizerAction action : actionList) {
                    wrapperList.add(new StandardizerActionWrapper(action));
                }
                return wrapperList;
            }

            @Override
            public FileFilter getFileFilter() {
                return fileFilter;
            }
        };
    }

    /**
     * <p>
     * Recreates and fills the standardizer action factory with the actions
     * provided by the following sources in order:
     * </p>
     * <ol>
     * <li>Default standardizers</li>
     * <li>User defined standardizers read from the <code>userdefinedstandardizers.xml</code> dotfile, if it can be opened</li>
     * <li>Pre-configured transformations</li>
     * </ol>
     * <p>
     * This method should be called after the user defined standardizers
     * have been modified so that the configuration panels created by
     * {@link #createStandardizerPanel()} remain up to date.
     * </p>
     */
    public static synchronized void reloadConfiguration() {
        // Sources are added in order: defaults, then user defined, then preconfigured
        // transformations.
        final StandardizerActionFactory.Builder builder = new StandardizerActionFactory.Builder();

        builder.add(ConfigurationBuilderPanelFactory.class.getResourceAsStream(
                "/beldetia/standardizer/resource/defaultstandardizerconfig.xml"));

        // A missing or unreadable dotfile is ignored; only the bundled resources are then used.
        try {
            builder.add(DotfileUtil.open("userdefinedstandardizers.xml"));
        } catch (final IOException e) {
            // user defined standardizers are optional
        }

        builder.add(ConfigurationBuilderPanelFactory.class.getResourceAsStream(
                "/beldetia/standardizer/resource/preconfiguredtransformations.xml"));

        // Replaced in one assignment; panels built earlier keep the actions they were built with.
        factory = builder.build();
    }

    /**
     * Creates a {@link ConfigBuilderPanel} to edit standardizer configurations.
     * @return a standardizer specific {@link ConfigBuilderPanel}
     */
    public static ConfigBuilderPanel createStandardizerPanel() {
        return createConfigBuilderPanel(factory);
    }

    /**
     * Creates a {@link ConfigBuilderPanel} to edit standardizer configurations.
     * Deprecated actions are left out.
     * @param factory provider of the available standardizer actions
     * @return a standardizer specific {@link ConfigBuilderPanel}
     */
    public static ConfigBuilderPanel createConfigBuilderPanel(StandardizerActionFactory factory) {
        List<StandardizerAction> actions = factory.getAvailableStandardizerActions();
        // Sorts the list returned by the factory in place, by name ignoring case.
        Collections.sort(actions, STANDARDIZER_COMPARATOR);

        List<StandardizerActionWrapper> items = new ArrayList<>(actions.size());

        for (StandardizerAction action : actions) {
            // Checks the annotation on the action's runtime class, so subclasses marked deprecated
            // are hidden even if the interface is not.
            if (!action.getClass().isAnnotationPresent(Deprecated.class)) {
                items.add(new StandardizerActionWrapper(action));
            }
        }

        final ConfigBuilderPanel panel = new ConfigBuilderPanel(items.toArray(new StandardizerActionWrapper[items.size()]));
        // All panels share one handler instance for reading and writing.
        panel.setConfigurationHandler(CONFIGURATION_HANDLER);

        return panel;
    }

    private ConfigurationBuilderPanelFactory() {}
}
