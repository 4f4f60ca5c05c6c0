/*
 * Expands fragments whose rings have ambiguous aromaticity into variants with the recorded bond
 * types and with those rings aromatic, and checks that a fragment joined to a parent agrees with
 * it on those rings. preEnumerationStep must run first. It aromatizes the input model as a Markush
 * structure, makes one marker key per ambiguous ring, records every bond's type under the bondType
 * property and writes the structure back. Marker strings are matched as atom property keys, and a
 * ring's bonds are those whose two atoms both carry its key. removeMarkerProperties strips the
 * markers and the recorded types afterwards.
 */
package com.beldetia.markush.overlap.enumeration;

import beldetia.common.util.IntVector;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.overlap.OverlapFragmentModel;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AmbiguousRingEnumerator extends OverlapFragmentModel.FragmentModelEnumerator {

    /**
     * Property key under which each bond's type is recorded before enumeration; revertMarker reads
     * it back as an Integer.
     */
    private static final String PROP_BOND_TYPE = "bondType";

    /**
     * One marker per ring returned by the aromatization, indexed like that array; null until
     * preEnumerationStep runs.
     */
    private String[] ringMarkers;

    @Override
    public void preEnumerationStep() {
        RgMolecule markush = getInputModel().convertToMarkush();
        int[][] ambigRings = new MarkushAromata().aromatize(markush);
        ringMarkers = new String[ambigRings.length];
        for (int ringIndex=0; ringIndex<ringMarkers.length; ringIndex++) {
            ringMarkers[ringIndex] = AromUtil.createAmbigAromRingMarker(ringIndex);     
        }        
        for (MolBond bond: markush.getBondArray()) {
            // Recorded after aromatization, so a later revert restores the type the bond had at
            // this point.
            bond.putProperty(PROP_BOND_TYPE, bond.getType());
        }
        getInputModel().setMarkush(markush, false);        
    }

    @Override
    public List<Molecule> enumerateFragment(Molecule fragment) {
        ArrayList<Molecule> list = new ArrayList<Molecule>();
        list.add(fragment);
        // Each kept marker can at most double the list: with two markers whose rings are both
        // present, one fragment becomes 2 and then 4 variants.
        for (String marker: filteredRingMarkers(fragment)) {
            // Walking down from the old end means variants appended in this pass are not cloned
            // again for the same marker.
            for (int i=list.size()-1; i >= 0; i--) {
                Molecule mol = list.get(i);
                int[] ringBondIndexes = getRingBonds(mol, marker);
                if (ringBondIndexes.length > 0) {
                    Molecule aromaticMol = mol.clone();
                    for (int bondIndex: ringBondIndexes) {
                        aromaticMol.getBond(bondIndex).setType(MolBond.AROMATIC);
                    }
                    list.add(aromaticMol);
                }
            }         
        }
        return list;  
    }
    
    /**
     * Drops every marker found on any attachment atom of the fragment, so those rings get no
     * aromatic variant here.
     */
    private List<String> filteredRingMarkers(Molecule fragment) {
        List<MolAtom> attachmentAtoms = MoleculeUtils.collectAttachmentAtoms(fragment);
        List<String> result = new ArrayList<String>();
        for (String marker: ringMarkers) {
            if (!contatinsProperty(attachmentAtoms, marker)) {
                result.add(marker);
            }
        }
        return result; 
    }
    
    private static boolean contatinsProperty(List<MolAtom> atoms, String propertyKey) {
        for (MolAtom atom: atoms) {
            if (atom.containsPropertyKey(propertyKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the indexes of bonds whose two end atoms both carry the marker key, in bond order;
     * the array is empty when the marker is absent.
     */
    static int[] getRingBonds(Molecule mol, String marker) {
        IntVector vector = new IntVector();
        for (int i=0; i<mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            if (bond.getAtom1().containsPropertyKey(marker) && bond.getAtom2().containsPropertyKey(marker)) {
                vector.add(i);
            }
        }
        return vector.toArray();
    }

    public static void removeMarkerProperties(FragmentModel result) {
        for (Molecule fragment: result) {
            for (MolAtom atom: fragment.getAtomArray()) {
                AromUtil.clearAmbigAromRingMarkers(atom);
            }
            for (MolBond bond: fragment.getBondArray()) {
                bond.removeProperty(PROP_BOND_TYPE);
            }
        }
    }

    /**
     * Returns false when parent and tentacle disagree on whether a marker's ring is fully
     * aromatic. Markers carried by no R-atom of the tentacle have their bonds restored to the
     * recorded types before the whole tentacle is aromatized. After a successful check those
     * marker keys are removed from the tentacle's atoms. An empty marker set is accepted without
     * touching the tentacle.
     */
    public static boolean updateAromaticity(Molecule parent, Molecule tentacle, Set<String> ambigAromMarkers) {
        if (ambigAromMarkers.isEmpty()) {
            return true;
        }
        List<MolAtom> rAtoms = MoleculeUtils.collectRAtoms(tentacle);
        List<String> invalidMarkers = new ArrayList<String>();
        for (String marker: ambigAromMarkers) {
            if (!contatinsProperty(rAtoms, marker)) {
                invalidMarkers.add(marker);
            }
        }
        aromatize(tentacle, invalidMarkers);
        for (String marker: ambigAromMarkers) {
            // A marker with no ring bonds in a molecule counts as aromatic there, so it matches
            // only a parent whose ring is aromatic or also absent.
            if (checkAromoaticity(parent, marker) != checkAromoaticity(tentacle, marker)) {
                return false;
            }
        }
        for (MolAtom atom: tentacle.getAtomArray()) {
            for (String marker: invalidMarkers) {
                atom.removeProperty(marker);
            }
        }
        return true;
    }

    private static Molecule aromatize(Molecule tentacle, List<String> invalidMarkers) {
        for (String marker: invalidMarkers) {
            revertMarker(tentacle, marker);
        }
        tentacle.aromatize();
        return tentacle;
    }
    
    /**
     * True unless some bond of the marker's ring is not aromatic.
     */
    static boolean checkAromoaticity(Molecule mol, String marker) {
        for (int bondIndex: getRingBonds(mol, marker)) {
            if (mol.getBond(bondIndex).getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    private static void revertMarker(Molecule mol, String marker) {
        for (int bondIndex: getRingBonds(mol, marker)) {
            MolBond bond = mol.getBond(bondIndex);
            // Bonds without a recorded type keep their current type.
            if (bond.containsPropertyKey(PROP_BOND_TYPE)) {
                bond.setType((Integer) bond.getProperty(PROP_BOND_TYPE));
            }
        }
    }
    
}
