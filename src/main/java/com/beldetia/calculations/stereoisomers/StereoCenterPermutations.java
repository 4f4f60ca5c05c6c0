/*
 * Generates stereoisomers by counting a bit set up in binary, with one bit per modifiable stereo
 * center. Each next call copies the prepared template, sets every tetrahedral or cis-trans center
 * from its bit, then advances the counter. The constructor prepares the template once: it sets
 * crossed bonds and clears atom maps to 0. The expected center count is only stored and returned,
 * and the loop never uses it.
 */
package com.beldetia.calculations.stereoisomers;

import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;

import java.util.BitSet;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for handling the permutations of the given stereo centers.
 */
public class StereoCenterPermutations implements Iterator<Molecule> {

    private static final Log LOG = LogFactory.getLog(StereoCenterPermutations.class);

    private final Molecule inputMol;

    private final List<StereoCenter> modifiableStereoCenters;

    private final int count;

    private final BitSet bitSet;

    public StereoCenterPermutations(final Molecule inputMol, final List<StereoCenter> modifiableStereoCenters, final int expectedCountofStereoCenters) {
        this.inputMol = inputMol.clone();
        CleanUtil.setCTCrossedBond(this.inputMol);
        clearAtomMaps(this.inputMol);
        this.count = expectedCountofStereoCenters;
        this.modifiableStereoCenters = modifiableStereoCenters;
        // Bit i belongs to modifiableStereoCenters.get(i); the extra bit at index size() marks the
        // end.
        this.bitSet = new BitSet(this.modifiableStereoCenters.size());
        bitSet.clear();

        if (LOG.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder("Creates new class for permutations.");
            sb.append("\n\tModifiable stereo centers: ").append(this.modifiableStereoCenters);
            sb.append("\n\tExpected # of stereocenter: ").append(this.count);
            LOG.debug(sb.toString());
        }
    }

    @Override
    public boolean hasNext() {
        // Example with two centers: states 00, 01, 10 and 11 are returned, then the increment sets
        // bit 2 and iteration stops; with no centers, one molecule is returned.
        if (bitSet.get(modifiableStereoCenters.size())) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Molecule next() {
        final Molecule mol = inputMol.clone();
        mol.setDim(0);
        mol.setAbsStereo(true);
        for (int i = 0; i < modifiableStereoCenters.size(); ++i) {
            final StereoCenter sc = modifiableStereoCenters.get(i);
            final CIPStereoDescriptorIface.CIPValue value = sc.getCIPValue();
            // Type test on the kind of the CIP value, not on its current value; centers of other
            // kinds get no change here but still take a bit.
            if (EnumSet.allOf(CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.class).contains(value)) {
                // The first primary index is the stereo atom; a set bit gives parity 1 and a clear
                // bit gives parity 2.
                final int atomIndex = sc.getSelection().getPrimaryIndexes().get(0);
                if (bitSet.get(i)) {
                    mol.setParity(atomIndex, 1);
                } else {
                    mol.setParity(atomIndex, 2);
                }
            } else if (EnumSet.allOf(CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.class).contains(value)) {
                final int bondAtom1 = sc.getSelection().getPrimaryIndexes().get(0);
                final int bondAtom2 = sc.getSelection().getPrimaryIndexes().get(1);
                // The first two primary indexes are the double-bond atoms; flags 128 (logged as
                // CIS) or 64 (logged as TRANS) are written within mask 448.
                final MolBond bond = mol.getAtom(bondAtom1).getBondTo(mol.getAtom(bondAtom2));
                if (bitSet.get(i)) {
                    bond.setFlags(128, 448);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Bond " + bondAtom1 + "-" + bondAtom2 + " set to CIS");
                    }
                } else {
                    bond.setFlags(64, 448);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Bond " + bondAtom1 + "-" + bondAtom2 + " set to TRANS");
                    }
                }
            }
        }
        // The counter advances after the molecule is built, so the first call uses the all-clear
        // state.
        nextBitSet();
        return mol;
    }

    public int stereoCenterCount() {
        return count;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /*
     *  This method is calculating the next bitset:
     *  it increments the bitset as a binary number.
     */
    private void nextBitSet() {
        int i = 0;
        // Clears the run of low set bits and sets the first clear one, e.g. {0,1} (3) becomes {2}
        // (4).
        while (bitSet.get(i)) {
            bitSet.clear(i++);
        }
        bitSet.set(i);
    }

    private static void clearAtomMaps(final Molecule mol) {
        for (final MolAtom atom : mol.getAtomArray()) {
            atom.setAtomMap(0);
        }
    }

}
