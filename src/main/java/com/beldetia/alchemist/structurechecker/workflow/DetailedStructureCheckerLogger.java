package com.beldetia.alchemist.structurechecker.workflow;

import beldetia.checkers.logger.PropertyCheckerLogger;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.alchemist.utils.filtering.FilteredIndexMap;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extension of {@link PropertyCheckerLogger}. It is used to create the report
 * mrv file, containing the original {@link Molecule}s (the molecules saved in {@link #onFirstCheck})
 * and the result of the structurechecking (the molecules in {@link #onLastCheck}).
 */
class DetailedStructureCheckerLogger extends PropertyCheckerLogger implements Closeable, Flushable {

    private final MolExporter exporter;
    private Molecule molecule = null;
    private final FilteredIndexMap<MoleculeGraph> filteredIndexMap;

    /**
     * Creates a new {@link DetailedStructureCheckerLogger}.
     *
     * @param outputStream the target stream, where the molecules are exported
     * @param filterMappingStep the mapping step passed to the {@link FilteredIndexMap}
     *
     * @throws IOException if the {@link MolExporter MolExporter's} creation failed
     */
    protected DetailedStructureCheckerLogger(final OutputStream outputStream, final int filterMappingStep) throws IOException {
        exporter = new MolExporter(outputStream, "mrv");
        filteredIndexMap = new FilteredIndexMap<>(filterMappingStep, StructureCheckerResultFileView.Filter.values());
    }

    @Override
    public void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        // The first-check molecule is cloned before the superclass sees it, so later checks cannot
        // change the copy kept as the original structure.
        this.molecule = molecule.cloneMolecule();
        super.onFirstCheck(molecule, resultList);
    }

    @Override
    public void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        // The result is exported from a clone, leaving the caller's molecule untouched by the
        // property set below.
        final Molecule mol = molecule.cloneMolecule();
        super.onLastCheck(mol, resultList);
        try {
            // The original is embedded as an mrv string property, so each exported record carries
            // both structures; this assumes onFirstCheck ran before this call.
            mol.setProperty("Original Structure", MolExporter.exportToFormat(this.molecule, "mrv"));
            exporter.write(mol);
            // Mapping happens only after a successful write, keeping filtered indices in step with
            // the exported records.
            filteredIndexMap.map(mol);
        } catch (IOException exception) {
            Logger.getLogger(DetailedStructureCheckerLogger.class.getName()).log(Level.WARNING, "Failed to export molecule", exception);
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the exporter ends the report file; flush only pushes pending output.
        exporter.close();
    }

    @Override
    public void flush() throws IOException {
        exporter.flush();
    }

    public FilteredIndexMap<MoleculeGraph> getFilteredIndexMap() {
        return filteredIndexMap;
    }
}
