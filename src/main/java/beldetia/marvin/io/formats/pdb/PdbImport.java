package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Import module of the PDB format: the atoms of the first model (ATOM and HETATM records, with
 * their residue names and numbers) and the bonds of {@link PDBReader}, as one 3D molecule named
 * after the COMPND record.
 */
public class PdbImport extends MolImportModule {

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        MolInputStream in = getMolInputStream();
        List<String> lines = new ArrayList<String>();
        // All lines are kept because atoms, CONECT and COMPND are scanned separately.
        for (String l = in.readLine(); l != null; l = in.readLine()) {
            lines.add(l);
        }
        List<PDBReader.Record> recs = PDBReader.readAtoms(lines);
        // No atom records means no molecule, and mol is left untouched.
        if (recs.isEmpty()) {
            return false;
        }
        // atoms[i] is record i, matching the indexes bonds() returns.
        MolAtom[] atoms = new MolAtom[recs.size()];
        for (int i = 0; i < atoms.length; ++i) {
            PDBReader.Record r = recs.get(i);
            MolAtom a = new MolAtom(r.atno, r.x, r.y, r.z);
            a.setCharge(r.charge);
            a.setResidueSeq(r.seqNo);
            a.setResidueType(beldetia.struc.MacroMolecule.getResidueTypeId(r.resName));
            mol.add(a);
            atoms[i] = a;
        }
        // Bond orders are always guessed here, and hydrogens of the file are kept.
        for (int[] b : PDBReader.bonds(recs, PDBReader.readConect(lines), true)) {
            mol.add(new MolBond(atoms[b[0]], atoms[b[1]], b[2]));
        }
        for (String l : lines) {
            if (l.startsWith("COMPND") && l.length() > 10) {
                // Text after column 10, from the first COMPND only; PdbExport writes the name
                // there.
                mol.setName(l.substring(10).trim());
                break;
            }
        }
        // Coordinates come from the file, so the molecule is 3D.
        mol.setDim(3);
        return true;
    }
}
