/*
 * Computes molecular mass bounds for a Markush structure by fixing each feature at its extreme and
 * weighing the result. getBound reduces an R-group molecule to its root. If Markush features
 * remain, it resolves link nodes, repeating units, atom lists and query bonds on a clone toward
 * the requested bound, then takes the first enumerated structure. Each R-group atom then adds its
 * cached fragment bound, which recurses through getBound on every fragment.
 */
package com.beldetia.markush.enumeration;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.google.common.primitives.Ints;

/**
 * Calculates bounds on molecular mass based on an estimated best realization. In the best realization every term in
 * Markush feature has its known maximal (minimal) value. R-groups contribute with their maximal (minimal) bound of
 * their estimated mass based on their fragments.
 *
 */
public final class MarkushMassCalculator extends MarkushPropertyCalculator {

    public MarkushMassCalculator(Molecule mol) {
        this(mol, true);
    }

    public MarkushMassCalculator(Molecule mol, boolean convertHomology) {
        super(mol, convertHomology);
    }



    @Override
    protected double getBound(Molecule mol, BoundType bt) {
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule)mol).getRoot();
        }

        if (containsMarkushFeatures(mol)) {
            mol = handleSpecialFeatures(mol, bt);
        }

        // An R-group atom adds its bound once per occurrence, so an R-group used twice is counted
        // twice.
        double mass = mol.getMass();

        for (MolAtom atom : mol.getAtomArray()) {
            if (atom.getAtno() == MolAtom.RGROUP) { // R-group atom
                mass += getRGroupCachedBound(atom.getRgroup(), bt);
            }
        }

        return mass;
    }


    private Molecule handleSpecialFeatures(Molecule mol, BoundType bt) {
        // Cloned so the caller's molecule keeps its features.
        mol = mol.clone();

        handleLinkNodes(mol, bt);
        handleRepeatingUnits(mol, bt);

        handleListAtom(mol, bt);
        handleQueryBonds(mol, bt);

        MarkushEnumeratorFactory enumeratorFactory = new MarkushEnumeratorFactory(6145);
        MolEnumerator enumerator = enumeratorFactory.createEnumerator(mol);
        return enumerator.nextElement();
    }


    /**
     * Only the upper bound changes bonds: each query bond becomes single (type 1). For the lower
     * bound, query bonds are left as drawn.
     */
    private static void handleQueryBonds(Molecule clone, BoundType bt) {
        if (bt == BoundType.MAX) {
            for (MolBond bond : clone.getBondArray()) {
                if ((bond.getBondType() == BondType.SINGLE_OR_DOUBLE)
                    || (bond.getBondType() == BondType.SINGLE_OR_AROMATIC)
                    || (bond.getBondType() == BondType.DOUBLE_OR_AROMATIC)
                    || (bond.getBondType() == BondType.ANY)) {

                    bond.setType(1);
                }
            }
        }
    }


    /**
     * A list atom becomes the smallest or largest atomic number in its list; Guava's Ints.min and
     * Ints.max throw on an empty list.
     */
    private static void handleListAtom(Molecule mol, BoundType bt) {
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom.getAtno() == MolAtom.LIST) { // atom list
                if (bt == BoundType.MIN) {
                    atom.setAtno(Ints.min(atom.getList()));
                } else {
                    atom.setAtno(Ints.max(atom.getList()));
                }
            }
        }
    }


}
