/*
 * Adds reaction-oriented sets of file filters to the chooser it extends. Each add method first
 * decides whether the accept-all filter is offered, keeping it for open dialogs and hiding it for
 * save dialogs. It then appends a fixed list of MolFileFilter instances through addFileFilters.
 * The reaction lists come from two static methods, so callers can use them without an instance.
 * Only the open list ends with a combined filter matching any of the listed reaction extensions.
 */
package beldetia.alchemist.utils;

import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * JFileChooser extension with JChem-specific file filters.
 */
public class AlchemistFileChooserForJChem extends AlchemistFileChooserForMarvin {

    private static final String PROPERTY_VALUE_MRV = "mrv";

    private static final String PROPERTY_VALUE_RDF = "rdf";

    private static final long serialVersionUID = 6072442218773486214L;

    /**
     * One shared instance used by every open list. Directories always pass so the user can browse
     * into them. A file passes when its lowercased name ends with one of exts, so "Step1.RXN"
     * matches ".rxn". A null file is rejected, and an entry of "*" would match every name.
     */
    private static FileFilter reactionFilter = new FileFilter() {
        private String desc = "All reaction files";

        private String[] exts = {".mrv", ".csrdf", ".rdf", ".csrxn", ".rxn", ".rd", ".cml", ".cdx", ".smi", ".cxsmi", ".smiles", ".cxsmiles", ".cxsma", ".cxsmarts", ".sma", ".smarts"};

        public boolean accept(final File f) {
            if ((f == null))
                return false;
            if (f.isDirectory())
                return true;
            final String s = f.getName().toLowerCase();
            for (int i = 0; i < exts.length; ++i) {
                final String ext = exts[i];
                if (s.endsWith(ext) || "*".equals(ext))
                    return true;
            }
            return false;
        }

        public String getDescription() {
            return desc;
        }
    };

    /**
     * Every constructor only forwards to the matching superclass constructor.
     */
    public AlchemistFileChooserForJChem() {
        super();
    }

    public AlchemistFileChooserForJChem(final boolean setMViewAccessory) {
        super (setMViewAccessory);
    }

    public AlchemistFileChooserForJChem(final File currentDirectory, final FileSystemView fsv) {
        super(currentDirectory,fsv);
    }

    public AlchemistFileChooserForJChem(final File currentDirectory) {
        super(currentDirectory);
    }

    public AlchemistFileChooserForJChem(final FileSystemView fsv) {
        super(fsv);
    }

    public AlchemistFileChooserForJChem(final String currentDirectoryPath, final FileSystemView fsv) {
        super(currentDirectoryPath,fsv);
    }

    public AlchemistFileChooserForJChem(final String currentDirectoryPath) {
        super(currentDirectoryPath);
    }

    /**
     * Keeps the accept-all filter so any file can be chosen when opening, alongside the reaction
     * formats.
     */
    public void addReactionOpenFileFilters(){
        setAcceptAllFileFilterUsed(true);
        addFileFilters(getReactionOpenFileFilters());
    }

    /**
     * Hides the accept-all filter so that a save is made under one of the listed formats.
     */
    public void addReactionSaveFileFilters(){
        setAcceptAllFileFilterUsed(false);
        addFileFilters(getReactionSaveFileFilters());
    }

    /**
     * Reaction libraries are offered in the two formats named by the constants; a fresh array of
     * new filters is built on every call.
     */
    public void addReactionLibraryOpenFileFilters(){
        setAcceptAllFileFilterUsed(true);
        final FileFilter[] filters = {
              new MolFileFilter(PROPERTY_VALUE_RDF),
              new MolFileFilter(PROPERTY_VALUE_MRV)
        };
        addFileFilters(filters);
    }

    public void addReactionLibrarySaveFileFilters(){
        setAcceptAllFileFilterUsed(false);
        final FileFilter[] filters = {
              new MolFileFilter(PROPERTY_VALUE_RDF),
              new MolFileFilter(PROPERTY_VALUE_MRV)
        };
        addFileFilters(filters);
    }

    /**
     * The same set as the library save filters plus a SMILES filter.
     */
    public void addMetabolizerSaveFileFilters(){
        setAcceptAllFileFilterUsed(false);
        final FileFilter[] filters = {
              new MolFileFilter(PROPERTY_VALUE_RDF),
              new MolFileFilter(PROPERTY_VALUE_MRV),
              new MolFileFilter("smiles")
        };
        addFileFilters(filters);
    }

    /**
     * Builds new filter objects on each call except for the last entry, which is the shared static
     * reactionFilter. The csrxn entry overrides its description with fixed text.
     */
    public static FileFilter[] getReactionOpenFileFilters(){
        final FileFilter[] filters = {
            new MolFileFilter("mrv"),
            new MolFileFilter("csrdf"),
            new MolFileFilter("csrxn"){
                public String getDescription(){
                    return "BeldeTia Compressed Rxnfile (*.csrxn)";
                }
            },
            new MolFileFilter("cxsmarts"),
            new MolFileFilter("cxsmiles"),
            new MolFileFilter("cml"),
            new MolFileFilter("cdx"),
            new MolFileFilter("rxn"),
            new MolFileFilter("rxn:V3"),
            new MolFileFilter("rdf"),
            new MolFileFilter("smarts"),
            new MolFileFilter("smiles"),
            reactionFilter
        };
        return filters;
    }

    /**
     * Offers the same formats as the open list, but lists the rxn entries before rdf, cml and cdx,
     * and has no combined filter.
     */
    public static FileFilter[] getReactionSaveFileFilters(){
        final FileFilter[] filters = {
            new MolFileFilter("mrv"),
            new MolFileFilter("csrdf"),
            new MolFileFilter("csrxn"){
                public String getDescription(){
                    return "BeldeTia Compressed Rxnfile (*.csrxn)";
                }
            },
            new MolFileFilter("cxsmarts"),
            new MolFileFilter("cxsmiles"),
            new MolFileFilter("rxn"),
            new MolFileFilter("rxn:V3"),
            new MolFileFilter("rdf"),
            new MolFileFilter("cml"),
            new MolFileFilter("cdx"),
            new MolFileFilter("smarts"),
            new MolFileFilter("smiles")
        };
        return filters;
    }
}
