package com.beldetia.markush.overlap;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.HydrogenExpansionFinder;
import com.beldetia.search.util.AtomTypeClassifier;

public class SubtitutionCountMarker {

    private final static String PROP_OPTIONAL_H = "optionalH";

    /**
     * Marks the non-hydrogen atoms of the fragment model that have an optional
     * hydrogen path.
     */
    public static void mark(FragmentModel fragModel) {

        // The marking is done on the Markush form so hydrogen paths across R-group definitions can
        // be found; setMarkush then writes the result back to the model.
        RgMolecule markush = fragModel.convertToMarkush();

        markOptionalHydrogens(markush);

        fragModel.setMarkush(markush, false);
    }

    /**
     * Annotates the non-hydrogen atoms of the markush union that have a
     * hydrogen path with the optional hydrogen property.
     */
    private static void markOptionalHydrogens(Molecule markush) {
        MoleculeGraph markushUnion = markush.getGraphUnion();
        for (int i = 0; i < markushUnion.getAtomCount(); i++) {
            MolAtom atom = markushUnion.getAtom(i);
            if (atom.getAtno() != 1
                    && HydrogenExpansionFinder.findHydrogenPath(markush, i).length > 0) {
                atom.putProperty(PROP_OPTIONAL_H, true);
            }
        }
    }

    /**
     * Adds the substitution count query property ({@code s}) to chemical,
     * non-hydrogen atoms that do not have it yet and have no optional hydrogen
     * ligand, so the degree of the atom is matched exactly.
     */
    public static void setQueryProperties(Molecule mol) {
        for (MolAtom atom : mol.getAtomArray()) {
            // Hydrogens and non-chemical atoms such as R-atoms or pseudo atoms get no count.
            boolean sPropIsNeeded = AtomTypeClassifier.isChemicalAtom(atom)
                    && atom.getAtno() != 1;
            if (sPropIsNeeded
                    && atom.getQProp("s") == null
                    && !hasOptionalHydrogenLigand(atom)) {
                // Explicit hydrogens are excluded, so only heavy neighbours are counted; for
                // example 3 bonds with 1 explicit H gives s = 2.
                atom.setQProp("s", atom.getBondCount() - atom.getExplicitHcount());
            }
        }
    }

    private static boolean hasOptionalHydrogenLigand(MolAtom atom) {
        for (MolAtom ligand : atom.getLigands()) {
            if (ligand.getProperty(PROP_OPTIONAL_H) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the optional hydrogen property and resets the substitution count
     * query property ({@code s}) of each atom.
     */
    public static void removeExtraProperties(FragmentModel model) {
        for (Molecule fragment : model) {
            for (MolAtom atom : fragment.getAtomArray()) {
                atom.removeProperty(PROP_OPTIONAL_H);
                // -1 resets the s query property on every atom, including values that were set on
                // the input.
                atom.setQProp("s", -1);
            }
        }
    }
}
