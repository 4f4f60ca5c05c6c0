/*
 * Reads InChI text, one record per readMol call. readInput takes an InChI= line, keeps a following
 * AuxInfo= line, and stops at the next InChI= line, which it pushes back for the next call. The
 * record, the AuxInfo and the option text go to InchiImportServices, and the molecule it returns
 * is moved into the caller's molecule. initMolImport must run before reading, and until setOptions
 * runs the options are null.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.inchi.importservices.InchiImportServices;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

public class InchiImport extends MolImportModule {

	private MolInputStream istream;

	private String optC;

    public void setOptions(String opts) {
        // A null option string is stored as empty.
        optC = opts == null ? "" : opts;   
    }
	
	public void initMolImport(MolInputStream mis) {
		this.istream = mis;
	}
	
	private InchiImportData readInput() throws IOException {
        StringBuilder input = new StringBuilder();
        String line = istream.readLine();
        String auxInfo = null;
        // The first line must be an InChI line. A stream that is already at its end yields null.
        if (line == null) {
            return null;
        }
        if (!line.startsWith("InChI=")) {
            throw new MolFormatException("InChI string not starting with \"InChI=\"");
        }
        input.append(line);
        //Lines after the InChI line are skipped until the next InChI, except
        //an AuxInfo line. At most 10 other lines are accepted.
        int linebreaksRemoved = 0;
        // When several AuxInfo= lines appear, the last one is kept.
        while ((line = istream.readLine()) != null) {
            if (line.startsWith("InChI=")) {
                istream.putBackLine();
                break;
            } else if (line.startsWith("AuxInfo=")) {
                auxInfo = line;
            } else {
                linebreaksRemoved++;
            }
            // The count is checked after every line, so the eleventh line that is neither InChI
            // nor AuxInfo, blank lines included, fails the record.
            if (linebreaksRemoved > 10) {
                throw new MolFormatException("Data stops to be in InChI format");
            }
        }
        return new InchiImportData(input.toString(), auxInfo, optC);
	}
	
	@Override
	public boolean readMol(Molecule mol) throws IOException {
	    InchiImportData importData = readInput();
	    // A null record means the stream has ended, and false tells the caller so.
	    if (importData == null) {
	        return false;
	    }
	    if (importData.getAuxInfo() == null) {
	        //without AuxInfo there are no coordinates
	        mol.setDim(0);
	    }
	    Molecule tempMol = InchiImportServices.importMol(importData);
	    if (tempMol != null) {
	        copy(tempMol, mol);
	        return true;
	    }
	    return false;
	}

    /**
     * Atoms are added before bonds so that each bond's atoms already belong to the target. The
     * dimension 0 set in readMol is replaced by the imported one when the two differ.
     */
    private void copy(Molecule from, Molecule to) {
        if (from.getDim() != to.getDim()) {
            to.setDim(from.getDim());
        }
        for (MolAtom molAtom : from.getAtomArray()) {
            to.add(molAtom);
        }
        for (MolBond molBond : from.getBondArray()) {
            to.add(molBond);
        }
        to.setAbsStereo(from.isAbsStereo());
    }

	@Override
	public Molecule createMol() {
		return new Molecule();
	}
	
}
