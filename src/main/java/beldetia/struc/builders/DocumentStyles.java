package beldetia.struc.builders;

import beldetia.struc.MDocument;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The drawing styles of a document being built: atom and bond colors, fonts and thicknesses are
 * kept in the document's atom and bond sets, one set for each distinct style.
 */
final class DocumentStyles {

    final MDocument doc;
    /** Default font of the document's texts, or null. */
    MFont defaultFont;
    /**
     * Keyed by content, so equal styles share one set. Arrays.asList allows null elements and
     * compares them by equality.
     */
    private final Map<List<Object>, Integer> atomSets = new HashMap<>();
    private final Map<List<Object>, Integer> bondSets = new HashMap<>();

    DocumentStyles(MDocument doc) {
        this.doc = doc;
    }

    /** Returns the atom set of the color and font (either may be null); 0 if both are null. */
    int atomSet(Color color, Font font) {
        if (color == null && font == null) {
            return 0;
        }
        return atomSets.computeIfAbsent(Arrays.asList(color, font), k -> {
            // Set 0 is never given to a style, because 0 means "no style". A new set takes the
            // document's current set count as its index, or 1 if that count is 0.
            int set = Math.max(1, doc.getAtomSetSize());
            if (color != null) {
                doc.setAtomSetRGB(set, color.getRGB());
                doc.setAtomSetColorMode(set, 1);
            } else {
                doc.setAtomSetColorMode(set, 0);
            }
            if (font != null) {
                doc.setAtomSetFont(set, toMFont(font));
            }
            return set;
        });
    }

    /** Returns the bond set of the color (or null) and thickness (0: default); 0 for no style. */
    int bondSet(Color color, double thickness) {
        if (color == null && thickness <= 0) {
            return 0;
        }
        // The key boxes thickness as a Double, so only thicknesses that are exactly equal share a
        // set.
        return bondSets.computeIfAbsent(Arrays.asList(color, thickness), k -> {
            int set = Math.max(1, doc.getBondSetSize());
            if (color != null) {
                doc.setBondSetRGB(set, color.getRGB());
                doc.setBondSetColorMode(set, 1);
            } else {
                doc.setBondSetColorMode(set, 0);
            }
            if (thickness > 0) {
                doc.setBondSetThickness(set, thickness);
            }
            return set;
        });
    }

    static MFont toMFont(Font f) {
        return new MFont(f.getFamily(), f.getStyle(), f.getSize2D());
    }
}
