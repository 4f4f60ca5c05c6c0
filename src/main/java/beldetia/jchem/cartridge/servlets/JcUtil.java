package beldetia.jchem.cartridge.servlets;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * This <tt>JcUtil</tt> class implements some utilities for the servlets.
 * <p><tt>JcUtil</tt> methods can handle parameter strings.
 */
public class JcUtil {

    public static final Logger logger = Logger.getLogger(JcUtil.class.getName());

    /** Disables instantiation of this class. */
    private JcUtil() {}

    /**
     * Cuts out the parameter part from the string data.
     * @param data the string the parameter to get from
     * @param start start of the parameter
     * @param stop end of the parameter; it should occur after the start parameter is reached
     * @return parameter string
     */
    public static String extractParam(String data, String start, String stop) {
        // Both markers are searched from the start of data, so stop must first occur after start,
        // or substring throws; if start is absent, startPos becomes start.length() - 1.
        int startPos = data.indexOf(start) + start.length();
        int stopPos = data.indexOf(stop);
        return data.substring(startPos, stopPos);
    }

    /**
     * Returns the (lower case) character following the option name in the options string.
     * @param options the options string
     * @param optionName the option name
     */
    static char[] getOptionValue(String options, String optionName) {
        if (options == null) return null;
        options = options.toLowerCase();
        optionName = optionName.toLowerCase();

        // Plain substring match, so an option name contained inside another option name matches
        // there first.
        int startIx = options.indexOf(optionName);
        if (startIx < 0) return null;

        int optIx = startIx + optionName.length();
        // Throws StringIndexOutOfBoundsException when the option name ends the string with no
        // value character after it.
        String optString = options.substring(optIx, optIx + 1);
        char[] carr = new char[1];
        carr[0] = optString.toCharArray()[0];
        return carr;
    }

    /**
     * Returns the boolean option value ('y' or 'n').
     * If the option value is not defined, then defaultValue is returned;
     * if it is neither 'y' nor 'n', it throws an {@link IllegalArgumentException}.
     * @param options the options string
     * @param defaultValue the default value returned when the option string
     * does not contain the option value
     */
    static boolean getBooleanOptionValue(String options, String optionName,
                                         boolean defaultValue) {

        char[] carr = getOptionValue(options, optionName);
        if (carr == null) {
            return defaultValue;
        } else {
            switch (carr[0]) {
                case 'y':
                    return true;
                case 'n':
                    return false;
                default:
                    // Always throws; the return below only satisfies the compiler.
                    throwBadOptionValueException(carr, optionName);
                    return false;
            }
        }
    }

    static void throwBadOptionValueException(char[] carr, String optionName) {
        throw new IllegalArgumentException("Option " + new String(carr) + " for " + optionName);
    }

    /**
     * Cuts out the parameter part from the string data. An empty string or
     * the string "null" will be returned as java null.
     * @param data the string the parameter to get from
     * @param start begin index of the parameter
     * @param stop end index of the parameter
     * @return parameter string
     */
    public static final String extractNormalizedParam(String data, int start, int stop) {
        // Indices are taken as given, so out of range values throw from substring.
        return checkNormalizeNullParam(data.substring(start, stop));
    }

    public static final String checkNormalizeNullParam(String param) {
        if (param == null) {
            return null;
        }
        // An empty string and the literal "null" both become Java null, e.g. from a text encoded
        // parameter.
        if (param.length() == 0) {
            return null;
        }
        else if (param.equals("null")) {
            return null;
        } else {
            return param;
        }
    }
    
    /**
     * Replaces the contents of the given file with the given molecule
     * contents.
     * @param structure The molecule string.
     * @param fileName The output file to write to.
     */
    public static void writeToFile(String structure, String fileName) throws IOException {
        File f = new File(fileName);
        if (!f.exists()) {
            f.createNewFile();
        }
        // FileWriter truncates an existing file and creates a missing one, so the exists check is
        // not what makes the file appear; the platform default charset is used.
        FileWriter fw = new FileWriter(f);
        fw.write(structure);
        fw.close();        
    }


    /**
     * Exports the product molecule array to a BlockingQueue with the given output format.
     * @param lbq the queue receiving the exported products
     * @param molecules a Molecule or a Molecule array
     * @param outFormat the output format
     * @param separateOutMols Indicates whether the products should be put in the
     * BlockingQueue in separate or in one record
     * @param productIds ids appended to the separately exported products, or null
     */
    public static final void exportProducts(LinkedBlockingQueue<Object> lbq, Object molecules, String outFormat, boolean separateOutMols, String[] productIds) throws Exception {
        // Ids can only be attached one by one, so combining them into one record is rejected
        // before any work is done.
        if (productIds != null && !separateOutMols) {
            throw new IllegalArgumentException("Mol property can be sent back separately only when mols are in separate records");
        }
        // A null input adds nothing to the queue.
        if (molecules == null) {
            return;
        }
        String prod = null;
        if (molecules instanceof Molecule[]) {
            Molecule[] mols = (Molecule[]) molecules;
            if (separateOutMols) {
                for (int ix = 0; ix < mols.length; ix++) {
                    prod = MolExporter.exportToFormat(mols[ix], outFormat);
                    // Each record becomes the exported text, the marker {molprop}, then the id at
                    // the same index; productIds must be at least as long as mols.
                    if (productIds != null) {
                        prod += "{molprop}";
                        prod += productIds[ix];
                    }
                    lbq.put(prod);
                }
            } else {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                MolExporter exporter = new MolExporter(bout, outFormat);
                for (int ix = 0; ix + 1 <= mols.length; ix++) {
                    exporter.write(mols[ix]);
                }
                // All molecules go into one queue entry; an empty array still puts one entry,
                // built from zero bytes.
                prod = ByteArrayConverterUtil.convertToString(bout.toByteArray());
                lbq.put(prod);
            }
        } else if (molecules instanceof Molecule) {
            Molecule mol = (Molecule)molecules;
            if (separateOutMols) {
                prod = MolExporter.exportToFormat(mol, outFormat);
                lbq.put(prod);
            } else {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                MolExporter exporter = new MolExporter(bout, outFormat);
                exporter.write(mol);
                prod = ByteArrayConverterUtil.convertToString(bout.toByteArray());
                lbq.put(prod);
            }
        } 
    }


    /**
     * Imports a molecule array from the given string. **MRV and SMARTS may
     * for example be passed as string representations**
     * @param structure the String defining the molecules
     * @param isSmart whether the molecules are imported in query mode
     */
    public static final Molecule[] importMolecules(String structure, boolean isSmart) throws Exception {

        ArrayList<Molecule> molList = new ArrayList<Molecule>();
        ByteArrayInputStream instream = new ByteArrayInputStream(ByteArrayConverterUtil.convertToByteArray(structure));
        MolImporter importer = new MolImporter(instream);
        try {
            // Query mode must be set before the first read to affect how structures are parsed.
            importer.setQueryMode(isSmart);
            Molecule mol = importer.read(); 
            // read returns null at end of input, so an empty structure gives an empty array.
            while (mol != null) {
                molList.add(mol);
                mol = importer.read();
            }
        } finally {
            // Closed even when parsing fails part way.
            importer.close();
        }
        return molList.toArray(new Molecule[molList.size()]);
    }
}
