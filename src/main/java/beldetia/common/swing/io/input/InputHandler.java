package beldetia.common.swing.io.input;

import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Map;

/**
 * Puts the structures {@link FileLoader} read into the component they were read for (open replaces its
 * content, append adds to it).
 */
public interface InputHandler {

    /**
     * @param adaptor the component the file was read for
     * @param molecules the structures read, by their 0-based record index
     * @param all true when every record of the file was read
     * @param file the file
     * @param guiProperties the display properties stored in the file, or null
     */
    void handleInput(FileContentAdaptor adaptor, Map<Integer, Molecule> molecules, boolean all, File file,
                     MPropertyContainer guiProperties);
}
