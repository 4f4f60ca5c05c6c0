package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reports rings too small for the linear atoms in them: a ring of fewer than
 * {@value #MIN_LINEAR_RING_SIZE} atoms that holds a triple bond or a cumulated (allene) atom, which
 * needs a straight 180 degree arrangement the ring cannot give.
 */
@CheckerInfo(name = "Ring Strain Error Checker", localMenuName = "Ring Strain Error",
        description = "Detects rings that are too small for the triple bonds or allenes in them",
        noErrorMessage = "No ring strain error found",
        oneErrorMessage = "ring with strain error found",
        moreErrorMessage = "rings with strain error found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "ringstrain,ringstrainerror",
        helpText = "Checker detects triple bonds and allenes in rings smaller than eight atoms")
public class RingStrainErrorChecker extends AbstractStructureChecker {

    /** The smallest ring that can hold a triple bond or an allene (cyclooctyne). */
    static final int MIN_LINEAR_RING_SIZE = 8;

    public RingStrainErrorChecker() {
        super(StructureCheckerErrorType.RING_STRAIN);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // Consecutive entries of a ring are taken as neighbours; a pair without a bond between
        // them is skipped below.
        int[][] rings = molecule.getSSSR();
        Set<MolAtom> atoms = new LinkedHashSet<>();
        List<MolBond> bonds = new ArrayList<>();
        int ringCount = 0;
        for (int[] ring : rings) {
            // Rings of eight or more atoms can hold the linear unit; a seven-membered ring is
            // still checked.
            if (ring.length >= MIN_LINEAR_RING_SIZE) {
                continue;
            }
            boolean strained = false;
            for (int k = 0; k < ring.length; k++) {
                MolAtom a = molecule.getAtom(ring[k]);
                // The indices wrap around: in a ring of 6, atom k=5 has next ring[0], and atom k=0
                // has prev ring[5].
                MolAtom next = molecule.getAtom(ring[(k + 1) % ring.length]);
                MolAtom prev = molecule.getAtom(ring[(k + ring.length - 1) % ring.length]);
                MolBond toNext = a.getBondTo(next);
                MolBond toPrev = a.getBondTo(prev);
                if (toNext == null || toPrev == null) {
                    continue;
                }
                // Each ring bond is toNext exactly once per pass, so a triple bond is seen once
                // per ring.
                boolean triple = toNext.getType() == 3;
                // An allene centre is an atom with double bonds to both of its ring neighbours.
                boolean allene = toNext.getType() == 2 && toPrev.getType() == 2;
                if (triple || allene) {
                    strained = true;
                    // A bond shared by fused strained rings is listed once.
                    if (!bonds.contains(toNext)) {
                        bonds.add(toNext);
                    }
                    if (allene && !bonds.contains(toPrev)) {
                        bonds.add(toPrev);
                    }
                }
            }
            if (strained) {
                // Rings are counted, not bonds; the atoms of all strained rings are merged into
                // one set.
                ringCount++;
                for (int i : ring) {
                    atoms.add(molecule.getAtom(i));
                }
            }
        }
        if (ringCount == 0) {
            return null;
        }
        return new DefaultStructureCheckerResult(this, new ArrayList<>(atoms), bonds, errorType, molecule,
                getErrorDescription(ringCount), getName(), getLocalMenuName(), getHelpText(), getIcon(), ringCount);
    }
}
