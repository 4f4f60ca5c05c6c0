package beldetia.core.builders.graphical;

import beldetia.core.builders.AbbreviationAtomBuilder;

import java.awt.Color;
import java.awt.Font;

/**
 * An abbreviated-group atom builder that also sets how the group label is drawn.
 *
 * @param <A> type identifying the atoms
 */
public interface GraphicalAbbreviationAtomBuilder<A> extends AbbreviationAtomBuilder<A> {

    /** Sets the color of the group label. */
    void setColor(Color color);

    /** Sets the font of the group label. */
    void setFont(Font font);
}
