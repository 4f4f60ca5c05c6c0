package beldetia.core.builders.graphical;

import beldetia.core.builders.BondBuilder;

import java.awt.Color;

/**
 * A bond builder that also sets how the bond is drawn.
 *
 * @param <B> type identifying the bonds
 */
public interface GraphicalBondBuilder<B> extends BondBuilder<B> {

    /** How a bond line is drawn. */
    enum DisplayMode {
        /**
         * The three styles a bond line can take. setThickness and setColor apply whichever style
         * is chosen.
         */
        PLAIN, HASHED, BOLD
    }

    /** Sets how the bond is drawn. */
    void setDisplayMode(DisplayMode mode);

    /** Sets the line thickness (in Angstroms). */
    void setThickness(double thickness);

    /** Sets the color of the bond. */
    void setColor(Color color);
}
