package com.beldetia.alchemist.standardizer.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.concurrent.StandardizerResult;
import beldetia.standardizer.configuration.reader.StandardizerActionStringReader;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import com.beldetia.alchemist.standardizer.workflow.StandardizerResultFileView.Filter;
import com.beldetia.alchemist.utils.filtering.FilteredIndexMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The Standardizer wizard's result log: records carry the input
 * structure and the applied actions, and the view's filters split changed and
 * unchanged records; the wizard state survives the profile store.
 */
public class StandardizerResultLogTest {

    /**
     * Three results go in: benzene that the aromatize action changed, ethanol copied unchanged
     * with no actions, and ethanol whose standardization failed.
     */
    @Test
    public void logKeepsInputAndAppliedActionsAndFiltersChangedRecords() throws Exception {
        StandardizerAction aromatize = new StandardizerActionStringReader("aromatize").getConfiguration().getActions().get(0);
        Molecule benzene = MolImporter.importMol("C1=CC=CC=C1");
        Molecule ethanol = MolImporter.importMol("CCO");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandardizerResultLoggerImpl logger = new StandardizerResultLoggerImpl(out, 1);
        logger.log(new StandardizerResult(benzene, MolImporter.importMol("c1ccccc1"), Collections.singletonList(aromatize)));
        logger.log(new StandardizerResult(ethanol, ethanol.cloneMolecule(), Collections.<StandardizerAction>emptyList()));
        // A result that carries an exception is neither indexed nor written, so both the filter
        // counts and the records read back stay at two.
        logger.log(new StandardizerResult(ethanol, new IllegalStateException("broken")));
        logger.close();

        FilteredIndexMap<MoleculeGraph> map = logger.getFilteredIndexMap();
        // Filter.None counts every indexed record. Changed and Unchanged split them one each,
        // because benzene has an applied action and ethanol has none.
        assertEquals(2, map.getFilteredDataCount(Filter.None));
        assertEquals(1, map.getFilteredDataCount(Filter.Changed));
        assertEquals(1, map.getFilteredDataCount(Filter.Unchanged));

        MolImporter importer = new MolImporter(new ByteArrayInputStream(out.toByteArray()));
        List<Molecule> records = new ArrayList<Molecule>();
        // Reads the written records back until read() returns null.
        for (Molecule m = importer.read(); m != null; m = importer.read()) {
            records.add(m);
        }
        importer.close();
        assertEquals(2, records.size());
        assertTrue(Filter.Changed.check(records.get(0)));
        assertFalse(Filter.Changed.check(records.get(1)));
        assertTrue(Filter.Unchanged.check(records.get(1)));
        // The applied-actions property holds the ID of the single applied action.
        assertEquals(aromatize.getID(), records.get(0).getProperty(StandardizerResultFileView.APPLIED_ACTIONS_PROPERTY));
        // The original-structure property holds the input as text; importing it gives back
        // benzene's six ring atoms.
        Molecule original = MolImporter.importMol(records.get(0).getProperty(StandardizerResultFileView.ORIGINAL_STRUCTURE_PROPERTY));
        assertEquals(6, original.getAtomCount());
    }

    @Test
    public void stateCopiesAreIndependentAndLongConfigurationsSurviveAsLines() {
        StringBuilder xml = new StringBuilder();
        // Grows the configuration past 20000 characters. At no more than 8192 characters a line it
        // needs three lines: two full lines hold only 16384.
        while (xml.length() < 20000) {
            xml.append("<Aromatize ID=\"a").append(xml.length()).append("\"/>");
        }
        StandardizerState state = new StandardizerState();
        state.setInputFiles(new File[]{new File("in.sdf")});
        state.setConfiguration(xml.toString());
        state.setOutputFormat("sdf");

        String[] lines = state.getConfigurationLines();
        assertEquals(3, lines.length);
        for (String line : lines) {
            assertTrue(line.length() <= 8192);
        }
        StandardizerState restored = new StandardizerState();
        restored.setInputFiles(new File[]{new File("in.sdf")});
        restored.setOutputFormat("sdf");
        // Setting the lines rebuilds the same configuration text, so the restored state equals the
        // original.
        restored.setConfigurationLines(lines);
        assertEquals(state, restored);

        // The clone has its own input-file array, so writing into the copy's array leaves the
        // original's first file as it was.
        StandardizerState copy = state.clone();
        assertNotSame(state.getInputFiles(), copy.getInputFiles());
        copy.getInputFiles()[0] = new File("other.sdf");
        copy.setIgnoringErrors(true);
        assertEquals(new File("in.sdf"), state.getInputFiles()[0]);
        assertFalse(state.equals(copy));
    }
}
