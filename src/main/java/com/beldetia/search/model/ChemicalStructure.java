package com.beldetia.search.model;

import beldetia.struc.Molecule;

/**
 * A structure as the search sees it: a graph of nodes (atoms) with the atom data the matchers
 * read, and the molecule behind it.
 */
public abstract class ChemicalStructure {

    /** Values of a local (ligand order based) parity. */
    public enum ParityValue {
        /**
         * These ints are the values getInt() returns and of() looks up.
         */
        NONE(0), ODD(1), EVEN(2), EITHER(3), UNSPEC(4);

        private final int value;

        ParityValue(int value) {
            this.value = value;
        }

        /** The integer parity constant (0 none, 1 odd, 2 even, 3 either, 4 unspecified). */
        public int getInt() {
            return value;
        }

        /**
         * An unknown int gives NONE, never null.
         */
        static ParityValue of(int v) {
            for (ParityValue p : values()) {
                if (p.value == v) {
                    return p;
                }
            }
            return NONE;
        }
    }

    /** The kind ({@link beldetia.struc.ParityType}) and value of the local parity of an atom. */
    public static final class LocalParity {
        private final int type;
        private final ParityValue value;

        public LocalParity(int type, int value) {
            this.type = type;
            this.value = ParityValue.of(value);
        }

        public int type() {
            return type;
        }

        public ParityValue value() {
            return value;
        }
    }

    /**
     * When set, this overrides the format of the molecule.
     */
    private String inputFormat;

    /** Returns the molecule of the structure. */
    public abstract Molecule asMolecule();

    /** Returns true if the structure may hold the given feature. */
    public abstract boolean canRepresent(Feature feature);

    /** The number of nodes the search matches. */
    public int getNodeCount() {
        // In this class every atom is a node; both counts equal the atom count here.
        return asMolecule().getAtomCount();
    }

    /** The number of all nodes, including those the search skips. */
    public int getTotalNodeCount() {
        return asMolecule().getAtomCount();
    }

    public int getAtomicNumber(int node) {
        return asMolecule().getAtom(node).getAtno();
    }

    public int getBondCount(int node) {
        return asMolecule().getAtom(node).getBondCount();
    }

    public int getImplicitHCount(int node) {
        return asMolecule().getAtom(node).getImplicitHcount();
    }

    /** Returns the indexes of the neighbours of a node. */
    public int[] getNeighbors(int node) {
        // Returns a copy, so callers cannot change the connection table of the molecule.
        return asMolecule().getCtab()[node].clone();
    }

    public LocalParity getLocalParity(int node) {
        Molecule m = asMolecule();
        return new LocalParity(m.getParityType(node), m.getLocalParity(node));
    }

    /** The format the structure was read from, or null. */
    public String getInputFormat() {
        // Falls back to the format of the molecule when none has been set.
        return inputFormat != null ? inputFormat : asMolecule().getInputFormat();
    }

    public void setInputFormat(String format) {
        inputFormat = format;
    }
}
