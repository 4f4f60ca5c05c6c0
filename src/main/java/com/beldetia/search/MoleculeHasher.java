/*
 * Computes an int hash for a plain molecule, a Markush structure or a reaction. For a plain
 * molecule, each atom gets a hash from its own properties. EcfpHashCalculator then spreads these
 * hashes over the atom's neighbourhood using the bond hashes, and the results are combined with
 * hashes of multicenter and repeating-unit Sgroups. Arrays are sorted before they are combined, so
 * the result does not depend on atom order. Markush structures add sorted R-group member and
 * bridge hashes to the root hash, and reactions combine the sorted reactant, product and agent
 * hashes in that fixed order. Equal hashes do not prove duplicates, so callers use them as bucket
 * keys.
 */
package com.beldetia.search;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.beldetia.search.util.EcfpHashCalculator;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;

/**
 * Generál egy hash kódot egy molekulára / reakcióra / Markush struktúrára.
 * Atom, bond, rgroup, sgroup adatokat vesz figyelembe.
 */
public final class MoleculeHasher {
    /**
     * Only atom properties whose names are in this reserved homology list feed into the atom hash.
     */
    private static final String[] HOMOLOGY_PROPERTIES = HomologyPropertyTypes.getAllReservedPropertyNames();
    private static final int DEFAULT_MAX_RADIUS = 8;

    private final boolean standardize;
    private final int maxRadius;
    /**
     * Once set through ignoreRGroupIds it cannot be cleared again, so it affects every later hash
     * from this instance.
     */
    private boolean ignoreRGroupIds = false;

    public MoleculeHasher() {
        this(true, DEFAULT_MAX_RADIUS);
    }

    public MoleculeHasher(boolean standardize) {
        this(standardize, DEFAULT_MAX_RADIUS);
    }

    public MoleculeHasher(boolean standardize, int maxRadius) {
        this.standardize = standardize;
        this.maxRadius = maxRadius;
    }

    /**
     * A normalizált molekula.
     * Klónoz, aromatizál, az explicit H-kat implicitté alakítja, az Sgroup-okat kibontja.
     *
     * @param mol az eredeti molekula, nem módosul
     * @return az eredeti molekula normalizált klónja
     */
    public static Molecule standardize(Molecule mol) {
        // Works on a clone, so the input is left unchanged; it aromatizes first, then makes
        // explicit hydrogens implicit, then expands Sgroups.
        Molecule stdMol = mol.clone();
        stdMol.aromatize();
        Hydrogenize.convertExplicitHToImplicit(stdMol);
        expandSgroups(stdMol);
        return stdMol;
    }

    private static void expandSgroups(Molecule mol) {
        mol.setGUIContracted(true);
        mol.expandSgroups();
    }

    static boolean isMarkush(Molecule mol) {
        // An RgMolecule with no R-groups is treated as a plain molecule.
        return mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0;
    }

    /**
     * R-group ids are left out of the atom hash codes.
     */
    public void ignoreRGroupIds() {
        this.ignoreRGroupIds = true;
    }

    /**
     * @return elfogadja mind a RxnMolecule, mind a RgMolecule objektumot
     */
    public int hashCode(Molecule mol) {
        Molecule stdMol = standardize ? standardize(mol) : mol;
        // The Markush test comes first, and it needs at least one R-group, so an RgMolecule
        // without R-groups falls through to the plain-molecule hash.
        if (isMarkush(stdMol)) {
            return markushHashCode((RgMolecule) stdMol);
        } else if (stdMol instanceof RxnMolecule) {
            return reactionHashCode((RxnMolecule) stdMol);
        } else {
            return molHashCode(stdMol);
        }
    }

    private int molHashCode(Molecule mol) {
        final int[] extAtomHashCodes = extendedAtomHashCodes(mol);
        final int[] sgroupHashCodes = sgroupHashCodes(mol, extAtomHashCodes);

        final Hasher hasher = new Hasher();
        hasher.addSorted(extAtomHashCodes);
        hasher.addSorted(sgroupHashCodes);

        return hasher.hashCode;
    }

