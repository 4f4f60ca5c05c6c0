package beldetia.metabolism;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.List;

/**
 * An iterator capable to go through the items of the given list that can be
 * structures or readable from a file/URL.
 */
public class MoleculeInputIterator {

    private MolImporter importer;
    private List<String> input;
    private boolean isOpen;
    /**
     * Counts the input items already taken, not the molecules returned.
     */
    private int position;

    public MoleculeInputIterator(List<String> input) {
        this.input = input;
        position = 0;
        isOpen = false;
    }

    public void close() throws IOException {
        if (importer != null) {
            importer.close();
        }
        isOpen = false;
        position = 0;
    }

    public int getPosition(){
        return position;
    }
    
    /**
     * Returns null once every item and open file is exhausted.
     */
    public Molecule next() throws MolFormatException, IOException {
        Molecule result = null;
        // Keep reading the open file before moving on to the next item.
        if (isOpen) {
            result = importer.read();
            if (result != null) {
                return result;
            } else {
                importer.close();
                isOpen = false;
            }
        }
        while (position < input.size()) {
            String item = input.get(position);
            // Advanced before reading, even when a file is opened, because later molecules from
            // it come through the isOpen branch, and an item that fails is not read again.
            position++;
            // Items naming a file or URL are read one molecule at a time; other items are parsed
            // as a single structure.
            if (MFileFormatUtil.isURLOrFileName(item)) {
                importer = new MolImporter(item);
                isOpen = true;
                result = importer.read();
            } else {
                result = MolImporter.importMol(item);
            }
            if (result != null) {
                break;
            }
        }
        return result;
    }

    public void reset() throws IOException {
        close();
    }
}
