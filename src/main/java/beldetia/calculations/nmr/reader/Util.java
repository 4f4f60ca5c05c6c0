/*
 * Helpers that turn a stored shift string into Shift objects and, for proton prediction, move each
 * shift onto a hydrogen of the molecule.
 */
package beldetia.calculations.nmr.reader;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.Shift;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public final class Util {

    public static Shift[] parse13CNMRSpectrum(String nmrData) {
        if (nmrData == null) {
            return new Shift[0];
        }
        List<Shift> shifts = new ArrayList<Shift>();
        // Entries are split on "|" and fields on ";"; field 0 is the shift value, field 2 the atom
        // index, and field 1 is not read.
        String[] shiftArray = nmrData.split("\\|");
        for (int i = 0; i < shiftArray.length; i++) {
            String[] shiftData = shiftArray[i].split(";");
            shifts.add(new Shift(Integer.parseInt(shiftData[2]), Double.parseDouble(shiftData[0])));
        }
        return shifts.toArray(new Shift[]{});
    }

	public static void prepareForPrediction(final NMRSpectrum.Nucleus nucleus,
											final Molecule molecule,
											final Shift[] shifts) {
        if (NMRSpectrum.Nucleus.H1.equals(nucleus)) {
			Hydrogenize.addHAtoms(molecule);
			molecule.aromatize();
			for (int i = 0; i < shifts.length; i++) {
				// Shifts and molecule change in place: a shift on a non-hydrogen atom moves to its
				// last hydrogen ligand, or stays if there is none.
				if (molecule.getAtom(shifts[i].getAtomIndex()).getAtno() != 1) {
					final MolAtom[] atoms = molecule.getAtom(shifts[i].getAtomIndex()).getLigands();
					for (int j = 0; j < atoms.length; j++) {
						if (atoms[j].getAtno() == 1) {
							shifts[i].setAtomIndex(molecule.indexOf(atoms[j]));
						}
					}
				}
			}
        }
    }
}
