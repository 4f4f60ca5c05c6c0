package com.beldetia.calculations.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolFormatException;

import com.beldetia.calculations.io.CloseableIterator;
import com.beldetia.calculations.io.CloseableIterators;
import com.beldetia.calculations.io.CloseableSink;
import com.beldetia.calculations.io.Segmenter;
import com.beldetia.calculations.io.Segmenters;
import com.beldetia.calculations.io.StructureRecord;
import com.beldetia.calculations.io.StructureRecords;
import com.beldetia.calculations.util.cellfield.CellField;
import com.beldetia.calculations.util.cellfield.CellFields;
import com.beldetia.calculations.util.cellfield.Column;
import com.beldetia.calculations.util.cellfield.Row;

import beldetia.struc.Molecule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The command-line input and output the calculation tools (e.g. the Clean 3D command line) rest
 * on: locations through the command-line context service, structure records split from files,
 * molecules written back, and the cell field service.
 */
public class CmdlineIOTest {

    /**
     * Splits the file's lines into records by the format's segmenter and keeps each record's
     * source text.
     */
    private static List<StructureRecord> records(String path, String format) throws Exception {
        Segmenter s = Segmenters.ofFormat(format);
        CloseableIterator<StructureRecord> it = CloseableIterators.wrapTransformed(
                CmdlineUtils.lineIteratorFromLocation(path), s.segmentsFunction())
                .transform(StructureRecords.ofSourceFunction(s.getCxnFormatName()));
        List<StructureRecord> list = new ArrayList<>();
        while (it.hasNext()) {
            list.add(it.next());
        }
        it.close();
        return list;
    }

    @Test
    public void smilesRecordsInSdfRecordsOut() throws Exception {
        File dir = Files.createTempDirectory("cmdline").toFile();
        File in = new File(dir, "in.smi");
        // Four lines: a named SMILES, an empty line, benzene and text that is not SMILES.
        Files.write(in.toPath(), "CCO ethanol\n\nc1ccccc1\nnot a smiles\n".getBytes(StandardCharsets.UTF_8));
        List<StructureRecord> recs = records(in.getPath(), "smiles");
        // the empty line is no record
        assertEquals(3, recs.size());
        assertEquals("C2H6O", recs.get(0).getMolecule().getFormula());
        try {
            // The structure is parsed only when getMolecule is called, so a bad record fails there
            // and not while the file is split.
            recs.get(2).getMolecule();
            fail("a wrong record was read");
        } catch (MolFormatException e) {
            // refused
        }

        File out = new File(dir, "out.sdf");
        // Each molecule is exported to SDF text first, and the composer then writes that text to
        // the file.
        CloseableSink<Molecule> sink = Segmenters.ofFormat("sdf")
                .composer(CmdlineUtils.printStreamFromLocation(out.getPath()))
                .transform(Segmenters.molExporter("sdf"));
        sink.put(recs.get(0).getMolecule());
        sink.put(recs.get(1).getMolecule());
        // Closed before reading back so that every written record is in the file.
        sink.close();
        List<StructureRecord> back = records(out.getPath(), "sdf");
        assertEquals(2, back.size());
        assertEquals("C6H6", back.get(1).getMolecule().getFormula());
        // Each SDF record's source ends with the $$$$ delimiter, and the file begins with the
        // first record's text.
        assertTrue(back.get(0).getSource().trim().endsWith("$$$$"));
        assertTrue(CmdlineUtils.stringFromLocation(out.getPath()).startsWith(back.get(0).getSource()));
        assertTrue(CmdlineUtils.isFileExists(out.getPath()));
        assertFalse(CmdlineUtils.isFileExists(new File(dir, "none").getPath()));
        // A null location gives an empty Optional rather than a stream.
        assertFalse(CmdlineUtils.printStreamFromNullableLocation(null).isPresent());
    }

    @Test(expected = IllegalArgumentException.class)
    public void formatsWithoutSegmenterAreRefused() {
        // Formats without a segmenter, such as pdb, make ofFormat throw IllegalArgumentException.
        Segmenters.ofFormat("pdb");
    }

    @Test
    public void cellFieldFromTheService() {
        CellField f = CellFields.create();
        Column<String> name = f.addStringColumn("name");
        Column<Integer> count = f.addIntegerColumn("count");
        Row r0 = f.addRow();
        Row r1 = f.addRow();
        // A cell can be set through the field or through the column.
        f.set(r1, name, "second");
        count.set(r0, 3);
        assertEquals(2, f.getRowCount());
        assertNull(f.get(r0, name));
        assertEquals("second", name.get(f.getRow(1)));
        // indexOf gives the row's position in the order the rows were added.
        assertEquals(1, f.indexOf(r1));
        assertEquals(2, f.getColumns().size());
        // unset cells read as null, one entry per row
        assertEquals(java.util.Arrays.asList(null, "second"), name.asList());
        assertEquals(java.util.Arrays.asList(3, null), count.asList());
    }
}
