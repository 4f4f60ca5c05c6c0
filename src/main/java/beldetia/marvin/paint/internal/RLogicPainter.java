package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the R-logic of an R-group query below the structure, one line per R-group with a
 * condition: its occurrence ("R1 > 0"), the rest-H flag and the if-then dependency.
 */
public class RLogicPainter {

    private final Rectangle2D structureBounds;
    private final FontSettings fontSettings;

    /**
     * @param structureBounds the graphical bounds of the structure, without the R-logic
     */
    public RLogicPainter(Rectangle2D structureBounds, FontSettings fontSettings) {
        this.structureBounds = structureBounds;
        this.fontSettings = fontSettings;
    }

    /** Draws the R-logic lines of the molecule below the structure bounds. */
    public void showRLogic(Graphics2D g, MoleculeGraph mol) {
        // Only R-group molecules carry R-logic; any other molecule draws nothing.
        if (!(mol instanceof RgMoleculeGraphIface)) {
            return;
        }
        List<String> lines = lines((RgMoleculeGraphIface) mol);
        double y = structureBounds.getMaxY();
        g.setFont(fontSettings.getFont());
        for (String line : lines) {
            // The line height is added before drawing because drawString takes the baseline. The
            // first baseline therefore sits one line height below the structure.
            y += fontSettings.getHeight(line, FontType.Normal);
            g.drawString(line, (float) structureBounds.getX(), (float) y);
        }
    }

    /** @return the bounds of the R-logic lines, or null when there is none */
    public Rectangle2D getRlogicBounds(RgMoleculeGraphIface mol) {
        List<String> lines = lines(mol);
        if (lines.isEmpty()) {
            return null;
        }
        double width = 0, height = 0;
        for (String line : lines) {
            width = Math.max(width, fontSettings.getBounds(line, FontType.Normal).getWidth());
            height += fontSettings.getHeight(line, FontType.Normal);
        }
        // The last baseline lies at the summed heights, and the last line's descent hangs below
        // it, so one descent is added.
        return new Rectangle2D.Double(structureBounds.getX(), structureBounds.getMaxY(), width,
                height + fontSettings.getDescent(null, FontType.Normal));
    }

    private static List<String> lines(RgMoleculeGraphIface mol) {
        List<String> lines = new ArrayList<>();
        // Only an RgMolecule has the R-logic accessors. Other R-group graphs give no lines, so
        // getRlogicBounds returns null for them.
        if (!(mol instanceof RgMolecule)) {
            return lines;
        }
        RgMolecule rg = (RgMolecule) mol;
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            int logic = rg.getRlogic(i);
            String range = rg.getRlogicRange(i);
            StringBuilder sb = new StringBuilder();
            sb.append(rg.getRgroupDisplayLabel(i));
            // No range means the default condition of at least one occurrence.
            sb.append(range == null || range.isEmpty() ? " > 0" : " = " + range);
            if ((logic & RgMolecule.RLOGIC_REST_H) != 0) {
                sb.append(", RestH");
            }
            if ((logic & RgMolecule.RLOGIC_IF_THEN) != 0) {
                // The dependency number sits in bits 16 to 30 of the logic word; a word with 3 in
                // those bits reads "if then R3".
                int dep = (logic >> 16) & 0x7fff;
                sb.append(", if then R").append(dep);
            }
            // && binds tighter than ||. A group with no range and no flags keeps only the default
            // condition and gets no line.
            if (range != null && !range.isEmpty() || logic != 0) {
                lines.add(sb.toString());
            }
        }
        return lines;
    }
}
