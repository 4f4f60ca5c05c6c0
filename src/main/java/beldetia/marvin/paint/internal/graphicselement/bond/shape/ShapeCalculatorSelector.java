package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.struc.MolBond;
import beldetia.struc.StereoConstants;

/**
 * Chooses the line shape of a bond from its stereo and display flags.
 */
public class ShapeCalculatorSelector {

    private static final ShapeCalculatorSelector INSTANCE = new ShapeCalculatorSelector();

    public static ShapeCalculatorSelector getInstance() {
        return INSTANCE;
    }

    /**
     * @return a wedge for an up bond, a hashed wedge for a down bond, a wavy line for an either
     *         bond, a bold or hashed line for bonds with those flags, a plain line otherwise
     */
    public ShapeCalculator selectCalculatorFor(MolBond bond) {
        // Stereo shapes apply only to single and aromatic bonds. For any other type the stereo
        // flags are ignored.
        if (bond.getType() == MolBond.SINGLE || bond.getType() == MolBond.AROMATIC) {
            int stereo = bond.getFlags() & StereoConstants.STEREO1_MASK;
            if (stereo == StereoConstants.WAVY) {
                return ShapeCalculator.WAVY;
            } else if (stereo == StereoConstants.UP) {
                return ShapeCalculator.WEDGE;
            } else if (stereo == StereoConstants.DOWN) {
                return ShapeCalculator.HASHED_WEDGE;
            }
        }
        // When several flags apply, stereo wins over bold, and bold wins over hashed.
        if (bond.isBold()) {
            return ShapeCalculator.BOLD;
        }
        if (bond.isHashed()) {
            return ShapeCalculator.HASHED_LINE;
        }
        return ShapeCalculator.PLAIN;
    }
}
