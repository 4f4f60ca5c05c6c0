/*
 * Adapts MolExporter to MolExporterIFace. setFileAndOptions opens a file stream and creates the
 * exporter that write and close forward to. The two export methods convert a single molecule in
 * memory through MolExporter's static calls.
 */
package beldetia.formats.util;

import beldetia.core.io.MolExporterIFace;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class MolExporterUtil implements MolExporterIFace {

	MolExporter me = null;

	@Override
	public void setFileAndOptions(String file, String options) throws IOException {
		// Closing the earlier exporter first lets repeated calls switch output files. write does
		// nothing until this method has run once.
		if (me != null) me.close();
		OutputStream os = new FileOutputStream(new File(file));
		me = new MolExporter(os, options);
	}

	@Override
	public void write(Molecule mol) throws IOException {
		if (me != null) me.write(mol);
	}

	@Override
	public void close() throws IOException {
		me.close();
	}

	@Override
	public String exportToFormat(Molecule mol, String options) throws IOException {
		return MolExporter.exportToFormat(mol,options);
	}

	@Override
	public byte[] exportToBinFormat(Molecule mol, String options) throws IOException {
		return MolExporter.exportToBinFormat(mol, options);
	}

	@Override
	public boolean isInitialized() {
		return me != null;
	}
}
