package beldetia.common.swing.io.ui.filefilter;

import beldetia.formats.MFileFormat;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * The file filters of the molecule open and save dialogs, one {@link MolFileFilter} per structure format.
 */
public final class MoleculeFilterUtil {

    /** Flag bits of {@link MFileFormat#isFlagSet(long)}: export, import, binary, graphics, archive. */
    private static final long EXPORT = 1, IMPORT = 2, GRAPHICS = 256, ARCHIVE = 128;

    private MoleculeFilterUtil() {
    }

    /** Filters of every readable structure format, the "all structure files" filter first. */
    public static Collection<FileFilter> generateImportMoleculeFileFilters() {
        List<FileFilter> list = new ArrayList<>();
        for (MFileFormat f : MFileFormat.values()) {
            // Archive formats and formats with no extension are left out.
            if (f.isFlagSet(IMPORT) && !f.isFlagSet(ARCHIVE) && f.getExtensions().length > 0) {
                list.add(new MolFileFilter(f));
            }
        }
        // The "all structure files" filter is inserted after sorting so that it stays first.
        list.sort(Comparator.comparing(FileFilter::getDescription));
        list.add(0, new MolFileFilter(MolFileFilter.ALL_STRUCTURE_FILES));
        return list;
    }

    /** Filters of every writable structure and image format. */
    public static Collection<FileFilter> getAllExportFileFilters() {
        List<FileFilter> list = new ArrayList<>();
        for (MFileFormat f : MFileFormat.values()) {
            // Unlike the import list, archive formats are kept here, and image formats are sorted
            // together with structure formats.
            if (f.isFlagSet(EXPORT) && f.getExtensions().length > 0) {
                list.add(new MolFileFilter(f));
            }
        }
        list.sort(Comparator.comparing(FileFilter::getDescription));
        return list;
    }

    /**
     * Filters of the formats that can hold the molecule: every writable format, but the reaction
     * formats only for a reaction and the image formats only after the structure formats.
     */
    public static Collection<FileFilter> generateExportFileFilters(Molecule mol) {
        List<FileFilter> structures = new ArrayList<>();
        List<FileFilter> images = new ArrayList<>();
        for (MFileFormat f : MFileFormat.values()) {
            if (!f.isFlagSet(EXPORT) || f.getExtensions().length == 0) {
                continue;
            }
            // These three formats are offered only when the molecule is a reaction.
            boolean rxnOnly = f == MFileFormat.RXN || f == MFileFormat.RXN_V3_OUT || f == MFileFormat.RDF;
            if (rxnOnly && !mol.isReaction()) {
                continue;
            }
            (f.isFlagSet(GRAPHICS) ? images : structures).add(new MolFileFilter(f));
        }
        structures.sort(Comparator.comparing(FileFilter::getDescription));
        images.sort(Comparator.comparing(FileFilter::getDescription));
        // Structure formats come first, then image formats, each group sorted by description.
        structures.addAll(images);
        return structures;
    }
}
