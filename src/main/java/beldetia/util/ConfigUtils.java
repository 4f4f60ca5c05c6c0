package beldetia.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ConfigUtils {

    private static final String fileSep =
            System.getProperty("file.separator");
    protected static final String lineSep =
            System.getProperty("line.separator");

    /**
     * Separator used by ConfigTools.getItems(String). Its length is used to skip past a match.
     */
    public static final String ITEM_SEPARATOR = "..";
    public static final int ITEM_SEPARATOR_LENGTH = ITEM_SEPARATOR.length();

    /**
     * Property keys that mark placeholder molecules created by readMol and writeMol when errors
     * are ignored.
     */
    public static final String IMPORT_EXCEPTION = "IMPORT_EXCEPTION";
    public static final String EXPORT_EXCEPTION = "EXPORT_EXCEPTION";

    /**
     * Opens a file from the user home directory if exists.
     * @param filename name of the file to be opened
     * @return associated InputStream or null if not found
     */
    public static InputStream openFileFromUserHomeDir(String filename) {
        try {
            return DotfileUtil.open(filename);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the full path of a file from the user home directory if exists.
     * @param filename name of the file
     * @return full path of the file or null if not found
     */
    public static String getFilePathFromUserHomeDir(String filename) {
        // Returns null both when the base directory cannot be resolved and when the file does not
        // exist there.
        String userHomePath;
        try {
            userHomePath = DotfileUtil.getDotFile("").getCanonicalPath();
        } catch (IOException e1) {
            return null;
        }
        String path = userHomePath + File.separator + filename;
        File f = new File(path);
        if (!f.exists()) {
            return null;
        }
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads a text file, terminates each line with a new line character,
     * and returns it's content.
     * @param reader reader instance
     * @return String file content
     * @exception IOException if the file can not be read.
     */
    public static String getContent(BufferedReader reader)
            throws IOException {
        // Every line, including the last, ends with "\n" whatever the source used. The reader is
        // closed afterwards.
        StringBuffer content = new StringBuffer();
        String line = null;
        while ((line = reader.readLine()) != null) {
            content.append(line);
            content.append("\n");
        }
        reader.close();
        return new String(content);
    }

    /**
     * Reads the first molecule from a source.
     * If the input starts with no path or url prefix then the input will be
     * specified as a molecule string.
     * See usage in getTargetMolecule(String structure, String type, String dir).
     * @param structure structure source as plain path, url or file://, data://
     * prefix added path specification or a molecule string. 
     * @return first molecule read from the input
     * @exception IOException if there is no structure found
     */
    public static Molecule getTargetMolecule(String structure)
            throws IOException {
       return getMolecule(structure, null, null, false);
    }

    /**
     * Reads molecule structures from a source.
     * If the input starts with no path or url prefix then the input will be
     * specified as a molecule string.
     * See usage in getTargetMolecule(String structure, String type, String dir).
     * @param structure structure source as plain path, url or file://, data://
     * prefix added path specification or a molecule string. 
     * @return molecule objects
     * @exception IOException if there is no structure found
     */
    public static Molecule[] getTargetMolecules(String structure)
            throws IOException {
        return getMolecules(structure, null, null, false);
    }

    /**
     * Reads the first molecule from an input.
     * If the second argument defines the input as a string then the first
     * argument the molecule string specification, otherwise the type can
     * be path|url|file|data:, etc protocol prefixes or null.
     * The third argument can tell the path the directory or the working
     * directory of the input specified in the first argument.
     * @param structure input, molecule or path specification
     * @param type input type specification, maybe a string literal,
     * or path|url|file|data:, etc such prefixes or null
     * @param dir directory or working directory of the input defined in
     * the first argument
     * @return first molecule read from the input
     * @exception IOException if there is nothing to read.
     */
    public static Molecule getTargetMolecule(String structure,
            String type, String dir)
            throws IOException {
        return getMolecule(structure, type, dir, false);
    }

    /**
     * Reads molecules from an input.
     * If the second argument defines the input as a string then the first
     * argument the molecule string specification, otherwise the type can
     * be path|url|file|data:, etc protocol prefixes or null.
     * The third argument can tell the path the directory or the working
     * directory of the input specified in the first argument.
     * @param structure input, molecule or path specification
     * @param type input type specification, maybe a string literal,
     * or path|url|file|data:, etc such prefixes or null
     * @param dir directory or working directory of the input defined in
     * the first argument
     * @return molecule objects read from the input
     * @exception IOException if there is nothing to read.
     */
    public static Molecule[] getTargetMolecules(String structure,
            String type, String dir)
            throws IOException {
        return getMolecules(structure, type, dir, false);
    }

    /**
     * Returns the same molecule as getTargetMolecule(structure).
     */
    public static Molecule getQueryMolecule(String structure)
            throws IOException {
        return getMolecule(structure, null, null, true);
    }

    /**
     * Returns the same molecules as getTargetMolecules(structure).
     */
    public static Molecule[] getQueryMolecules(String structure)
            throws IOException {
        return getMolecules(structure, null, null, true);
    }

    /**
     * Returns the same molecule as getTargetMolecule(structure, type, dir).
     */
    public static Molecule getQueryMolecule(String structure,
            String type, String dir)
            throws IOException {
        return getMolecule(structure, type, dir, true);
    }

    /**
     * Returns the same molecules as getTargetMolecules(structure, type, dir).
     */
    public static Molecule[] getQueryMolecules(String structure,
            String type, String dir)
            throws IOException {
        return getMolecules(structure, type, dir, true);
    }

    /**
     * Only the first record is read before the importer is closed. A source with no molecule gives
     * IOException, never null.
     */
    public static Molecule getMolecule(String structure,
            String type, String dir, boolean querymode)
            throws IOException {
        MolImporter molimp = getMolImporter(structure, type, dir, querymode);
        Molecule mol = molimp.read();
        molimp.close();
        if (mol == null) {
            throw new IOException("No molecule object is read.");
        }
        return mol;
    }

    /**
     * Reads every record. An empty source gives IOException rather than an empty array.
     */
    public static Molecule[] getMolecules(String structure,
            String type, String dir, boolean querymode) throws IOException {
        MolImporter molimp = getMolImporter(structure, type, dir, querymode);
        ArrayList molarray = new ArrayList();
        Molecule mol = null;
        while ((mol = molimp.read()) != null) {
            molarray.add(mol);
        }
        molimp.close();
        if (molarray.isEmpty()) {
            throw new IOException("No molecule object is read.");
        }
        Molecule mols[] = new Molecule[molarray.size()];
        molarray.toArray(mols);
        return mols;
    }

    /**
     * Creates a MolImporter for a given structure.
     */
    public static MolImporter getTargetMolImporter(String structure)
            throws IOException {
        return getMolImporter(structure, null, null, false);
    }

    /**
     * Creates a MolImporter for a given type.
     */
    public static MolImporter getTargetMolImporter(String structure,
            String type, String dir)
            throws IOException {
        return getMolImporter(structure, type, dir, false);
    }

    /**
     * Creates a MolImporter for a given structure.
     */
    public static MolImporter getQueryMolImporter(String structure)
            throws IOException {
        return getMolImporter(structure, null, null, true);
    }

    /**
     * Creates a MolImporter for a given type.
     */
    public static MolImporter getQueryMolImporter(String structure,
            String type, String dir)
            throws IOException {
        return getMolImporter(structure, type, dir, true);
    }

    /**
     * The type decides the branch: "string" means inline data, "path" opens the file without
     * checking it, and otherwise a readable file is opened and anything else is parsed as data.
     */
    public static MolImporter getMolImporter(String structure,
            String type, String dir, boolean querymode) throws IOException {
        MolImporter molimp = null;
        try {
            if ("string".equalsIgnoreCase(type)) {
                /* data is not a path string but data content itself */
                structure = StringUtil.replaceString(structure, "\\n", "\n");
                molimp = new MolImporter(new ByteArrayInputStream(
                        structure.getBytes()));
            } else {
                String path = getPath(structure, dir);
                if ("path".equalsIgnoreCase(type)) {
                    molimp = new MolImporter(path);
                } else if (MFileFormatUtil.isURLOrFileName(path) &&
                        new File(path).canRead()) {
                    molimp = new MolImporter(path);
                } else {
                    /* no path and no string, try to detect format */
                    molimp = new MolImporter(new ByteArrayInputStream(
                            structure.getBytes()));
                }
            }
        } catch (IOException e) {
            throw new IOException("Could not read file or structure string: " +
                    structure + lineSep + e.getMessage());
        }
        // Set after construction so that every branch gets the same mode.
        molimp.setQueryMode(querymode);
        return molimp;
    }

    /**
     * Creates a list of MolImporters for each item in the notUsed queue.
     * If the queue is empty a single MoleculeImporter is created with
     * System.in standard input.
     * @param clq command line queue
     * @return MolImporter[] single MolImporter if notUsed queue is empty
     * else MolImporter for each item in the notUsed queue
     */
    public static MolImporter[] getTargetMolImporters(
            CLQ clq) throws IOException {
        return getTargetMolImporters(clq, null);
    }

    /**
     * Creates a list of MolImporters for each item in the notUsed queue.
     * If the queue is empty a single MoleculeImporter is created with
     * System.in standard input.
     * @param clq command line queue
     * @param notUsedList gets the input structure sources in the notUsed list
     * @return MolImporter[] single MolImporter if notUsed queue is empty
     * else MolImporter for each item in the notUsed queue
     */
    public static MolImporter[] getTargetMolImporters(
            CLQ clq, List<String> notUsedList) throws IOException {
        if (notUsedList != null) {
            // Cleared first so that its entries match the returned array one to one, with
            // "System.in" standing for standard input.
            notUsedList.clear();
        }
        ArrayList<MolImporter> inlist = new ArrayList<MolImporter>();
        String in = clq.notUsed();
        // do-while guarantees at least one importer. Standard input is used when the first
        // notUsed() call returns null.
        do {
            MolImporter importer = in != null ?
                    getTargetMolImporter(in) : new MolImporter(System.in);
            inlist.add(importer);
            if (notUsedList != null) {
                notUsedList.add(in != null ? in : "System.in");
            }
        } while ((in = clq.notUsed()) != null);
        MolImporter[] ins = new MolImporter[inlist.size()];
        inlist.toArray(ins);
        return ins;
    }

    /**
     * Returns the directory or the working directory of a file.
     */
    public static String getMolDir(String structure, String type, String dir) {
        // Makes the same branch choice as getMolImporter, so the directory matches the source that
        // would be read.
        if ("string".equalsIgnoreCase(type)) {
            return dir;
        } else {
            String path = getPath(structure, dir);
            if ("path".equalsIgnoreCase(type)) {
                return new File(path).getParent();
            } else if (MFileFormatUtil.isURLOrFileName(path) &&
                    (new File(path).canRead())) {
                return new File(path).getParent();
            } else { /* else file name is the string itself */
                return dir;
            }
        }
    }

    /**
     * Creates full path from a file and a dir string.
     * @param path file name
     * @param dir directory
     * @return full path
     */
    public static String getPath(String path, String dir) {
        // dir is prepended only to relative paths. For example, "a.mol" with "/data" gives
        // "/data/a.mol" where the separator is "/".
        if (dir != null && !new File(path).isAbsolute()) {
            return dir + fileSep + path;
        }
        return path;
    }

    /**
     * Returns true if the IMPORT_EXCEPTION property is present
     * on the molecule which means that it could not be read.
     */
    public static boolean isReadErrorMol(Molecule mol) {
        return mol.getProperty(IMPORT_EXCEPTION) != null;
    }

    /**
     * Returns the message when reading of this molecule throwed exception.
     */
    public static String getReadErrorMessage(Molecule mol) {
        return mol.getProperty(IMPORT_EXCEPTION);
    }

    /**
     * Reads a molecule from a MolImporter and error might be ignored.
     * @param importer MolImporter source
     * @param ignoreError if true the method returns a Molecule instance
     * containing IOException info otherwise throws it up.
     * @return Molecule
     * @exception IOException
     */
    public static Molecule readMol(MolImporter importer, boolean ignoreError)
            throws IOException {
        try {
            return importer.read();
        } catch (IOException e) {
            if (ignoreError) {
                try {
                    // Skipping moves the importer past the bad record, so the next read does not
                    // fail on it again.
                    importer.skipRecord();
                } catch (IOException ee) {
                    /* ignore */
                }
                // A placeholder carrying the message, which isReadErrorMol detects.
                Molecule mol = new Molecule();
                mol.setProperty(IMPORT_EXCEPTION, e.getMessage());
                return mol;
            } else {                     // not ignore errors
                // When errors are not ignored, the record is not skipped, and the importer stays
                // at the failing record.
                throw e; // without skipping
            }
        }
    }

    /**
     * Writes a molecule into a MolExporter and error might be ignored.
     * @param mol Molecule
     * @param exporter MolExporter target
     * @param ignoreError if true the method writes a Molecule instance
     * containing IOException info otherwise throws it up.
     * @exception IOException
     */
    public static void writeMol(Molecule mol, MolExporter exporter,
            boolean ignoreError) throws IOException {
        try {
            exporter.write(mol);
        } catch (MolExportException e) {
            if (!ignoreError) {
                throw e;
            }
            mol = new Molecule();
            mol.setProperty(EXPORT_EXCEPTION, e.getMessage());
            // A failure while writing the placeholder itself is not caught.
            exporter.write(mol);
        }
    }
}