    private int markushHashCode(RgMolecule markush) {
        final Hasher hasher = new Hasher();
        // The root's hash goes in first, so two structures with the same R-group members but
        // different roots hash differently.
        hasher.add(molHashCode(markush.getRoot()));

        final IntVector rgroupHash = new IntVector();
        for (int i = 0; i < markush.getRgroupCount(); ++i) {
            final int rgId = markush.getRgroupId(i);
            final int count = markush.getRgroupMemberCount(i);
            for (int j = 0; j < count; ++j) {
                final int h = molHashCode(markush.getRgroupMember(i, j));
                // Combining the R-group id with the member hash keeps the same member under
                // different groups apart; for example, id 3 gives 3*31 + h = 93 + h. Sorting later
                // makes member order irrelevant.
                rgroupHash.add(Hasher.addHash(rgId, h));
            }
        }
        hasher.addSorted(rgroupHash.toArray());

        IntVector bridgeHash = new IntVector();
        for (RgroupBridgeId bridgeId : markush.getRgroupBridgeIds()) {
            bridgeHash.add(Hasher.addHash(bridgeId.hashCode(), markush.getRgroupId(bridgeId)));
        }
        hasher.addSorted(bridgeHash.toArray());

        return hasher.hashCode;
    }

    private int reactionHashCode(RxnMolecule mol) {
        final Hasher hasher = new Hasher();

        final IntVector reactantHash = new IntVector();
        for (Molecule m : mol.getReactants()) {
            reactantHash.add(molHashCode(m));
        }
        // Each role is sorted and added on its own, so moving a molecule from reactants to
        // products changes the hash.
        hasher.addSorted(reactantHash.toArray());

        final IntVector productHash = new IntVector();
        for (Molecule m : mol.getProducts()) {
            productHash.add(molHashCode(m));
        }
        hasher.addSorted(productHash.toArray());

        final IntVector agentHash = new IntVector();
        for (Molecule m : mol.getAgents()) {
            agentHash.add(molHashCode(m));
        }
        hasher.addSorted(agentHash.toArray());

        return hasher.hashCode;
    }

    /**
     * Extended (ECFP-like) hashcode for each atom,
     * built from the atom and bond hashcodes up to the given radius.
     */
    private int[] extendedAtomHashCodes(Molecule mol) {
        // The radius is capped at half the atom count: 10 atoms give min(5, 8) = 5, 20 atoms give
        // 8, and a single atom gives radius 0.
        final int radius = Math.min(mol.getAtomCount() / 2, maxRadius);
        final int[] atomHashCodes = atomHashCodes(mol);
        final int[] bondHashCodes = bondHashCodes(mol);
        return EcfpHashCalculator.calculateExtendedAtomHashCodes(mol, atomHashCodes, bondHashCodes, radius);
    }

