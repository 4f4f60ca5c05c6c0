/*
 * Finds runs of alternating single and double (or aromatic) ring bonds that end at an any-bond
 * (type 0) ring bond and turns them into any-bonds, editing the given molecule in place.
 * executeConversion builds one instance, whose constructor classifies ring bonds once before
 * convert walks every unvisited bond. collectAlternatingBonds extends a run recursively, keeping
 * the current path in alternatingBonds. When a run reaches a bond that is not single, double,
 * aromatic or triple, the path's bonds become type 0. Their atoms and electron count are then
 * added to each "BEC" data group that already holds the any-bond found at the start.
 */
package beldetia.sss.search.tautomer;

import beldetia.common.util.ArrayTools;
import beldetia.core.calculations.BondClassifier;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.Collection;
import java.util.LinkedList;

public class AlternatingRingSegmentConverter {
    /**
     * The molecule is edited in place; visitedBonds is indexed by the molecule's bond index and
     * sized once in the constructor.
     */
    Molecule genericTautomer;
    BondClassifier bondClassifier;
    /**
     * Recreated for each start bond in convert and used as a stack: each recursion level appends
     * its bond and removes it again before the level returns.
     */
    LinkedList<MolBond> alternatingBonds;
    boolean[] visitedBonds;
    
    public static void executeConversion(Molecule genericTautomer) {
        if (genericTautomer == null) {
            throw new IllegalArgumentException("The input molecule cannot be null.");
        }
        
        new AlternatingRingSegmentConverter(genericTautomer).convert();
    }
    
    private AlternatingRingSegmentConverter(Molecule tautomer) {
        genericTautomer = tautomer;
        bondClassifier = new BondClassifier();
        // Ring membership is computed once here from the input bonds, so setting bonds to type 0
        // later does not change what isRingBond reports.
        bondClassifier.classify(genericTautomer);
        
        int n = genericTautomer.getBondCount();
        this.visitedBonds = new boolean[n];
        
    }
    
    private void convert() {
        int bondCount = visitedBonds.length;
        for (int bondInd = 0; bondInd < bondCount; bondInd++) {
            if (!visitedBonds[bondInd]) {
                MolBond startBond = genericTautomer.getBond(bondInd);
                alternatingBonds = new LinkedList<>();
                // Only single, double or aromatic ring bonds can start a run; the walk heads away
                // from atom1 when atom1 has a type-0 ring bond, otherwise away from atom2 when
                // atom2 has one.
                if ((startBond.getType() == 1 || startBond.getType() == 2 || 
                        startBond.getBondType() == BondType.AROMATIC) && isRingBond(startBond)) {
                    MolBond anyBondOfRing1 = getAnyBondOfRing(startBond.getAtom1());
                    if (anyBondOfRing1 != null) {
                    collectAlternatingBonds(startBond, startBond.getAtom2(), anyBondOfRing1);
                    } else {
                        MolBond anyBondOfRing2 = getAnyBondOfRing(startBond.getAtom2());
                        if (anyBondOfRing2 != null) {
                        collectAlternatingBonds(startBond, startBond.getAtom1(), anyBondOfRing2);
                        }
                    }
                }
            }
        }
    }

    private void collectAlternatingBonds(MolBond startBond, MolAtom direction, MolBond anyBond) {
        int startType = startBond.getType();
        for (int bondInd = 0; bondInd < direction.getBondCount(); bondInd++) {
            MolBond bond = direction.getBond(bondInd);
            // The next bond must differ in type from the current one, so single and double
            // alternate, or be aromatic; it must not be triple, already visited, outside a ring or
            // the bond just arrived on.
            if ((bond.getType() != startType || bond.getBondType() == BondType.AROMATIC) && bond.getType() != MolBond.TRIPLE
                    && !visitedBonds[genericTautomer.indexOf(bond)] && isRingBond(bond) && startBond != bond) {
                alternatingBonds.add(startBond);
                visitedBonds[genericTautomer.indexOf(startBond)] = true;
                if (bond.getType() == 2 || bond.getType() == 1 || bond.getBondType() == BondType.AROMATIC) {
                    collectAlternatingBonds(bond, bond.getOtherAtom(direction), anyBond);
                } else { // converting
                    // Aromatic bonds count 3 electrons and others 2 per bond order, so a single
                    // bond followed by a double bond gives 2 + 4 = 6.
                    int electronCount = 0;
                    for (MolBond changedBond : alternatingBonds) {
                        electronCount += changedBond.getBondType() == BondType.AROMATIC ? 3 : changedBond.getType() * 2;
                        changedBond.setType(0);
                    }
                    Collection<Sgroup> tautomerSgroups = TautomerUtil.getTautomerSgroups(genericTautomer);
                    for (Sgroup sgroup : tautomerSgroups) {
                        if (sgroup instanceof DataSgroup && ArrayTools.contains(sgroup.getBondArray(), anyBond)) {
                            for (MolBond changedBond : alternatingBonds) {
                                sgroup.add(changedBond.getAtom1());
                                sgroup.add(changedBond.getAtom2());
                            }
                            DataSgroup dSgroup = (DataSgroup) sgroup;
                            // The data must begin with an integer followed by "e"; for example
                            // "2e" and the remaining text, with 6 electrons, becomes "8e" and the
                            // same text. A non-numeric prefix throws NumberFormatException, and
                            // data without "e" fails when index 1 is read.
                            String[] dataStringArray = dSgroup.getData().split("e", 2);
                            int newECount = Integer.parseInt(dataStringArray[0]) + electronCount;
                            dSgroup.setData(newECount + "e" + dataStringArray[1]);
                        }
                    }

                } 
                // Leaves the path as it was before this level; the bond stays marked visited, so
                // no later run starts from it again.
                alternatingBonds.removeLast();
            }

        }
    }

    /**
     * Returns the first type-0 ring bond on the atom, or null if it has none.
     */
    private MolBond getAnyBondOfRing(MolAtom atom1) {
        for (int i = 0; i < atom1.getBondCount(); i++) {
            MolBond bond = atom1.getBond(i);
            if (bond.getType() == 0 && isRingBond(bond)) {
                return bond;
            }
        }
        return null;
    }
    
    private boolean isRingBond(MolBond startBond) {
        int atom1Index = genericTautomer.indexOf(startBond.getAtom1());
        int atom2Index = genericTautomer.indexOf(startBond.getAtom2());
        return bondClassifier.isRingBond(atom1Index, atom2Index);
    }

}
