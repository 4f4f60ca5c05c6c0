/*
 * Rewrites a text document by inserting tags where a name-to-structure importer reports hits. The
 * constructor reads the whole input into a string and gives its bytes either to an external
 * molconvert process or to D2S. Each read takes the next hit, copies the text since the previous
 * hit through rewriteContent, then appends the tag from the subclass's getTag; when hits run out
 * it writes the rest and closes both streams. annotate simply calls read until it returns null,
 * and hits must arrive in increasing start order to be tagged.
 */
package beldetia.naming.document.annotate;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.D2S;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TextAnnotate
        implements MoleculeImporterIface {



    /**
     * The reader is fully consumed by the constructor and kept only so close can close it.
     */
    private final Reader in;
    private final Writer out;
    D2S.Options d2sOptions;
    private final String fullDocument;
    private final MoleculeImporterIface importer;

    /**
     * When true, hits whose tag fails and hits that overlap earlier text are skipped; when false,
     * a failed tag becomes the source text and an overlapping hit is returned untagged.
     */
    boolean doNotReturnFailedAnnotation;


    public TextAnnotate(Reader in, Writer out, D2S.Options d2sOptions, Charset encoding, File molconvert) throws IOException {
        this.in = in;
        this.out = out;
        this.d2sOptions = d2sOptions;
        fullDocument = read(in);
        InputStream document = new ByteArrayInputStream(fullDocument.getBytes(encoding));
        if (molconvert != null) {
            // The external importer is used only when a molconvert executable is given; otherwise
            // D2S reads the same bytes in-process.
            importer = MolconvertProcessImporter.run(molconvert, d2sOptions, document);
        } else {
            importer = new D2S(document, d2sOptions, encoding);
        }
    }

    protected abstract String getTag(Molecule hit, String sourceText);

    /**
     * Runtime exceptions from the subclass are logged; the result is then null (skip the hit) or
     * the unchanged source text.
     */
    private final String safeTag(Molecule hit, String sourceText) {
        try {
            return getTag(hit, sourceText);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "RuntimeException thrown while computing the tag for name='" + hit.getName() + "' source='" + sourceText + "'\nSkipping this hit", e);
            if (doNotReturnFailedAnnotation) return null;
            return sourceText;
        }
    }

    /**
     * Returns the number of non-null hits read, which includes hits without a position that were
     * returned without being tagged.
     */
    public int annotate() throws IOException {
        int numHits = 0;

        while (read() != null) {
            numHits++;
        }
        return numHits;
    }

    /**
     * Index in fullDocument up to which text has already been written to out.
     */
    private int processed = 0;

    @Override
    public Molecule read() throws IOException {
        Molecule hit = importer.read();
        if (hit == null) {
            out.append(rewriteContent(fullDocument.substring(processed, fullDocument.length())));
            close();
            return null;
        }
        Integer hitStart = (Integer) hit.properties().getObject("character");
        // Hits without a "character" position are returned without writing anything.
        if (hitStart == null) return hit;
        String sourceText = (String) hit.properties().getObject("text");
        // prefer "end", otherwise calculate it
        Integer hitEnd = (Integer) hit.properties().getObject("end");
        if (hitEnd == null) {
            // Positions are 1-based: character=5 with text "ethanol" gives end 12, and after both
            // are decremented the substring from 4 to 11 covers the seven characters.
            hitEnd = hitStart + (sourceText == null ? 0 : sourceText.length());
        }

        // convert to 0-based string indices

        Integer originalStart = hitStart; // for debugging
        hitStart--;
        Integer originalEnd = hitEnd; // for debugging
        hitEnd--;
        String actualSourceText = fullDocument.substring(hitStart, hitEnd);

        if (hitStart < processed) {
            logger.warning("Hit start " + hitStart + " for hit '" + actualSourceText + "' is less than previously processed text: " + processed);
            // Skipping recurses into read for the next hit, one call level per skipped hit.
            if (doNotReturnFailedAnnotation) return read();
            return hit;
        }

        out.append(rewriteContent(fullDocument.substring(processed, hitStart)));
        processed = hitStart;

        final String tag = safeTag(hit, actualSourceText);
        // A null tag skips the hit; processed stays at its start, so the source text is written
        // later as ordinary text with the next gap.
        if (tag == null) return read();
        out.append(tag);

        processed = hitEnd;
        return hit;
    }

    @Override
    public void close() throws IOException {
        // The writer is closed even if closing the reader throws.
        try {
            in.close();
        } finally {
            out.close();
        }
    }

    /**
     * Hook for subclasses to transform untagged text; by default it is written unchanged.
     */
    protected CharSequence rewriteContent(String content) {
        return content;
    }


    private String read(Reader in) throws IOException {
        StringBuilder res = new StringBuilder(1024);
        char[] buf = new char[1024];
        int read;
        while ((read = in.read(buf)) != -1) {
            res.append(buf, 0, read);
        }
        return res.toString();
    }

    /**
     * Returns the importer's tell position divided by the document's character length, capped at
     * 1, e.g. 500 of 1000 gives 0.5; returns -1 when the importer is not a MolImporter or tell
     * fails.
     */
    double getProgress() {
        if (!(importer instanceof MolImporter)) return -1;

        MolImporter imp = (MolImporter) importer;
        try {
            double res = imp.tell();
            res /= fullDocument.length();
            res = Math.min(res, 1.0);
            return res;
        } catch (IOException ex) {
            return -1;
        }
    }

    private static final Logger logger = LoggingUtil.getLogger(TextAnnotate.class);

}
