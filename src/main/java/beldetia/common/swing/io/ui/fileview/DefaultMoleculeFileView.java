package beldetia.common.swing.io.ui.fileview;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;

import javax.swing.filechooser.FileView;

/**
 * File view of the molecule file choosers: files with a known structure file extension are described by
 * the description of their format.
 */
public class DefaultMoleculeFileView extends FileView implements MoleculeFileView {

    @Override
    public String getTypeDescription(File f) {
        if (f.isDirectory()) {
            // Returning null lets the look and feel supply its own description.
            return null;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // The extension is lowercased, so "A.MOL" matches like "a.mol". When several formats share
        // an extension, the first name listed wins.
        java.util.List<String> names = MFileFormatUtil.getFormatNamesWithExtension(name.substring(dot + 1).toLowerCase());
        MFileFormat fmt = names == null || names.isEmpty() ? null : MFileFormatUtil.getFormat(names.get(0));
        return fmt != null ? fmt.getDescription() : null;
    }
}
