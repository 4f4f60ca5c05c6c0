package beldetia.naming.document.annotate;

import java.io.File;

/**
 * File helpers of document annotation.
 */
final class DocumentAnnotator {

    private DocumentAnnotator() {
    }

    /**
     * The same file with another extension: "a/b.tif" and "png" give "a/b.png"; a name without
     * extension gets one.
     */
    static File replaceExtension(File file, String extension) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Testing dot > 0 keeps a name starting with a dot whole, so ".tif" with "png" gives
        // ".tif.png".
        String base = dot > 0 ? name.substring(0, dot) : name;
        return new File(file.getParentFile(), base + "." + extension);
    }
}
