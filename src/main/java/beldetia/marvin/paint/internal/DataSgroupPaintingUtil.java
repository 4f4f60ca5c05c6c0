package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.geom.Rectangle2D;

/**
 * Where the text of a data S-group goes and how large it is.
 */
public class DataSgroupPaintingUtil {

    /** @return the molecule coordinates of the data text's first line */
    public static DPoint3 calcDataLocation(DataSgroup dsg) {
        return dsg.getAbsoluteXY();
    }

    /**
     * @return the place of the data of an S-group attached to its parent: the data location
     *         computed from the parent's atoms, or null when the parent has none
     */
    public static DPoint3 getParentDataLocation(DataSgroup dsg) {
        Sgroup parent = dsg.getParentSgroup();
        if (parent == null || parent.getAtomCount() == 0) {
            // Without a parent, or with an empty one, the S-group's own absolute position is used,
            // and only when it has atoms itself.
            return dsg.getAtomCount() > 0 ? dsg.getAbsoluteXY() : null;
        }
        // The data place is an offset from the centroid of the parent's atoms: atoms at (0,0) and
        // (2,0) with an offset of (1,1) give (2,1).
        double x = 0, y = 0;
        int n = parent.getAtomCount();
        for (int i = 0; i < n; i++) {
            x += parent.getAtom(i).getX();
            y += parent.getAtom(i).getY();
        }
        return new DPoint3(x / n + dsg.getX(), y / n + dsg.getY(), 0);
    }

    /**
     * @return the bounds of the displayed data lines relative to the data location (graphical
     *         units): as wide as the widest line, one line height per line
     */
    public static Rectangle2D getDoublePreciseDataLabelBounds(DataSgroup dsg, FontSettings fs) {
        int lines = dsg.getDataLineCount();
        // A displayed line count of 0 means no limit, and a limit above the number of data lines
        // has no effect.
        if (dsg.getDisplayedLines() != 0 && lines > dsg.getDisplayedLines()) {
            lines = dsg.getDisplayedLines();
        }
        double width = 0, height = 0;
        for (int i = 0; i < lines; i++) {
            String line = dsg.getLineOnScreen(i);
            // Width is the widest shown line and height the sum of the line heights, both in the
            // normal font.
            width = Math.max(width, fs.getBounds(line, FontType.Normal).getWidth());
            height += fs.getHeight(line, FontType.Normal);
        }
        double ascent = fs.getAscent(null, FontType.Normal);
        // The box's top lies half an ascent above the data location, and it grows downward from
        // there.
        return new Rectangle2D.Double(0, -ascent / 2, width, height);
    }
}