    private int[] atomHashCodes(Molecule mol) {
        int[] hashCodes = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            hashCodes[i] = hashCode(mol.getAtom(i));
        }
        return hashCodes;
    }

    private int[] bondHashCodes(Molecule mol) {
        int[] hashCodes = new int[mol.getBondCount()];
        for (int j = 0; j < mol.getBondCount(); ++j) {
            hashCodes[j] = hashCode(mol.getBond(j));
        }
        return hashCodes;
    }

    private int[] sgroupHashCodes(Molecule mol, int[] atomHashCodes) {
        if (mol.getSgroupCount() == 0) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
        IntVector hashCodes = new IntVector();
        for (Sgroup sg : mol.getSgroupArray()) {
            // Only multicenter and repeating-unit Sgroups add to the hash; all other Sgroup types
            // are ignored.
            if (sg instanceof MulticenterSgroup || sg instanceof RepeatingUnitSgroup) {
                // Receives the extended atom hashes, so an Sgroup's hash reflects its atoms'
                // surroundings as well.
                hashCodes.add(sgroupHashCode(mol, sg, atomHashCodes));
            }
        }
        return hashCodes.toArray();
    }

    public int hashCode(MolAtom atom) {
        final Hasher hasher = new Hasher();

        final int atno = atom.getAtno();
        hasher.add(atno);
        hasher.add(atom.getCharge());
        hasher.add(atom.getMassno());
        hasher.add(atom.getRadicalCount());
        // The R-group number is added only while ignoreRGroupIds has not been called.
        if (atno == MolAtom.RGROUP && !ignoreRGroupIds) {
            hasher.add(atom.getRgroup());
        }
        if (atno == MolAtom.RGROUP_ATTACHMENT) {
            hasher.add(atom.getRgroupAttachmentPointOrder());
        }
        if (atno == MolAtom.PSEUDO) {
            // The alias is lower-cased with a fixed locale, so aliases that differ only in case
            // hash alike on any platform default locale.
            hasher.add(atom.getAliasstr().toLowerCase(Locale.ENGLISH));
        }
        if (atno == MolAtom.LIST || atno == MolAtom.NOTLIST) {
            // Sorted, so the order of elements in the atom list does not matter.
            hasher.addSorted(atom.getList());
        }
        if (atom.isLinkNode()) {
            hasher.add(atom.getMinRepetitions());
            hasher.add(atom.getMaxRepetitions());
        }
        hasher.add(atom.getValenceProp());
        if (atom.hasQProps()) {
            // Summing the per-property terms makes the result independent of the iteration order
            // of the name set.
            int propHash = 0;
            for (String qPropName : atom.getQPropNameSet()) {
                propHash += qPropName.hashCode() ^ atom.getQPropAsInt(qPropName);
            }
            hasher.add(propHash);
        }
        hasher.add(atom.getQueryString());

        // Summed for the same reason, so property order does not matter; a property with a null
        // value is left out.
        int homologyPropHash = 0;
        for (final String propName : atom.propertyKeySet()) {
            if (ArrayUtils.contains(HOMOLOGY_PROPERTIES, propName)) {
                final Object value = atom.getProperty(propName);
                if (value != null) {
                    homologyPropHash += propName.hashCode() ^ value.hashCode();
                }
            }
        }
        hasher.add(homologyPropHash);
        return hasher.hashCode;
    }

    public int hashCode(MolBond bond) {
        final Hasher hasher = new Hasher();
        hasher.add(bond.getType());
        // Only the flag bits inside the 0xfc00 mask count; changes in any other flag bits leave
        // the bond hash unchanged.
        hasher.add(bond.getFlags() & 0xfc00);
        hasher.add(bond.getQuerystr());
        return hasher.hashCode;
    }

    private int sgroupHashCode(Molecule mol, Sgroup sgroup, int[] atomHashCodes) {
        final Hasher hasher = new Hasher();
        hasher.add(sgroup.getSgroupType().ordinal());
        hasher.add(sgroup.getSubType());
        hasher.add(sgroup.getConnectivity());
        hasher.add(sgroup.getSubscript().toLowerCase(Locale.ENGLISH));
        hasher.add(sgroup.getSuperscript().toLowerCase(Locale.ENGLISH));
        // Summing the member atoms' hashes makes the result independent of the order of the
        // Sgroup's atom array.
        int atomHash = 0;
        for (MolAtom atom : sgroup.getAtomArray()) {
            atomHash += atomHashCodes[mol.indexOf(atom)];
        }
        hasher.add(atomHash);
        if (sgroup instanceof MulticenterSgroup) {
            final MolAtom centralAtom = ((MulticenterSgroup) sgroup).getCentralAtom();
            hasher.add(atomHashCodes[mol.indexOf(centralAtom)]);
        }
        return hasher.hashCode;
    }

    /**
     * Order-sensitive accumulator that starts at 0 and computes hash*31 + value for each added
     * value. For example, adding 6 and then 1 gives 6, then 6*31 + 1 = 187. For this reason,
     * callers use addSorted wherever order must not matter.
     */
    private static class Hasher {
        private int hashCode;

        private void add(final int value) {
            hashCode = addHash(hashCode, value);
        }

        private void add(final String str) {
            // A null string adds 0.
            hashCode = addHash(hashCode, (str == null) ? 0 : str.hashCode());
        }

        private void addSorted(int[] array) {
            // Sorts the array passed in, in place, before hashing it.
            Arrays.sort(array);
            hashCode = addHash(hashCode, Arrays.hashCode(array));
        }

        private static int addHash(final int hash, final int value) {
            return hash * 31 + value;
        }
    }
}
