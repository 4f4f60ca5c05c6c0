package beldetia.marvin.io.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Export module of "base64:X:Y": each molecule is written in format X with options Y as a whole
 * file of its own (header, record and footer), and that file is Base64 encoded into one line.
 */
public class Base64Export extends MolExportModule {

    private String innerFmt;
    private MPropertyContainer gui;

    @Override
    public Object open(String fmtopts, MPropertyContainer guiProps) throws MolExportException {
        innerFmt = GzipExport.innerFormat(fmtopts);
        // The instance is discarded. The call only makes creating the inner module happen at open
        // as well.
        GzipExport.createInner(innerFmt);
        gui = guiProps;
        return null;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // A fresh inner module for each molecule makes each molecule a whole file with its own
        // header and footer.
        MolExportModule m = GzipExport.createInner(innerFmt);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Arguments are evaluated left to right, so the encoding is read after open has parsed the
        // options.
        b.writeBytes(GzipExport.toBytes(m.open(innerFmt, gui), m.getEncoding()));
        b.writeBytes(GzipExport.toBytes(m.convert(mol), m.getEncoding()));
        b.writeBytes(GzipExport.toBytes(m.close(), m.getEncoding()));
        // The basic encoder writes no line breaks, so each molecule is exactly one line.
        return Base64.getEncoder().encodeToString(b.toByteArray()) + "\n";
    }
}
