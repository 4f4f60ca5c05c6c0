package beldetia.core.spi;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.List;

/**
 * Service that turns implicit hydrogens and lone pairs into atoms and back, loaded as a module
 * by the structure classes.
 */
public interface HydrogenizeIface {

    /** Adds the implicit hydrogens of the given atoms (all atoms if null) as atoms. */
    boolean addHAtoms(MoleculeGraph mol, MolAtom[] atoms);

    /** Adds all implicit hydrogens as atoms. */
    boolean addHAtoms(MoleculeGraph mol);

    /** Adds the implicit hydrogens of the given atoms as atoms, with hydrogenize flags. */
    boolean addHAtoms(MoleculeGraph mol, MolAtom[] atoms, int flags);

    /** Turns the explicit hydrogens of the given atoms into implicit ones, with valence check. */
    boolean removeHAtoms(MoleculeGraph mol, MolAtom[] atoms, int flags);

    /** Turns the explicit hydrogens of the given atoms into implicit ones. */
    boolean removeHAtoms(MoleculeGraph mol, MolAtom[] atoms, int flags, boolean check);

    /** Adds the lone pairs of the given atoms as atoms. */
    boolean addLonePairs(MoleculeGraph mol, MolAtom[] atoms);

    /** Turns lone pair atoms back into implicit lone pairs. */
    boolean removeLonePairs(MoleculeGraph mol);

    /**
     * Places {@code hcount} new atoms of atomic number {@code hatno} around an atom in 3D.
     * @return the new atoms
     */
    List<MolAtom> hydr3d(int hatno, MoleculeGraph mol, MolAtom center, int hcount, double bondLength);
}
