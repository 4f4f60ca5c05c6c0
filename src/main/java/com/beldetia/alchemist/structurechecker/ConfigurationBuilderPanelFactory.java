/*
 * Builds the structure-checker configuration builder panel. It takes the checkers a
 * CheckerFixerFactory offers, sorts them by descriptor name and wraps each one. It presets each
 * wrapper's fix mode, and attaches one static handler that converts between wrapper items and the
 * XML configuration format.
 */
package com.beldetia.alchemist.structurechecker;

import beldetia.checkers.FixMode;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.checkers.runner.configuration.writer.XMLBasedConfigurationWriter;
import beldetia.structurechecker.factory.CheckerFixerFactory;

import com.beldetia.alchemist.configbuilder.ConfigurationHandler;
import com.beldetia.alchemist.configbuilder.Item;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;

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

public final class ConfigurationBuilderPanelFactory {

    /**
     * Orders checkers by descriptor name ignoring case, so "aromaticity" sorts before "Bond".
     */
    public static final Comparator<StructureChecker> STRUCTURE_CHECKER_COMPARATOR = new Comparator<StructureChecker>() {

        @Override
        public int compare(final StructureChecker o1, final StructureChecker o2) {
            return o1.getDescriptor().getName().compareToIgnoreCase(o2.getDescriptor().getName());
        }
    };

    /**
     * One stateless handler instance is shared by every panel this factory creates.
     */
    private static final ConfigurationHandler CONFIGURATION_HANDLER = new ConfigurationHandler() {

        // Open and save dialogs using this filter show only files ending in .xml.
        private final FileFilter fileFilter = new FileNameExtensionFilter("Structure Checker configuration file (*.xml)", "xml");

        @Override
        public void writeConfiguration(final List<Item> items, final OutputStream output) {
            final List<StructureChecker> checkerList = new ArrayList<StructureChecker>(items.size());
            for (Item item : items) {
                if (item instanceof StructureCheckerWrapper) {
                    checkerList.add(((StructureCheckerWrapper) item).getStructureChecker());
                } else {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not write item, it is not a wrapped checker: " + item);
                }
            }
            new XMLBasedConfigurationWriter().writeConfiguration(checkerList, output);
        }

        @Override
        public List<Item> readConfiguration(final InputStream input) {
            final List<StructureChecker> checkerList = new XMLBasedConfigurationReader(input).getCheckerList();
            final List<Item> wrapperList = new ArrayList<Item>(checkerList.size());
            for (StructureChecker checker : checkerList) {
                wrapperList.add(new StructureCheckerWrapper(checker));
            }
            return wrapperList;
        }

        @Override
        public FileFilter getFileFilter() {
            return fileFilter;
        }
    };

    public static ConfigBuilderPanel createConfigBuilderPanel() {
        return createConfigBuilderPanel(CheckerFixerFactory.getInstance());
    }

    public static ConfigBuilderPanel createConfigBuilderPanel(final CheckerFixerFactory factory) {
        final List<StructureChecker> checkers = factory.getAvailableCheckers();
        // Sorts the list returned by the factory in place before the wrappers are built, so the
        // panel lists the checkers alphabetically.
        Collections.sort(checkers, STRUCTURE_CHECKER_COMPARATOR);
        final StructureCheckerWrapper[] items = new StructureCheckerWrapper[checkers.size()];
        StructureChecker checker;
        for (int ii = 0; ii < items.length; ii++) {
            checker = checkers.get(ii);
            items[ii] = new StructureCheckerWrapper(checker);
            // A checker with no compatible fixer is set to ASK. Otherwise it is set to FIX, and
            // the first compatible fixer's class name becomes its fixer.
            if (items[ii].getCompatibleFixers().isEmpty()) {
                items[ii].getStructureChecker().getDescriptor().setFixMode(FixMode.ASK);
            } else {
                items[ii].getStructureChecker().getDescriptor().setFixMode(FixMode.FIX);
                items[ii].getStructureChecker().getDescriptor().setFixerClassName(items[ii].getCompatibleFixers().get(0).getClass().getName());
            }
        }

        final ConfigBuilderPanel panel = new ConfigBuilderPanel(items);

        panel.setConfigurationHandler(CONFIGURATION_HANDLER);

        return panel;
    }

    /**
     * Only the static methods are meant to be used, so no instance can be made.
     */
    private ConfigurationBuilderPanelFactory() {
    }
}
