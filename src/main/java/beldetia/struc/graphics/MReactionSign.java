package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

/**
 * The "+" sign between the components of a reaction, a centered text box that is not edited as
 * text.
 */
public class MReactionSign extends MTextBox {
    private static final long serialVersionUID = 1L;

    /** Half width and half height of the sign box in molecule coordinates. */
    private static final double HALF_SIZE = 0.4;

    /**
     * Creates a "+" sign centered at <code>p</code>.
     */
    public MReactionSign(DPoint3 p) {
        // 0.4 each way gives a 0.8 by 0.8 box centered at p.
        super("+", p, HALF_SIZE, HALF_SIZE);
        // Not editable, so the sign stays "+".
        setEditable(false);
        setAutoSize(true);
    }

    @Override
    public MReactionSign clone() {
        return (MReactionSign) super.clone();
    }
}
