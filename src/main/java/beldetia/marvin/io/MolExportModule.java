package beldetia.marvin.io;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Base of the export modules. {@link beldetia.formats.MolExporter} calls {@link #open(String)}
 * with the format string ("format:options") and writes the header it returns, then
 * {@link #convert(Molecule)} for each molecule, then {@link #close()} for the footer. The
 * returned objects are strings for text formats, byte arrays for binary formats, images for
 * image formats.
 * <p>Options are parsed by {@link #parseOption(String, int)}; this class reads the options common
 * to all formats (aromatization "a", "+a", "a_bas", "-a"..., explicit hydrogens "H", "+H",
 * "-H"), applied by {@link #preconvert(Molecule)}.
 */
public abstract class MolExportModule {

    /** Characters separating options. */
    protected static final String OPTION_SEPARATORS = " ,\n\r\t";

    /** Work buffer of the text formats. */
    protected StringBuffer stringBuffer = new StringBuffer();

    /** Aromatization: 0 none, 1 general, 2 basic, -1 dearomatize. */
    private int aromatization;
    /** Explicit hydrogens: 1 add, -1 remove, 0 keep. */
    private int hydrogens;
    private String encoding;
    private MPropertyContainer guiProperties;

    /** Opens the module with the given format string; returns the header or null. */
    public Object open(String fmtopts) throws MolExportException {
        return open(fmtopts, null);
    }

    /**
     * Opens the module: parses the options of the format string.
     * @param fmtopts the format string, "format:options" (the options may also come alone after
     *        a leading ':')
     * @param guiProps display properties of the document, or null
     * @return the header, or null
     * @throws IllegalArgumentException on an unknown option
     */
    public Object open(String fmtopts, MPropertyContainer guiProps) throws MolExportException {
        // A null guiProps keeps the properties set earlier through setGlobalGUIProperties rather
        // than clearing them.
        if (guiProps != null) {
            guiProperties = guiProps;
        }
        // The common options are reset so that a reopened module does not keep the options of an
        // earlier format string.
        aromatization = 0;
        hydrogens = 0;
        String opts = fmtopts == null ? "" : fmtopts;
        int c = opts.indexOf(':');
        // Only the text after the first ':' holds options. For example, "mrv:H,-a" gives "H,-a",
        // and a bare format name gives none.
        opts = c >= 0 ? opts.substring(c + 1) : "";
        int i = 0;
        while (i < opts.length()) {
            // Separators are skipped one at a time, so runs of them and leading or trailing ones
            // are allowed.
            if (OPTION_SEPARATORS.indexOf(opts.charAt(i)) >= 0) {
                ++i;
                continue;
            }
            int j = parseOption(opts, i);
            // A parser returns i for an option it does not know. Throwing here stops the loop,
            // which would otherwise never advance. The message quotes the rest of the string from
            // the unknown option onward.
            if (j <= i) {
                throw new IllegalArgumentException("Unknown option \"" + opts.substring(i) + "\"");
            }
            i = j;
        }
        return null;
    }

    /**
     * Parses the option at index i of the option string. The common options are whole words
     * (followed by a separator or the end).
     * @return the index after the option, or i if the option is unknown here
     */
    protected int parseOption(String opts, int i) {
        int j;
        // Every dearomatization word sets -1. nextOpt matches whole words only, so "-a" never
        // matches the start of "-a_gen".
        for (String o : new String[] {"-a_huckel_ex", "-a_huckel", "-a_gen", "-a"}) {
            if ((j = nextOpt(opts, i, o)) > i) {
                aromatization = -1;
                return j;
            }
        }
        // The two arrays are parallel: "a_bas" and "+a_bas" select 2 (basic), and every other word
        // selects 1 (general).
        String[] arom = {"a_gen", "a_bas", "a_loose", "+a_gen", "+a_bas", "+a_loose", "+a", "a"};
        int[] aromMethod = {1, 2, 1, 1, 2, 1, 1, 1};
        for (int k = 0; k < arom.length; ++k) {
            if ((j = nextOpt(opts, i, arom[k])) > i) {
                aromatization = aromMethod[k];
                return j;
            }
        }
        if ((j = nextOpt(opts, i, "-H")) > i) {
            hydrogens = -1;
            return j;
        }
        // "+H" and "H" both add explicit hydrogens, and j holds the end of whichever one matched.
        if ((j = nextOpt(opts, i, "+H")) > i || (j = nextOpt(opts, i, "H")) > i) {
            hydrogens = 1;
            return j;
        }
        // "+numbering" is consumed without any effect in this class, so it is not rejected as
        // unknown.
        if ((j = nextOpt(opts, i, "+numbering")) > i) {
            return j;
        }
        return i;
    }

    /**
     * Tests whether the option at index i is the given whole word (followed by a separator or
     * the end).
     * @return the index after the word, or i if it is not there
     */
    public int nextOpt(String opts, int i, String name) {
        // Example: for opts "a_bas,H" at i 0, the name "a" matches the text but is followed by
        // '_', so 0 is returned. The name "a_bas" is followed by ',', so 5 is returned.
        int j = i + name.length();
        // charAt(j) is evaluated only after startsWith succeeded and j is below the length, so it
        // never goes past the end.
        if (opts.startsWith(name, i) && (j == opts.length() || OPTION_SEPARATORS.indexOf(opts.charAt(j)) >= 0)) {
            return j;
        }
        return i;
    }

    /**
     * Converts a molecule.
     * @return the text (String), bytes (byte[]) or image of the molecule
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /** Closes the module; returns the footer or null. */
    public Object close() throws MolExportException {
        return null;
    }

    /** Applies the common options to the molecule, expanding S-groups too. */
    protected Molecule preconvert(Molecule mol) {
        return preconvert(mol, true);
    }

    /**
     * Applies the common options (aromatization, explicit hydrogens) on a copy of the molecule,
     * or returns the molecule itself if no option changes it.
     * @param mol the molecule
     * @param expandSgroups whether the S-groups of the copy are expanded (abbreviations written
     *        as their atoms)
     */
    protected Molecule preconvert(Molecule mol, boolean expandSgroups) {
        // Expansion happens only when there are S-groups and at least one is contracted. The count
        // is checked first.
        boolean expand = expandSgroups && mol.getSgroupCount() != 0 && mol.hasContractedSgroup();
        // With no change the same instance is returned, so callers must not modify the result.
        if (aromatization == 0 && hydrogens == 0 && !expand) {
            return mol;
        }
        MDocument doc = mol.getDocument();
        // The caller's molecule is never modified. The main molecule of a document is copied
        // through its document.
        Molecule m = doc != null && doc.getMainMoleculeGraph() == mol ? doc.cloneMainMolecule() : mol.cloneMolecule();
        // S-groups are expanded before aromatization and hydrogen conversion, so those also cover
        // the atoms of expanded abbreviations.
        if (expand) {
            m.expandSgroups();
        }
        if (aromatization > 0) {
            // The method number (1 general, 2 basic) is passed as is.
            m.aromatize(aromatization);
        } else if (aromatization < 0) {
            m.dearomatize();
        }
        if (hydrogens > 0) {
            Hydrogenize.convertImplicitHToExplicit(m);
        } else if (hydrogens < 0) {
            Hydrogenize.convertExplicitHToImplicit(m);
        }
        return m;
    }

    /** Whether the exported molecules may be cleaned (coordinates computed) before export. */
    public boolean isCleanable() {
        return true;
    }

    /** Whether the module exports whole documents (graphics too). */
    public boolean isDocumentExport() {
        return false;
    }

    /**
     * Sets the output encoding.
     * @param fmtopts the format string
     * @param enc the encoding, or null for the default
     * @return the format string to open the module with
     */
    public String setEncoding(String fmtopts, String enc) {
        // The format string is returned unchanged here.
        encoding = enc;
        return fmtopts;
    }

    /** The output encoding, or null for the default. */
    public String getEncoding() {
        return encoding;
    }

    /** Sets the display properties of the exported document. */
    public void setGlobalGUIProperties(MPropertyContainer props) {
        guiProperties = props;
    }

    /** The display properties of the exported document, or null. */
    protected MPropertyContainer getGlobalGUIProperties() {
        return guiProperties;
    }

    /**
     * Lists the options of the format.
     * @param fmtname the format name
     * @param optnames the option names to describe, or null for all
     * @param l the list to add the descriptors to
     */
    protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
        getOptionDescriptors(null, fmtname, optnames, l);
    }

    /**
     * Adds a descriptor for each option of the format that the resource bundle describes (keys
     * "fmtname.option").
     */
    protected void getOptionDescriptors(ResourceBundle rc, String fmtname, String optnames,
                                        List<OptionDescriptor> l) {
        // Without a resource bundle, no descriptor is added.
        if (rc == null) {
            return;
        }
        List<String> keys = new ArrayList<String>(rc.keySet());
        // The keys are sorted so that the descriptors come in key order, because keySet() order is
        // unspecified.
        Collections.sort(keys);
        String prefix = fmtname + ".";
        for (String key : keys) {
            // Example: with fmtname "mrv", the key "mrv.H" gives option "H". optnames is searched
            // as text, so "H" is listed whenever optnames contains it anywhere, "+H,-a" included.
            if (key.startsWith(prefix)
                    && (optnames == null || optnames.contains(key.substring(prefix.length())))) {
                l.add(new OptionDescriptor(key.substring(prefix.length()), rc.getString(key)));
            }
        }
    }
}
