package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Picks a single-line format by asking each registered recognizer in turn.
 */
public class SingleLineRecognizer {

    /**
     * Recognize a string that contains a single line record of a molecule file.
     * @param line
     * @return format name, eg. "smiles", "smarts", ...
     */
    public static String recognizeSingleLineFormat(String line) {
        // recognition for single line formats
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, 0x00010002L, 0x00010002L);

        // sorting formats based on priority
        Arrays.sort(formats, new Comparator<MFileFormat>() {

            @Override
            public int compare(MFileFormat o1, MFileFormat o2) {
                return o1.getPriority(null) - o2.getPriority(null);
            }
        });

        for(MFileFormat format : formats) {
            try {
                Recognizer rec = format.createRecognizer(format.getName());
                // A null result means this recognizer declines, so the next format is tried.
                String fmt = rec.guessFormat(line);
                if(fmt == null) {
                    continue;
                }
                return fmt;
            } catch(MolFormatException e) {
                return null;
            }
        }
        return null;
    }
}
