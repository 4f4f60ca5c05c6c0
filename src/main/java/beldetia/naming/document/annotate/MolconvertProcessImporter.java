package beldetia.naming.document.annotate;

import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.D2S;
import beldetia.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class MolconvertProcessImporter {

    static MoleculeImporterIface run(File molconvert, D2S.Options d2sOptions,
            InputStream fullDocument) throws IOException {
        // The document is copied to a temp file because molconvert reads a path; the "{d2s}"
        // suffix appended below is passed to molconvert with the path.
        File in = File.createTempFile("BeldeTia", "in");
        IO.writeBytes(IO.readBytes(fullDocument), in);
        File out = File.createTempFile("BeldeTia", "out");
        String structureFormat = "mrv";
        // Only the fixed mrv format and molconvert defaults are used; d2sOptions is not passed to
        // the process.
        System.err.println("WARNING: d2s options are ignored in this mode!");
        // The error stream is merged into the output stream, which is drained before waiting,
        // so output from the process cannot block it.
        Process p = new ProcessBuilder(
                new String[] { molconvert.getPath(), structureFormat,
                        in.getPath() + "{d2s}", "-o", out.getPath() })
                .redirectErrorStream(true).start();
        try {
            byte[] processOutput = IO.readBytes(p.getInputStream());
            int exitCode = p.waitFor();
            if (exitCode != 0) {
                // The merged output and error text is reported only on failure.
                String errors = new String(processOutput);
                throw new IOException("molconvert failed: " + errors);
            }
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        // The temp files are not deleted here; the importer reads the output file afterwards.
        return new MoleculeImporter(out, structureFormat);
    }
}
