package beldetia.jep.function;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.jep.ChemFunction;
import beldetia.marvin.io.MolExportException;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Stack;

/**
 * This function is defined to get a string representation for a molecule
 * or for an array of molecules in a given format.
 *
 * The function has the following forms:
 *
 * <code>molstr(mol, format, clean_dim [,atom_filter]) </code>
 *
 * or
 *
 * <code>molstr(mol, format, atom_filter) </code>
 *
 *
 * or
 *
 * <code>molstr(mol, format) </code>
 *
 *
 * The parameters:
 *
 * 1st parameter:<br>
 * <code> mol </code>
 * (optional, can be a Molecule instance, or a Molecule[] instance).
 * If missing, the molecule is taken from the "mol" callback.
 *
 * 2nd parameter:<br>
 * <code>format</code> [a string] the format specifier.
 *
 * 3rd parameter:<br>
 * <code>clean_dim</code> [an int] (optional). The molecule is cleaned with mol.clean(clean_dim, null).
 * It is ignored if the output of the format is not cleanable.
 *
 * <code>atom filter</code> [int[]] (optional). Only the given atoms are kept (passed to mol.clonecopy(int[], ...) method)
 *
 */
public class MolString extends ChemFunction {

    public MolString() {
        // -1 lets the function take a variable number of arguments, which run() sorts by type.
        super(-1);
    }
    
    @Override
    public void run(Stack stack) throws ParseException {
        Molecule mol = null;
        Molecule[] mols = null;
        String format = null;
        int[] filter = null;
        int clean = 0;
        
        // Arguments are sorted by type, not by position. They are popped last to first, so when
        // two arguments share a type, the earliest one given wins.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object param = stack.pop();
            if (param instanceof String) {
                format = (String)param;
            } else if (param instanceof Molecule) {
                mol = (Molecule)param;
            } else if (param instanceof Molecule[]) {
                mols = (Molecule[])param;
            } else if (param instanceof Integer) {
                clean = ((Integer)param).intValue();
            } else if (param instanceof Double) {
                // A double clean dimension is truncated toward zero, e.g. 2.9 becomes 2.
                clean = ((Double)param).intValue();
            } else if (param instanceof int[]) {
                filter = (int[])param;
            } else {
                throw new ParseException("Illegal argument: " + param);
            }
        }
        String result;
        if (format == null) {
            throw new ParseException("Format parameter is not set.");
        }
        // Formats whose output is not cleanable always get clean dimension 0.
        if (!MFileFormatUtil.isOutputCleanable(format)) {
            clean = 0;
        }
        if (mol == null && mols == null) {
            // take callback molecule
            mol = (Molecule)callback("mol", null);
            if (mol == null) {
                throw new ParseException("No input molecule.");
            } 
        }
        // A single molecule takes precedence, and a Molecule[] given with it is ignored.
        if (mol != null) {
            // An empty filter counts as no filter, and the whole molecule is kept.
            if (filter == null || filter.length == 0) {
                // Cleaning is done on a clone, so the caller's molecule keeps its coordinates.
                Molecule clone = mol.cloneMolecule();
                clone.clean(clean, null);
                result = clone.toFormat(format);
            } else {
                Molecule fmol = new Molecule();
                mol.clonecopy(filter, fmol);
                fmol.clean(clean, null);
                result = fmol.toFormat(format);
            }
            stack.push(result);
        } else if (mols != null) {
            String molString = null;
            try {
                molString = exportMolecules(mols, format, clean);
            } catch (IOException e) {
                throw new ParseException(e);
            }
            stack.push(molString);
        } else {
            throw new ParseException("No input molecule(s).");
        }
    }

    /**
     * All molecules go through one exporter, so the result is a single string in the given format.
     * The atom filter does not apply to arrays.
     */
    private static String exportMolecules(Molecule[] mols, String fmtWithOpts, int cleanDim) throws MolExportException, IllegalArgumentException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(baos, fmtWithOpts);
        exporter.setClean(cleanDim, null);
        for (Molecule mol : mols) {
            exporter.write(mol);
        }
        // The exporter is closed before the buffer is read, so the string is taken only after it
        // has finished.
        exporter.close();
        return baos.toString();
    }

}
