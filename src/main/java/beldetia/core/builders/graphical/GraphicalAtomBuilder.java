package beldetia.core.builders.graphical;

import beldetia.core.builders.AtomBuilder;

import java.awt.Color;
import java.awt.Font;

/**
 * An atom builder that also sets how the atom is drawn.
 *
 * @param <A> type identifying the atoms
 */
public interface GraphicalAtomBuilder<A> extends AtomBuilder<A> {

    /** Sets the color of the atom label. */
    void setColor(Color color);

    /** Sets the font of the atom label. */
    void setFont(Font font);
}
