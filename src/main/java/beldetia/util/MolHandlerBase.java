package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import com.google.common.annotations.Beta;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Class for working with 2D and 3D molecules in Java bindings.
 */

@Beta
public class MolHandlerBase extends ErrorHandler {

    private static MolFormatException toMolFormatException(Exception ex,
            int lineno) {
        // A line number of 0 or less means the position is unknown and no line prefix is added.
        // For example, line 12 gives "Line 12: " followed by the message.
        StringBuffer msg = new StringBuffer();
        if (lineno > 0) {
            msg.append("Line " + lineno);
            msg.append(": ");
        }
        msg.append(ex.toString());
        return new MolFormatException(msg.toString());
    }

    /**
     * Molecule mol.
     */
    protected Molecule mol = null;

    /**
     * <code>true</code> if molecules are imported in query mode.
     */
    protected boolean queryMode = false;

    /**
     * Creates an empty MolHandler.
     */
    public MolHandlerBase() {
    }

    /**
     * Creates a MolHandler for the specified molecule source and sets the query
     * mode to the specified value.
     * 
     * @param molecule
     *            a {@link String}
     * @param queryMode
     *            a <code>boolean</code> indicating if the molecule should be
     *            imported in query mode
     * @throws MolFormatException if an import error occurs
     */
    public MolHandlerBase(String molecule, boolean queryMode)
            throws MolFormatException {
        setQueryMode(queryMode);
        setMolecule(molecule);
    }

    /**
     * Returns the molecule of the handler.
     * 
     * @return the molecule of the handler
     */
    public Molecule getMolecule() {
        return mol;
    }

    /**
     * Sets a molecule source. The molecule source can be a molecule in any of
     * the formats that are supported by {@link beldetia.formats.MolImporter 
     * MolImporter}.
     * 
     * @param molecule a <code>string</code>
     * @throws MolFormatException if an import error occurs
     */
    public void setMolecule(String molecule) throws MolFormatException {
        // The string is converted with the platform default charset, and a null string throws
        // NullPointerException.
        mol = importMol(molecule.getBytes());
    }

    /**
     * Parses a byte array to obtain a molecule. The molecule is imported
     * according to the current query mode.
     * 
     * @param b
     *            byte array
     * @return molecule, an empty one for an empty array, <code>null</code>
     *         for <code>null</code>
     * @throws MolFormatException if an import error occurs
     */
    protected Molecule importMol(final byte[] b) throws MolFormatException {
        if (b == null) {
            return null;
        }
        if (b.length == 0) {
            return new Molecule();
        }
        MolInputStream mis = null;
        try {
            // The streams are closed in reverse order of opening, even when read() throws.
            mis = new MolInputStream(new ByteArrayInputStream(b));
            try {
                MolImporter mi = new MolImporter(mis);
                try {
                    mi.setQueryMode(queryMode);
                    return mi.read();
                } finally {
                    mi.close();
                }
            } finally {
                mis.close();
            }
        } catch (MolFormatException ex) {
            // rethrow unchanged, so it is not wrapped below
            throw ex;
        } catch (IOException ex) {
            ex.printStackTrace();
            // The line count is reported only when the stream was created, so that a failure in
            // opening it leaves the count at 0.
            int l = mis != null ? mis.getLineCount() : 0;
            throw toMolFormatException(ex, l);
        }
    }

    /**
     * Sets whether molecules are imported in query mode or plain mode.
     * Query mode can not be changed for a molecule after import.
     * 
     * @param q a <code>boolean</code>
     */
    public void setQueryMode(boolean q) {
        queryMode = q;
    }

}
