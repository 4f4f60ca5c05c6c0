package com.beldetia.mapper;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Base of the reaction atom mappers: sets the atom map numbers of a reaction so that an atom
 * and its counterpart on the other side of the arrow have the same number.
 */
public abstract class ReactionMapper extends Mapper {

    /** Whether the map numbers already set in the reaction are kept. */
    protected boolean keepMapping = false;

    /** Which atoms are left mapped. */
    protected MappingStyle mappingStyle = MappingStyle.COMPLETE;

    /** Whether the reacting center bonds are marked. */
    protected boolean mark = false;

    /**
     * Maps a reaction given as its fused sides. The map numbers (and bond marks) are set on the
     * atoms (and bonds) of the given molecules.
     *
     * @param reactants all reactants in one molecule
     * @param agents all agents in one molecule
     * @param products all products in one molecule
     * @return true if the mapping succeeded
     */
    protected abstract boolean mapReaction(Molecule reactants, Molecule agents, Molecule products);

    /**
     * Maps the reaction in place.
     *
     * @return true if the mapping succeeded; otherwise the reaction is left unchanged
     */
    public boolean map(RxnMolecule reaction) {
        // The mapper works on fused copies, so a failed mapping leaves the reaction as it was.
        Molecule r = fuseCopies(reaction.getReactants());
        Molecule a = fuseCopies(reaction.getAgents());
        Molecule p = fuseCopies(reaction.getProducts());
        if (!mapReaction(r, a, p)) {
            return false;
        }
        // Each side is copied back to the same components it was fused from, in the same order.
        copyBack(r, reaction.getReactants());
        copyBack(a, reaction.getAgents());
        copyBack(p, reaction.getProducts());
        return true;
    }

    private static Molecule fuseCopies(Molecule[] mols) {
        Molecule m = new Molecule();
        // An empty side gives an empty molecule.
        for (Molecule c : mols) {
            // Fusing clones keeps the reaction's own components unchanged.
            m.fuse(c.cloneMolecule());
        }
        return m;
    }

    /**
     * Copies the map numbers and the reacting center bond flags of the fused copy to the
     * components it was made of (fusing keeps the atom and bond order).
     */
    private static void copyBack(Molecule fused, Molecule[] mols) {
        // ai and bi run over the whole fused molecule across all components, so the components
        // must be visited in the order they were fused.
        int ai = 0;
        int bi = 0;
        for (Molecule m : mols) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setAtomMap(fused.getAtom(ai++).getAtomMap());
            }
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = fused.getBond(bi++);
                // The fused bond's flags are cut to the reacting center bits and written under the
                // same mask.
                m.getBond(i).setFlags(b.getFlags() & MolBond.REACTING_CENTER_MASK, MolBond.REACTING_CENTER_MASK);
            }
        }
    }

    public boolean isKeepMapping() {
        return keepMapping;
    }

    public void setKeepMapping(boolean keepMapping) {
        this.keepMapping = keepMapping;
    }

    public MappingStyle getMappingStyle() {
        return mappingStyle;
    }

    public void setMappingStyle(MappingStyle mappingStyle) {
        this.mappingStyle = mappingStyle;
    }

    public boolean isMarkBonds() {
        return mark;
    }

    public void setMarkBonds(boolean mark) {
        this.mark = mark;
    }

    /**
     * Removes every atom map number of a molecule (of every component of a reaction).
     */
    public static void unmap(Molecule mol) {
        // For a reaction, every component of every side is cleared first; then the atoms of mol
        // itself are cleared in either case.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null) {
            for (Molecule[] side : new Molecule[][] {rxn.getReactants(), rxn.getAgents(), rxn.getProducts()}) {
                for (Molecule m : side) {
                    unmap(m);
                }
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            a.setAtomMap(0);
        }
    }
}
