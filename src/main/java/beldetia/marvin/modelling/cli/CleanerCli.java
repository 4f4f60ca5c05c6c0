/*
 * Runs 3D cleaning over one or more structures given on the command line, writes each successfully
 * cleaned molecule as SDF and reports the ones that fail. Arguments are bound into
 * CleanerCliParameters by JCommander; the help flags only print usage text and return. Input is
 * either one inline source or records read from a location and split by a format-specific
 * segmenter. Each record becomes a Molecule, goes through Clean3D with the user's option string,
 * and is written to the output sink on success. Failing records are echoed to stderr and, when an
 * error location is given, copied to an error sink.
 */
package beldetia.marvin.modelling.cli;

import beldetia.calculations.clean.Clean3D;
import beldetia.formats.MolFormatException;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.struc.Molecule;

import com.beust.jcommander.JCommander;
import com.beldetia.calculations.common.ConsolePO;
import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.calculations.io.CloseableIterator;
import com.beldetia.calculations.io.CloseableIterators;
import com.beldetia.calculations.io.CloseableSink;
import com.beldetia.calculations.io.CloseableStringSink;
import com.beldetia.calculations.io.Segmenter;
import com.beldetia.calculations.io.Segmenters;
import com.beldetia.calculations.io.StructureRecord;
import com.beldetia.calculations.io.StructureRecords;
import com.beldetia.calculations.io.formats.SmilesSegmenter;
import com.beldetia.calculations.util.CloseableLineIterator;
import com.beldetia.calculations.util.CmdlineUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Iterators;

import java.io.IOException;

public final class CleanerCli {
    private CleanerCli() {}

    public static void main(final String[] args) throws MolFormatException, IOException {
        final CleanerCliParameters p = new CleanerCliParameters();
        final JCommander jc = new JCommander(p, args);
        jc.setProgramName(CleanerCli.class.getName());

        // With h3d set, the general usage is followed by the Clean3D option-string help. Either
        // flag ends the run before any input is opened.
        if (p.help || p.h3d) {
            jc.usage();
            System.out.println();
            if (p.h3d) {
                System.out.println("Clean3D options string help");
                System.out.println();
                System.out.println(CleanArgs.getDefaultHelpMessage());
            }
            return;
        }
        if (p.in == null && p.src == null) {
            System.err.println("ERROR! No structure source specified.");
            System.exit(1);
        }
        // Only a warning: processing continues, and because p.src is tested first below, the
        // inline structure is the one processed.
        if (p.in != null && p.src != null) {
            System.err.println("ERROR! Both inline and file/stream input is specified.");
        }

        String srclabel;
        // Setup input
        final CloseableIterator<StructureRecord> structures; 
        final Optional<CloseableStringSink> err;
        if (p.src != null) {
            srclabel = "inline structure";
            structures = CloseableIterators.wrap(Iterators.singletonIterator(
                    StructureRecords.ofSource(p.src, null)));
            // The Optional is empty-checked in the loop and in finally, so error copying and
            // closing are skipped when it holds nothing.
            err = new SmilesSegmenter().optionalComposer(
                    CmdlineUtils.printStreamFromNullableLocation(p.err));
        } else { //p.in != null
            srclabel = p.in;
            // Lines from p.in are grouped into per-structure segments by the segmenter for format
            // p.inf. Each segment is then wrapped as a StructureRecord tagged with that
            // segmenter's format name.
            final Segmenter inSegmenter = Segmenters.ofFormat(p.inf);
            final CloseableLineIterator inputLines = CmdlineUtils.lineIteratorFromLocation(p.in);
            structures = CloseableIterators.wrapTransformed(
                        inputLines,
                        inSegmenter.segmentsFunction())
                    .transform(StructureRecords.ofSourceFunction(inSegmenter.getCxnFormatName()));
            err = inSegmenter.optionalComposer(
                            CmdlineUtils.printStreamFromNullableLocation(p.err));
        }
        // Setup output
        final CloseableSink<Molecule> out = Segmenters.ofFormat("sdf").composer(
                CmdlineUtils.printStreamFromLocation(p.out)).transform(
                        Segmenters.molExporter("sdf"));

        try {
            final SubProgressObserver po = new ConsolePO("CLean3D of " + srclabel);
            // One-based running index of the current record, used only in error messages.
            int no = 0;
            while (structures.hasNext()) {
                no++;
                final StructureRecord s = structures.next();
                boolean ok = true;
                try {
                    final Molecule m = s.getMolecule();
                    final Clean3D cleaner = new Clean3D();
                    // Any non-zero return state counts as failure, and the molecule is not written
                    // to out.
                    final int ret = cleaner.optimization3D(m, p.opts, null);
                    if (ret != 0) {
                        System.err.println("Error @ structure #" + no + ": return state is " + ret);
                        ok = false;
                    } else {
                        out.put(m);
                    }
                } catch (Exception e) {
                    System.err.println("Error @ structure #" + no + ": Exception " +
                            e.getMessage());
                    e.printStackTrace();
                    ok = false;
                }
                // Both failure paths meet here, so the raw source text is what gets reported and
                // copied, not the half-processed molecule.
                if (!ok) {
                    System.err.println("Structure causing error:");
                    System.err.println(s.getSource());
                    if (err.isPresent()) {
                        err.get().put(s.getSource());
                    }
                }
                // Progress advances once per record, failed or not.
                po.worked(1L);
            }
        } finally {
            // The iterator and both sinks are closed even if the loop throws, so buffered output
            // reaches its destination.
            structures.close();
            out.close();
            if (err.isPresent()) err.get().close();
        }
    }
}
