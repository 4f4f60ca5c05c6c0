package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Class to serialize and deserialize {@link MolBond} objects
 */
public class MolBondSerializer {

    private final ByteVectorBuffer buffer;
    private final MoleculeGraph mol;
    private final IntegerSerializer atomIdSerializer;

    /**
     * Creates a new instance
     * @param buffer The buffer used for serialization
     * @param mol The molecule containing the bonds to be serialized.
     * @param atomIdSerializer The helper class used to serialize and deserialize atom indices
     */
    public MolBondSerializer(ByteVectorBuffer buffer, MoleculeGraph mol, IntegerSerializer atomIdSerializer) {
        this.buffer = buffer;
        this.mol = mol;
        this.atomIdSerializer = atomIdSerializer;
    }

    /**
     * Serializes the given MolBond
     * @param bond The MolBond to be serialized. Currently MolBond properties are not implemented
     */
    public void writeBond(MolBond bond) {
        // Flags and both atom indices are written before the property check, so a rejected bond
        // leaves a partial record in the buffer.
        buffer.putInt(bond.getFlags());
        atomIdSerializer.write(mol.indexOf(bond.getAtom1()));
        atomIdSerializer.write(mol.indexOf(bond.getAtom2()));
        if(bond.propertyCount() > 0) {
            throw new IllegalArgumentException("Bond properties are not supported yet.");
        }
    }

    /**
     * Deserializes and returns the next MolBond
     * @return The next MolBond
     */
    public MolBond readBond() {
        int flags = buffer.getInt();
        // Indices refer to atoms already added to the molecule, so all atoms must be read before
        // any bond.
        MolAtom atom1 = mol.getAtom(atomIdSerializer.read());
        MolAtom atom2 = mol.getAtom(atomIdSerializer.read());
        return new MolBond(atom1, atom2, flags);
    }
}
