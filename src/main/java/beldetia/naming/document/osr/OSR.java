package beldetia.naming.document.osr;

import beldetia.formats.MolImporter;
import beldetia.naming.document.D2S;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Optical structure recognition of images in documents: the test stand-in ({@link MockOSR}) if
 * the options ask for it, else the outside OSR programs found on this machine (Imago, CLiDE),
 * as the options switch them on ("Default": when installed).
 */
public class OSR {

    private OSR() {
    }

    /**
     * The structures drawn in an image.
     * @param image the image data
     * @param suffix file name suffix of the image type, e.g. ".png"
     * @return the structures found, empty if none or no recognizer is available
     */
    public static List<Molecule> recognize(InputStream image, String suffix, D2S.Options options)
            throws IOException, InterruptedException {
        // Any mock choice overrides the real recognizers, even when they are installed and
        // switched on.
        if (options.enableMockOSR != null) {
            return MockOSR.recognize(options.enableMockOSR);
        }
        // "On" uses a program even when isAvailable() is false; "Default" uses it only when
        // installed.
        boolean imago = on(options.enableImago, Imago.isAvailable());
        boolean clide = on(options.enableClide, Clide.isAvailable());
        if (!imago && !clide) {
            return new ArrayList<>();
        }
        // The image goes to a temporary file with the image type's suffix, and the file is deleted
        // in finally, also when a recognizer throws.
        File file = File.createTempFile("BeldeTia-osr", suffix);
        try {
            Files.copy(image, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Imago comes first; CLiDE is asked only when Imago is off or found nothing.
            List<Molecule> res = imago ? Imago.process(file, options, options.osrResolution) : null;
            if ((res == null || res.isEmpty()) && clide) {
                res = Clide.process(file, options, options.osrResolution);
            }
            // A null result becomes a fresh empty list, so callers never see null.
            return res == null ? new ArrayList<>() : res;
        } finally {
            file.delete();
        }
    }

    private static boolean on(D2S.Options.OnOffDefault o, boolean available) {
        return o == D2S.Options.OnOffDefault.On || o == D2S.Options.OnOffDefault.Default && available;
    }

    /**
     * Reads the structures an OSR program wrote (MRV, molfile or SDfile, one or more records).
     */
    static List<Molecule> readStructures(String text) throws IOException {
        List<Molecule> res = new ArrayList<>();
        // The text is encoded as UTF-8 for the importer's stream; try-with-resources closes the
        // importer also on a read error.
        try (MolImporter mi = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))) {
            for (Molecule m = mi.read(); m != null; m = mi.read()) {
                // Records without atoms are dropped, so well-formed output can still give an empty
                // list.
                if (m.getAtomCount() > 0) {
                    m.setProperty("type", "OSR");
                    res.add(m);
                }
            }
        }
        return res;
    }
}
