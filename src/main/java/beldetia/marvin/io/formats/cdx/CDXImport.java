/*
 * Imports binary CDX data. One of the initMolImport methods stores the input stream first. Then
 * readMol or readDocument parses the whole stream with CDXParser into a CDXObject tree, keeps it
 * in root, and passes it to CDXObjectReader to fill a Molecule or an MDocument. The MRecord
 * variant first wraps the record's raw bytes in an in-memory stream. mis must be set by
 * initMolImport before either read method is called.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class CDXImport extends MolImportModule implements CDXConstants {
	MolInputStream mis;
	StringBuffer output = new StringBuffer();
	int pageNum = 0;
	boolean firstAtomInFragment;
	CDXObject root;

	@Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
		mol.clearForImport("cdx");
		// The start and end offsets bracket the parse, so the molecule records the byte range
		// CDXParser consumed.
		mol.setStartPosition(mis.getFilePointer());
		root = CDXParser.parseCDX(mis);
		CDXObjectReader r = new CDXObjectReader();
		r.readMol(root, mol);
		mol.setEndPosition(mis.getFilePointer());
		
		return true;
	}

    @Override
    public MDocument readDocument(MDocument md) throws IOException {
		root = CDXParser.parseCDX(mis);
		CDXObjectReader reader = new CDXObjectReader();
		
		md = reader.readDocument(root, md);
		return md;
	}
	
	@Override
    public boolean isDocumentImporter() {
		return true;
	}

	@Override
    public void initMolImport(MRecord record, String fname) throws MolFormatException, IOException {
		String enc = record.getEncoding();
		byte molData[] = record.getMolBytes();
		// The record carries the whole CDX file as raw bytes, set by CDXRecordReader through
		// setMolBytes, so reading from a byte array replays it without the original source.
		InputStream bais = new ByteArrayInputStream(molData);
		mis = new MolInputStream(bais, record.getFormat(), enc, fname);
		initMolImport(mis);
	}
	
	@Override
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
		mis = is;
	}
	
	@Override
    public Molecule createMol() {
		return new RgMolecule();
	}

}
