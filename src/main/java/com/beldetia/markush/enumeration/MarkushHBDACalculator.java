package com.beldetia.markush.enumeration;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared helpers for the H-bond donor and acceptor bound estimates.
 */
abstract class MarkushHBDACalculator extends MarkushPropertyCalculator {

    private static final Logger logger = Logger.getLogger(MarkushHBDACalculator.class.getName());

    public MarkushHBDACalculator(Molecule mol, boolean convertHomology) {
        super(mol, convertHomology);
    }

    /**
     * Returns the first enumerated structure of the given Markush molecule.
     *
     * @param mol the Markush molecule
     *
     * @return the first enumerated molecule
     *
     */
    protected static Molecule getFirstEnumeratedStructure(final Molecule mol) {
        // Only the first structure is taken, so the result reflects a single enumeration of the
        // given Markush molecule.
        final MarkushEnumeratorFactory enumeratorFactory = new MarkushEnumeratorFactory(
                4097);
        final MolEnumerator enumerator = enumeratorFactory.createEnumerator(mol);

        return enumerator.nextElement();
    }

    /**
     * Counts the N, O, Se and Te atoms.
     *
     * @param mol the given molecule for counting
     *
     * @return the number of acceptor/donor atoms.
     *
     */
    static int countDonorAcceptorAtoms(final Molecule mol) {
        int counter = 0;

        for (MolAtom atom : mol.getAtomArray()) {
            if (isDonorAcceptorAtom(atom.getAtno())) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Determines, if a given atom has a list atom setting with atom number
     * corresponding to Hydrogen Bond Donor/Acceptor.
     *
     * @param atom an atom to inspect
     *
     * @return <b>true</b>, if the given atom has a donor-acceptor list setting.
     *
     */
    static boolean isDonorAcceptorListAtom(final MolAtom atom) {
        // Only atoms with atno 128 carry an atom list; any other atom returns false.
        if (atom.getAtno() == MolAtom.LIST) {
            for (int atno : atom.getList()) {
                if (isDonorAcceptorAtom(atno)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * N, O, Se, Te
     *
     * @param atno the atom number of the atom
     *
     * @return <b>true</b>, if the atom number belongs to a H-bond acceptable
     * atom
     *
     */
    private static boolean isDonorAcceptorAtom(final int atno) {

        // Atomic numbers 7, 8, 34 and 52, i.e. N, O, Se and Te.
        if (atno != 7 && atno != 8 && atno != 34 && atno != 52) {
            return false;
        }

        return true;
    }

    /**
     * For the upper bound, replaces donor/acceptor list atoms with nitrogen.
     *
     * @param mol the molecule containing the property items.
     *
     * @param bt Bound type (MIN, MAX)
     *
     */
    static void handleListAtoms(final Molecule mol, final BoundType bt) {
        // Only the upper bound changes the molecule; for MIN it is left unmodified.
        if (bt == BoundType.MAX) {
            for (MolAtom atom : mol.getAtomArray()) {
                if (isDonorAcceptorListAtom(atom)) {
                    // Replace with nitrogen:
                    atom.setAtno(7);
                }
            }
        }
    }

    static HBDAPlugin runPlugin(final Molecule mol) {
        HBDAPlugin plugin = new HBDAPlugin();
        // Precision 0 gives whole-number atom counts.
        plugin.setDoublePrecision(0);

        try {
            plugin.setMolecule(mol);
            plugin.run();
        } catch (PluginException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);

        }

        return plugin;
    }

}
