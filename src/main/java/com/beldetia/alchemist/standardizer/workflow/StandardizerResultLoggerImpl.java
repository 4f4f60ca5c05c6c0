package com.beldetia.alchemist.standardizer.workflow;

import beldetia.formats.MolExporter;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.concurrent.StandardizerResult;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import com.beldetia.alchemist.utils.filtering.FilteredIndexMap;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the results of a Standardizer run to an MRV log: each record is the
 * standardized molecule with the input structure (MRV) and the applied
 * actions as properties, read back by {@link StandardizerResultFileView}.
 * Results that failed are not logged. The records are mapped for the view's
 * filters while written.
 */
public class StandardizerResultLoggerImpl implements Closeable {

    private final MolExporter exporter;
    private final FilteredIndexMap<MoleculeGraph> filteredIndexMap;

    /**
     * @param outputStream the log stream
     * @param filterMappingStep every how many passing records the filter map
     * keeps a start point
     * @throws IOException if the exporter can not be created
     */
    public StandardizerResultLoggerImpl(OutputStream outputStream, int filterMappingStep) throws IOException {
        exporter = new MolExporter(outputStream, "mrv");
        // The map covers every view filter and keeps a start point every filterMappingStep passing
        // records.
        filteredIndexMap = new FilteredIndexMap<MoleculeGraph>(filterMappingStep, StandardizerResultFileView.Filter.values());
    }

    /**
     * Logs one result.
     *
     * @param result the result of one input record
     */
    public synchronized void log(StandardizerResult result) {
        // Failed or empty results are skipped, so the log can hold fewer records than the input.
        if (result.isExceptionOccured() || result.getStandardized() == null) {
            return;
        }
        // The log properties go on the clone, leaving the result's molecule as it was.
        Molecule molecule = result.getStandardized().cloneMolecule();
        StringBuilder actions = new StringBuilder();
        for (StandardizerAction action : result.getAppliedActions()) {
            if (actions.length() > 0) {
                // The view splits the list on ", ". With no actions the property is empty, which
                // the view counts as unchanged.
                actions.append(", ");
            }
            actions.append(action.getID());
        }
        try {
            molecule.setProperty(StandardizerResultFileView.ORIGINAL_STRUCTURE_PROPERTY,
                    MolExporter.exportToFormat(result.getOriginal(), "mrv"));
            molecule.setProperty(StandardizerResultFileView.APPLIED_ACTIONS_PROPERTY, actions.toString());
            // A record is mapped only after it is written. Synchronized keeps the map in the
            // file's record order.
            exporter.write(molecule);
            filteredIndexMap.map(molecule);
        } catch (IOException e) {
            Logger.getLogger(StandardizerResultLoggerImpl.class.getName()).log(Level.WARNING, "Failed to export molecule", e);
        }
    }

    /**
     * @return the filter index map of the records written so far
     */
    public FilteredIndexMap<MoleculeGraph> getFilteredIndexMap() {
        return filteredIndexMap;
    }

    @Override
    public synchronized void close() throws IOException {
        // Synchronized, so closing waits for a record being written.
        exporter.close();
    }
}
