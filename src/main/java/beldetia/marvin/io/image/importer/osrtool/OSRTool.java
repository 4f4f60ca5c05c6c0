package beldetia.marvin.io.image.importer.osrtool;

import java.io.IOException;

/**
 * An optical structure recognition tool: turns the bytes of an image of a structure into the
 * source of the structure in a molecule file format.
 */
public interface OSRTool {

    /** @return true if the tool can run in this environment */
    boolean isAvailable();

    /** @return the structure source recognised in the image, or null if the tool is not available */
    byte[] getStructureRepresentation(byte[] image);

    /** @return the error of the last recognition, or null if it succeeded */
    IOException getException();
}
