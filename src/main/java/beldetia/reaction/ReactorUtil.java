package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.marker.MarkerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Works on reactor results with the reaction map (product atom to the reactant atom it comes
 * from, see {@link Reactor#getReactionMap()}): finds the changed atoms, maps the output
 * reaction, marks or extracts its reaction center.
 */
public final class ReactorUtil {

    private ReactorUtil() {
    }

    /**
     * Returns the product atoms changed by the reaction, as identifiers (product index, atom
     * index, schema map number): atoms created by the reaction and atoms whose element, charge,
     * radical, isotope or bonds differ from those of the reactant atom they come from.
     */
    public static List<AtomIdentifier> collectChangedProductAtoms(Map<MolAtom, AtomIdentifier> map,
            Molecule[] reactants, Molecule[] products) {
        List<AtomIdentifier> result = new ArrayList<AtomIdentifier>();
        for (int j = 0; j < products.length; j++) {
            for (int k = 0; k < products[j].getAtomCount(); k++) {
                MolAtom a = products[j].getAtom(k);
                if (isChanged(a, map, reactants)) {
                    AtomIdentifier id = map.get(a);
                    // Atoms created by the reaction have no map entry and get schema map 0.
                    result.add(new AtomIdentifier(j, k, id == null ? 0 : id.getReactionSchemaMap()));
                }
            }
        }
        return result;
    }

    /**
     * Returns the reactant atoms the given changed product atoms come from (atoms created by the
     * reaction have none), and the reactant atoms that were bonded to them but left. Sorted by
     * reactant and atom index, without repetition.
     */
    public static List<AtomIdentifier> collectChangedReactantAtoms(Map<MolAtom, AtomIdentifier> map,
            Molecule[] reactants, Molecule[] products, List<AtomIdentifier> changedProductAtoms) {
        // Reactant atoms that have a product image; a neighbour missing from this set was lost in
        // the reaction.
        Set<AtomIdentifier> kept = new LinkedHashSet<AtomIdentifier>(map.values());
        // The TreeSet orders by AtomIdentifier's natural ordering and drops repeats.
        TreeSet<AtomIdentifier> result = new TreeSet<AtomIdentifier>();
        for (AtomIdentifier pid : changedProductAtoms) {
            AtomIdentifier rid = map.get(pid.getAtom(products));
            // Created atoms and orphan identifiers contribute no reactant atom.
            if (rid == null || rid.isOrphanAtom()) {
                continue;
            }
            result.add(rid);
            MolAtom ra = rid.getAtom(reactants);
            Molecule r = reactants[rid.getMoleculeIndex()];
            for (int k = 0; k < ra.getLigandCount(); k++) {
                MolAtom l = ra.getLigand(k);
                AtomIdentifier lid = new AtomIdentifier(rid.getMoleculeIndex(), r.indexOf(l));
                // Hydrogens are never added, so a lost hydrogen does not widen the center.
                if (l.getAtno() != 1 && !kept.contains(lid)) {
                    result.add(lid);
                }
            }
        }
        return new ArrayList<AtomIdentifier>(result);
    }

    /**
     * Sets atom map numbers on the reactants and products of an output reaction.
     *
     * @param map the reaction map of the result
     * @param reactants the reactants of the output reaction
     * @param products the products of the output reaction
     * @param style {@link Reactor#MAPPING_STYLE_CHANGING}: the changed atoms;
     *        {@link Reactor#MAPPING_STYLE_COMPLETE}: every product atom with a reactant origin;
     *        {@link Reactor#MAPPING_STYLE_MATCHING}: the atoms matched by the reaction schema
     */
    public static void mapReaction(Map<MolAtom, AtomIdentifier> map, Molecule[] reactants, Molecule[] products,
            int style) {
        // With no mapping, or no map, existing map numbers are left untouched.
        if (style == Reactor.MAPPING_STYLE_NONE || map == null) {
            return;
        }
        // Numbers start at 1 and run in product atom order, and each product atom shares its
        // number with its reactant origin. When two product atoms share an origin, the reactant
        // atom keeps the later number.
        int next = 1;
        for (Molecule p : products) {
            for (int k = 0; k < p.getAtomCount(); k++) {
                MolAtom a = p.getAtom(k);
                AtomIdentifier id = map.get(a);
                MolAtom ra = id == null ? null : id.getAtom(reactants);
                // An atom without a reactant origin is never numbered, even in complete style.
                if (ra == null) {
                    continue;
                }
                boolean mapIt;
                if (style == Reactor.MAPPING_STYLE_COMPLETE) {
                    mapIt = true;
                } else if (style == Reactor.MAPPING_STYLE_MATCHING) {
                    mapIt = id.getReactionSchemaMap() > 0;
                } else {
                    mapIt = isChanged(a, map, reactants);
                }
                if (mapIt) {
                    ra.setAtomMap(next);
                    a.setAtomMap(next);
                    next++;
                }
            }
        }
    }

    /**
     * Marks the reacting center bonds of an output reaction: bonds made or broken, and bonds
     * whose order changes.
     */
    public static void markReactionCenter(Map<MolAtom, AtomIdentifier> map, RxnMolecule rxn) {
        Molecule[] reactants = rxn.getReactants();
        Map<AtomIdentifier, MolAtom> inverse = inverse(map, rxn.getProducts());
        for (Molecule p : rxn.getProducts()) {
            for (int b = 0; b < p.getBondCount(); b++) {
                MolBond pb = p.getBond(b);
                MolAtom r1 = origin(pb.getAtom1(), map, reactants);
                MolAtom r2 = origin(pb.getAtom2(), map, reactants);
                // A missing reactant bond means the bond was made. This happens when either end
                // was created or the two origins were not bonded.
                MolBond rb = r1 != null && r2 != null ? r1.getBondTo(r2) : null;
                if (rb == null) {
                    pb.setFlags(MarkerUtil.MAKE_OR_BREAK, MolBond.REACTING_CENTER_MASK);
                } else if (rb.getType() != pb.getType()) {
                    pb.setFlags(MarkerUtil.CHANGE, MolBond.REACTING_CENTER_MASK);
                    rb.setFlags(MarkerUtil.CHANGE, MolBond.REACTING_CENTER_MASK);
                }
            }
        }
        for (int i = 0; i < reactants.length; i++) {
            for (int b = 0; b < reactants[i].getBondCount(); b++) {
                MolBond rb = reactants[i].getBond(b);
                MolAtom p1 = inverse.get(new AtomIdentifier(i, reactants[i].indexOf(rb.getAtom1())));
                MolAtom p2 = inverse.get(new AtomIdentifier(i, reactants[i].indexOf(rb.getAtom2())));
                // A reactant bond is marked broken when at least one end survives and the other
                // end does not, or the surviving ends are no longer bonded. A bond whose two atoms
                // both vanish is not marked.
                if ((p1 != null || p2 != null) && (p1 == null || p2 == null || p1.getBondTo(p2) == null)) {
                    rb.setFlags(MarkerUtil.MAKE_OR_BREAK, MolBond.REACTING_CENTER_MASK);
                }
            }
        }
    }

    /**
     * Returns the reaction center of an output reaction: a reaction of the changed product atoms
     * and the reactant atoms they come from or lost.
     */
    public static RxnMolecule extractReactionCenter(Map<MolAtom, AtomIdentifier> map, RxnMolecule rxn) {
        Molecule[] reactants = rxn.getReactants();
        Molecule[] products = rxn.getProducts();
        List<AtomIdentifier> patoms = collectChangedProductAtoms(map, reactants, products);
        List<AtomIdentifier> ratoms = collectChangedReactantAtoms(map, reactants, products, patoms);
        RxnMolecule center = new RxnMolecule();
        for (int i = 0; i < reactants.length; i++) {
            // Components without center atoms are left out, so component indices of the center
            // need not match those of the reaction.
            Molecule part = part(reactants[i], i, ratoms);
            if (part != null) {
                center.addComponent(part, RxnMolecule.REACTANTS);
            }
        }
        for (int j = 0; j < products.length; j++) {
            Molecule part = part(products[j], j, patoms);
            if (part != null) {
                center.addComponent(part, RxnMolecule.PRODUCTS);
            }
        }
        return center;
    }

    private static Molecule part(Molecule mol, int index, List<AtomIdentifier> atoms) {
        List<Integer> idx = new ArrayList<Integer>();
        for (AtomIdentifier id : atoms) {
            if (id.getMoleculeIndex() == index) {
                idx.add(id.getAtomIndex());
            }
        }
        if (idx.isEmpty()) {
            return null;
        }
        int[] iatoms = new int[idx.size()];
        for (int k = 0; k < iatoms.length; k++) {
            iatoms[k] = idx.get(k);
        }
        Molecule part = new Molecule();
        mol.clonecopy(iatoms, part);
        return part;
    }

    private static MolAtom origin(MolAtom a, Map<MolAtom, AtomIdentifier> map, Molecule[] reactants) {
        AtomIdentifier id = map.get(a);
        return id == null ? null : id.getAtom(reactants);
    }

    /**
     * If two product atoms come from the same reactant atom, the one visited last is kept.
     */
    private static Map<AtomIdentifier, MolAtom> inverse(Map<MolAtom, AtomIdentifier> map, Molecule[] products) {
        Map<AtomIdentifier, MolAtom> inv = new HashMap<AtomIdentifier, MolAtom>();
        for (Molecule p : products) {
            for (int k = 0; k < p.getAtomCount(); k++) {
                AtomIdentifier id = map.get(p.getAtom(k));
                if (id != null && !id.isOrphanAtom()) {
                    inv.put(id, p.getAtom(k));
                }
            }
        }
        return inv;
    }

    /**
     * Tells whether a product atom differs from the reactant atom it comes from: in element,
     * charge, radical, isotope, or in its heavy atom neighbours and the bonds to them.
     */
    static boolean isChanged(MolAtom a, Map<MolAtom, AtomIdentifier> map, Molecule[] reactants) {
        MolAtom ra = origin(a, map, reactants);
        // An atom without a reactant origin always counts as changed.
        if (ra == null) {
            return true;
        }
        if (a.getAtno() != ra.getAtno() || a.getCharge() != ra.getCharge() || a.getRadical() != ra.getRadical()
                || a.getMassno() != ra.getMassno()) {
            return true;
        }
        // Only heavy neighbours are compared, so gained or lost hydrogens do not count; parity is
        // not compared at all.
        int heavy = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            MolAtom l = b.getOtherAtom(a);
            if (l.getAtno() == 1) {
                continue;
            }
            heavy++;
            MolAtom rl = origin(l, map, reactants);
            // The bond is new if the neighbour was created or the two origins are not bonded.
            MolBond rb = rl == null ? null : ra.getBondTo(rl);
            if (rb == null || rb.getType() != b.getType()) {
                return true;
            }
        }
        int rheavy = 0;
        for (int k = 0; k < ra.getLigandCount(); k++) {
            if (ra.getLigand(k).getAtno() != 1) {
                rheavy++;
            }
        }
        // The loop above sees only product bonds, so a lost bond shows only here: a carbon with 3
        // heavy neighbours in the reactant that keeps 2 unchanged bonds gives 2 != 3, so it counts
        // as changed.
        return heavy != rheavy;
    }
}
