package beldetia.jchem.file;

import beldetia.jchem.db.Transfer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Structure info about a chemical file.
 *
 */
public class FileInfo implements Transfer {

    /**
     * A new instance reports format 2 until setFormat or setFormatString changes it.
     */
    private int format = SDFILE; // SD file
    private String formatString = null;
    private String fileName = null;
    private List<String> fieldNames = new ArrayList<String>();

    /**
     * Set the name of the file.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Return the name of the file.
     *
     * @return the filename
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Set the recognized format of the file.
     *
     * @param format file format.
     *
     * @see #getFormat()
     */
    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * Return the the recognized format of the file.
     *
     * @return format file format.
     *
     * @see #setFormat(int format)
     *
     *
     */
    public int getFormat() {
        return format;
    }

    /**
     * Get the format of the file from the filename extension.
     *
     * @param filename name of the file.
     * @return file format, or -1 if the extension is not recognized.
     */
    public static int getFormat(String filename) {
        // Lowercasing first lets extensions match in any case, so "X.SDF" and "x.sdf" both give 2.
        String s = filename.toLowerCase();
        // Without a dot, lastIndexOf gives -1 and the whole name is taken as the extension, so
        // "smiles" alone gives 3.
        String type = s.substring(s.lastIndexOf(".") + 1);
        int format = -1;
        // Tests are prefix matches, so "smiles" and "smi" both give 3, and anything unmatched
        // keeps -1.
        if (type.startsWith("smi")) {
            format = SMILES;
        } else if (type.startsWith("cxsmi")) {
            format = CXSMILES;
        } else if (type.startsWith("sma")) {
            format = SMARTS;
        } else if (type.startsWith("cxsma")) {
            format = CXSMARTS;
        } else if (type.startsWith("mol2")) {
            format = MOL2FILE;
        } else if (type.startsWith("mol")) {
            format = MOLFILE;
        } else if (type.startsWith("sd")) {
            format = SDFILE;
        } else if (type.startsWith("rd")) {
            format = RDFILE;
        } else if (type.startsWith("mrv")) {
            format = MRV;
        } else if (type.startsWith("rxn")) {
            format = RXNFILE;
        } else if (type.startsWith("inchi")) {
            format = INCHI;
        }
        return format;
    }

    /**
     * Checks if the file format is some SMILES variant.
     * @param fileFormat  file format code. The SMILES variants are the codes 3, 12, 11 and 13 returned by getFormat(String).
     * @return true if some SMILES variant was specified.
     */
    public static boolean isSmilesFormat(int fileFormat) {
        return fileFormat == SMILES || fileFormat == CXSMILES || fileFormat == SMARTS || fileFormat == CXSMARTS;
    }

    /**
     * Get the format of the file from the filename extension of the File object.
     *
     * @param file file
     * @return file format.
     */
    public static int getFormat(File file) {
        return getFormat(file.getName());
    }

    /**
     * Stores the format string and, when it is not null, replaces the numeric format with the code
     * its extension-style suffix yields; a null keeps the previous numeric format.
     */
    public void setFormatString(String formatString)
    {
        this.formatString = formatString;
        if (formatString != null) {
            setFormat(getFormat(formatString));
        }
    }

    /**
     * Return the the recognized format of the file.
     *
     * @return format file format.
     * 
     * @see MFileFormatUtil#getUnguessableFormat(java.lang.String) 
     * 
     */
    public String getFormatString()
    {
        return formatString;
    }

    /**
     * Return the list of the field names that are present in the first,
     * cursorSize records of the file (see the collectFileInfo function).
     *
     * @return the field names.
     *
     * @see ImportFileHandler#collectFileInfo(java.io.InputStream, ProgressWriter, int)
     */
    public List<String> getFieldNames() {
        // Callers get a read-only view; new names can only be added through addFieldName, and
        // duplicates are kept.
        return Collections.unmodifiableList(fieldNames);
    }
    
    public void addFieldName(String fieldName) {
        fieldNames.add(fieldName);
    }
}
