package com.beldetia.transformer.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * The reaction center of a mapped reaction schema: what happens to each mapped atom and to each bond
 * between mapped atoms from the reactant side to the product side. {@link #apply(Molecule)} makes those
 * changes on a molecule whose atoms carry the schema's map numbers, and stores the atoms it changed as
 * the molecule's {@code CHANGED_ATOMS} property (a {@code Set<MolAtom>}).
 */
public class ReactionSchema {

    /** Name of the property that receives the changed atoms. */
    public static final String CHANGED_ATOMS = "CHANGED_ATOMS";

    /**
     * Map number to atom for each side. Atoms with a map of 0 or below are left out, and a
     * repeated map number keeps the last atom.
     */
    private final Map<Integer, MolAtom> reactantAtoms = new HashMap<>();
    private final Map<Integer, MolAtom> productAtoms = new HashMap<>();

    public ReactionSchema(RxnMolecule schema) {
        for (int i = 0; i < schema.getReactantCount(); i++) {
            collect(schema.getReactant(i), reactantAtoms);
        }
        for (int i = 0; i < schema.getProductCount(); i++) {
            collect(schema.getProduct(i), productAtoms);
        }
    }

    private static void collect(Molecule side, Map<Integer, MolAtom> atoms) {
        for (int i = 0; i < side.getAtomCount(); i++) {
            MolAtom a = side.getAtom(i);
            if (a.getAtomMap() > 0) {
                atoms.put(a.getAtomMap(), a);
            }
        }
    }

    /**
     * Transforms the molecule in place: mapped reactant atoms missing from the products are removed,
     * changed atom properties (element, charge, isotope, radical) are set, bonds between mapped atoms are
     * made, broken or given the product's type, and product atoms with no reactant counterpart are added.
     */
    public void apply(Molecule molecule) {
        Set<MolAtom> changed = new HashSet<>();
        Map<Integer, MolAtom> targetAtoms = new HashMap<>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom a = molecule.getAtom(i);
            // Only target atoms whose map number occurs on the reactant side take part. If a map
            // number repeats in the target, the later atom wins.
            if (reactantAtoms.containsKey(a.getAtomMap())) {
                targetAtoms.put(a.getAtomMap(), a);
            }
        }
        for (Map.Entry<Integer, MolAtom> e : targetAtoms.entrySet()) {
            MolAtom r = reactantAtoms.get(e.getKey());
            MolAtom p = productAtoms.get(e.getKey());
            MolAtom t = e.getValue();
            // A mapped atom missing from the products is left as it is here and removed after the
            // bonds change.
            if (p == null) {
                continue;
            }
            // A product atno of 0 or below leaves the target's element unchanged.
            if (r.getAtno() != p.getAtno() && p.getAtno() > 0) {
                t.setAtno(p.getAtno());
                changed.add(t);
            }
            if (r.getCharge() != p.getCharge() || r.getMassno() != p.getMassno()
                    || r.getRadical() != p.getRadical()) {
                // The charge moves by the schema's difference rather than being set outright. For
                // example, target +1, reactant 0 and product -1 give 0. Mass number and radical
                // are set to the product's values.
                t.setCharge(t.getCharge() + p.getCharge() - r.getCharge());
                t.setMassno(p.getMassno());
                t.setRadical(p.getRadical());
                changed.add(t);
            }
        }
        // product atoms with no counterpart on the reactant side are new
        for (Map.Entry<Integer, MolAtom> e : productAtoms.entrySet()) {
            if (!reactantAtoms.containsKey(e.getKey())) {
                MolAtom p = e.getValue();
                MolAtom t = new MolAtom(p.getAtno());
                t.setCharge(p.getCharge());
                t.setMassno(p.getMassno());
                t.setAtomMap(e.getKey());
                molecule.add(t);
                // These atoms are added to targetAtoms so that changeBonds can bond them.
                targetAtoms.put(e.getKey(), t);
                changed.add(t);
            }
        }
        // This runs before removal, so the removal loop below marks the neighbours that remain
        // bonded after the changes.
        changeBonds(molecule, targetAtoms, changed);
        for (Map.Entry<Integer, MolAtom> e : targetAtoms.entrySet()) {
            if (reactantAtoms.containsKey(e.getKey()) && !productAtoms.containsKey(e.getKey())) {
                MolAtom t = e.getValue();
                for (int i = 0; i < t.getBondCount(); i++) {
                    // Neighbours of a removed atom count as changed, while the removed atom itself
                    // is taken out of the set.
                    changed.add(t.getBond(i).getOtherAtom(t));
                }
                molecule.removeAtom(t);
                changed.remove(t);
            }
        }
        molecule.setPropertyObject(CHANGED_ATOMS, changed);
    }

    private void changeBonds(Molecule molecule, Map<Integer, MolAtom> targetAtoms, Set<MolAtom> changed) {
        for (Integer m1 : targetAtoms.keySet()) {
            for (Integer m2 : targetAtoms.keySet()) {
                // Each unordered pair is handled once (m1 < m2), and only when both atoms exist on
                // the product side.
                if (m1 >= m2 || !productAtoms.containsKey(m1) || !productAtoms.containsKey(m2)) {
                    continue;
                }
                MolBond before = bondOf(reactantAtoms, m1, m2);
                MolBond after = productAtoms.get(m1).getBondTo(productAtoms.get(m2));
                MolAtom a1 = targetAtoms.get(m1);
                MolAtom a2 = targetAtoms.get(m2);
                MolBond current = a1.getBondTo(a2);
                if (after == null) {
                    // A bond is broken only when the reactant side has it too. A target bond that
                    // the schema does not show is kept.
                    if (before != null && current != null) {
                        molecule.removeBond(current);
                        changed.add(a1);
                        changed.add(a2);
                    }
                } else if (current == null) {
                    // The bond is made when the product has it and the target does not, whatever
                    // the reactant side shows.
                    molecule.add(new MolBond(a1, a2, after.getType()));
                    changed.add(a1);
                    changed.add(a2);
                } else if (before == null || before.getType() != after.getType()) {
                    current.setType(after.getType());
                    changed.add(a1);
                    changed.add(a2);
                }
            }
        }
    }

    private static MolBond bondOf(Map<Integer, MolAtom> atoms, Integer m1, Integer m2) {
        MolAtom a1 = atoms.get(m1);
        MolAtom a2 = atoms.get(m2);
        // Null when either map number has no reactant atom, such as an atom new on the product
        // side.
        return a1 == null || a2 == null ? null : a1.getBondTo(a2);
    }
}
