/*
 * Paints a text box whose four corner points go through a 3D transform. It measures the box edges
 * in screen space, word-wraps the box's text document into lines against the box width, and can
 * move the corners so the box fits the text. It then draws each line section by section under an
 * affine transform that maps text units onto the possibly rotated box. paint runs the whole pass
 * twice, first for layout and then for drawing, so drawing sees any corners the first pass moved.
 * Each pass sets the box's font scale from the graphics-derived font, restores it at the end, and
 * restores the graphics font, colour, clip and transform it changed.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MReactionSign;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * MTextBox drawing
 */
public class MTextBoxPainter extends MRectanglePainter {

     @Override
     public void paint(MObject mo, Graphics2D g, CTransform3D t0, MolPainterCommon common, boolean isFocused, Color c,
             Color selc, Color focusc) {
          // The layout-only pass runs first, because the drawing pass must use the corner points,
          // line list and current width and height that wrapping and auto-sizing may have updated
          // through setPoints and the other setters.
          paintActually(mo, g, t0, common, isFocused, c, selc, focusc, false);
          paintActually(mo, g, t0, common, isFocused, c, selc, focusc, true);
    }

     public void paintActually(MObject mo, Graphics2D g, CTransform3D t0, MolPainterCommon common, boolean isFocused, Color c,
             Color selc, Color focusc, boolean paintActually) {         
          // The paintActually flag only gates the frame, text and cursor drawing. Font scale,
          // current width and height, the line list, minimum height, corner points and the
          // autoHeight flag change on every call.
          MTextBox tbox = (MTextBox) mo;
          MFont baseFontBeforePaint = tbox.getBaseFont();

          FontSettings fontSettingsForPaint = FontSettingsFactory.buildFromGraphicalFonts(baseFontBeforePaint.getAWTFont(), g);
          // The box font scale comes from the font that FontSettingsFactory derives for this
          // graphics context. It is reset to the base font size at the end of the method.
          tbox.setFontScale(fontSettingsForPaint.getFont().getSize2D());

          // Every corner location below, and the inverse used by doAutoSize, comes from this
          // converted transform rather than from t0.
          CTransform3D t = tbox.convertTransform(t0, true);
          double absfontscale = 0.55;
          absfontscale /= 10;

          MPoint mp0 = tbox.getPoint(0); // left top point
          MPoint mp1 = tbox.getPoint(1); // right top point
          MPoint mp2 = tbox.getPoint(2);
          MPoint mp3 = tbox.getPoint(3); // left bottom point

          // calculate the edge directions and distances in pixel and 3D
          DPoint3 p0 = mp0.getLocation(t);
          DPoint3 p1 = mp1.getLocation(t);
          DPoint3 p2 = mp2.getLocation(t);
          DPoint3 p3 = mp3.getLocation(t);

          // Edge vectors: corner 0 to 1 is the top edge and gives the text x direction. Corner 0
          // to 3 is the left edge and gives the line direction. Corner 1 to 2 is the right edge,
          // which doAutoSize uses to push the right corners down.
          double rx01 = p1.x - p0.x;
          double ry01 = p1.y - p0.y;
          double rz01 = p1.z - p0.z;
          double r01 = Math.sqrt(rx01 * rx01 + ry01 * ry01 + rz01 * rz01);

          double rx03 = p3.x - p0.x;
          double ry03 = p3.y - p0.y;
          double rz03 = p3.z - p0.z;
          double r03 = Math.sqrt(rx03 * rx03 + ry03 * ry03 + rz03 * rz03);

          double rx12 = p2.x - p1.x;
          double ry12 = p2.y - p1.y;
          double rz12 = p2.z - p1.z;
          double r12 = Math.sqrt(rx12 * rx12 + ry12 * ry12 + rz12 * rz12);

          // Fallback unit directions for an edge too short to normalise: the x axis for the top
          // edge and the y axis for both side edges. A collapsed box still gets a usable text
          // frame instead of a division by zero.
          double ex01 = 1.0, ey01 = 0.0, ez01 = 0.0;
          double ex03 = 0.0, ey03 = 1.0, ez03 = 0.0;
          double ex12 = 0.0, ey12 = 1.0, ez12 = 0.0;

          // The scale converts text units to transformed units. For example, a transform scale of
          // 20 and a modifier of 2 give 20 / 2 * 0.055 = 0.55. A reaction sign multiplies the
          // modifier back in, which gives 1.1.
          double scale = Math.abs(t.getScale() / common.getBondLengthScaleModifier() * absfontscale);
          if (mo instanceof MReactionSign) {
               scale *= common.getBondLengthScaleModifier();
          }

          // The tolerance is a tenth of the scale, so 0.055 when the scale is 0.55. Edges at or
          // below it keep the fallback direction.
          double epsilon = 0.1 * scale;
          if (r01 > epsilon) {
               ex01 = rx01 / r01;
               ey01 = ry01 / r01;
               ez01 = rz01 / r01;
          }
          if (r03 > epsilon) {
               ex03 = rx03 / r03;
               ey03 = ry03 / r03;
               ez03 = rz03 / r03;
          }

          if (r12 > epsilon) {
               ex12 = rx12 / r12;
               ey12 = ry12 / r12;
               ez12 = rz12 / r12;
          }

          // The current height is in text units: the left edge length divided by the scale. A left
          // edge of 11 at scale 0.55 gives a height of 20.
          tbox.setCurrentHeight(Math.sqrt(rx03 * rx03 + ry03 * ry03 + rz03 * rz03) / scale);

          // set the default font
          Font oldfont = g.getFont();
          // The base font is installed on g so that fm holds base-font metrics. These metrics are
          // the default for measuring lines, and the box keeps them as its current default
          // metrics.
          g.setFont(tbox.getBaseFont().getAWTFont());
          FontMetrics fm = g.getFontMetrics();
          MFont dmf = tbox.getBaseFont();
          tbox.setCurrentDefaultFontMetrics(fm);

          // perform linefolding
          wrap(tbox, g, dmf, fm, p0, p1, scale);

          // The height is the sum of ascent plus descent over all wrapped lines, or one base-font
          // line when there are none.
          double textHeight = getTextHeight(tbox, g, fm);

          /*
           * Handle the not autoheight case
           */
          if (!tbox.isAutoHeight() && !tbox.isAutoSize()) {
               // A fixed-size box records its current height as the minimum height only once.
               // Later paints do not resize it.
               if (!tbox.isMinimumHeightSet()) {
                    tbox.setMinimumHeight(tbox.getCurrentHeight());
                    tbox.setMinimumHeightSet(true);
               }
          } else {
               // In the auto modes, resizing is skipped only when autoSize is off and the text
               // height either equals the current height or is below the minimum height. An
               // autoSize box is always recomputed.
               if (((textHeight == tbox.getCurrentHeight()) || (textHeight < tbox.getMinimumHeight())) && !tbox.isAutoSize()) {
               } else {
                    doAutoSize(tbox, t, mp0, p0, p1, p3, textHeight, scale, ex01, ey01, ez01, ex03, ey03, ez03, ex12, ey12,
                            ez12);
               }
               // Clearing autoHeight makes an auto-height resize apply to this layout only. Later
               // paints take the fixed-size branch until the flag is set again.
               tbox.setAutoHeight(false);
          }

          if (paintActually) {
               // The inherited rectangle painting runs before the text, so the text is drawn over
               // it.
               super.paint(tbox, g, t0, common, isFocused, c, selc, focusc);
          }

          Shape oldclip = g.getClip();
          // no clipping for the EMF and PDF graphics
          if (!g.getClass().getName().equals("org.freehep.graphicsio.emf.EMFGraphics2D")
                  && !g.getClass().getName().equals("org.freehep.graphicsio.pdf.PDFGraphics2D")) {
               // With no existing clip, the box's own clip shape is used. Otherwise the clip is
               // the intersection of the two bounding rectangles, which is axis-aligned even when
               // the box is rotated.
               if (oldclip == null) {
                    g.setClip(tbox.getClip(t));
               } else {
                    g.setClip(tbox.getClip(t).getBounds2D().createIntersection(oldclip.getBounds2D()));
               }
          }
          // From here on, text drawn at (p0.x + u, p0.y + v) lands at p0 + u*scale*e01 +
          // v*scale*e03 in x and y, and z is ignored. For example, at scale 0.5 on an unrotated
          // box, a glyph 20 text units right of p0 appears 10 pixels right of it.
          AffineTransform oldt = setAffineTransform(g, p0.x, p0.y, ex01 * scale, ey01 * scale, ex03 * scale, ey03 * scale);

          // set the default color
          Color old = g.getColor();
          if (c != null) {
               g.setColor(c);
          }
          // set the background color
          Color bg = tbox.getBackground();
          if (bg == null) {
               // The bitwise complement inverts the RGB channels, and the int Color constructor
               // treats the result as opaque, so black text gives a white background.
               bg = new Color(~g.getColor().getRGB()); // null background => inverted color
          }

          // draw the text
          double[] sublevX = new double[256];
          // y is the top of the current line relative to p0 in text units. It starts at the
          // vertical alignment offset, moves to the baseline by the ascent, and then past the
          // descent.
          double y = alignVertically(tbox, textHeight);
          for (int i = 0; i < tbox.getLineCount(); i++) {
               MTextDocument.Portion line = tbox.getLine(i);
               double ytop = y;
               y += line.getAscent(g, fm);
               double x = p0.x;

               // Only the first line, and lines following one that ended in a space, tab or
               // newline, get the horizontal alignment offset. A line produced by a break at any
               // other character starts at the left edge.
               if (isLineAligned(tbox, i)) {
                    x += alignHorizontally(tbox, line.portionWidth(g, dmf, fm));
               }

               // Lines whose top is at or below the box height are not drawn, but their height
               // still advances y. A trailing newline is cut off so that it is not drawn as a
               // glyph.
               if (ytop < tbox.getCurrentHeight()) {
                    if (line.endsWith('\n')) {
                         line = line.getPortion(0, line.length() - 1);
                    }
                    sublevX[0] = x;
                    if (paintActually) {
                         // A selected reaction sign draws its text in the selection colour instead
                         // of the normal colour.
                         if ((tbox instanceof MReactionSign) && tbox.isSelected()) {
                              drawText(tbox, g, fm, line, i, x, p0.y + y, selc, bg, sublevX);
                         } else {
                              drawText(tbox, g, fm, line, i, x, p0.y + y, c, bg, sublevX);
                         }
                    }
               }
               y += line.getDescent(g, fm);
          }

          // draw the cursor
          if (isFocused && tbox.isEditable() && paintActually) {
               drawCursor(tbox, g, p0, dmf, fm, focusc, textHeight);
          }
          // The transform is restored before the clip, because the clip was set while the
          // untransformed state was active.
          g.setTransform(oldt);
          g.setClip(oldclip);
          g.setColor(old);
          g.setFont(oldfont);

          // restore original base font
          tbox.setFontScale(baseFontBeforePaint.getSizeDouble());
     }

     private void doAutoSize(MTextBox tbox, CTransform3D t, MPoint mp0, DPoint3 p0, DPoint3 p1, DPoint3 p3, double textHeight,
             double scale, double ex01, double ey01, double ez01, double ex03, double ey03, double ez03, double ex12, double ey12,
             double ez12) {
          // Rebuilds all four corners so that the box height equals the text height and, for
          // autoSize, the width equals the current width. The work is done in transformed space,
          // and the results are mapped back to object space with the inverse transform. p0 and p1
          // are copied first, so the caller's points are not modified.
          MPoint[] mp;
          MPoint resultPoint0 = mp0;
          p0 = new DPoint3(p0);
          p1 = new DPoint3(p1);
          boolean oldResizing = false;
          if (tbox instanceof MNameTextBox) {
               // The auto-resize flag of a name text box is read before setPoints and switched
               // back on afterwards if it was on.
               oldResizing = (((MNameTextBox) tbox).isAutoResize());
          }
          CTransform3D inv = new CTransform3D(t);
          inv.invert();
          int halign = tbox.getHorizontalAlignment();
          int valign = tbox.getVerticalAlignment();
          tbox.setCurrentHeight(textHeight);
          double x01, y01, z01;
          double x03, y03, z03;
          // Text-unit sizes are converted to transformed units. A text height of 40 at scale 0.5
          // gives h = 20.
          double h = textHeight * scale;
          double w = tbox.getCurrentWidth() * scale;

          if (tbox.isAutoSize()) {
               // not left and top aligned
               if (halign != 0 || valign != 0) {
                    x03 = p3.x - p0.x;
                    y03 = p3.y - p0.y;
                    z03 = p3.z - p0.z;
                    if (halign == 1) { // center
                         x01 = (p0.x + p1.x) / 2;
                         y01 = (p0.y + p1.y) / 2;
                         z01 = (p0.z + p1.z) / 2;

                         p0.x = x01 - 0.5 * ex01 * w;
                         p0.y = y01 - 0.5 * ey01 * w;
                         p0.z = z01 - 0.5 * ez01 * w;
                    } else if (halign == 2) { // right
                         p0.x = p1.x - ex01 * w;
                         p0.y = p1.y - ey01 * w;
                         p0.z = p1.z - ez01 * w;
                    }
                    if (valign == 1) { // center
                         p0.x += 0.5 * x03 - 0.5 * ex03 * h;
                         p0.y += 0.5 * y03 - 0.5 * ey03 * h;
                         p0.z += 0.5 * z03 - 0.5 * ez03 * h;
                    } else if (valign == 2) { // bottom
                         // Bottom alignment moves corner 0 down the whole old left edge and then
                         // back up by the new height h, so the bottom edge stays where it was.
                         p0.x += x03 - ex03 * h;
                         p0.y += y03 - ey03 * h;
                         p0.z += z03 - ez03 * h;
                    }
                    DPoint3 p0new = new DPoint3(p0);

                    // A new object-space corner 0 is built only when the alignment moved it.
                    // Otherwise the original point object is reused.
                    inv.transform(p0new);
                    resultPoint0 = new MPoint(p0new);

               }

               // For autoSize, the new top-right corner is corner 0 plus w along the top-edge
               // direction. Otherwise the existing top-right corner is kept.
               p1 = new DPoint3(p0);
               p1.x += ex01 * w;
               p1.y += ey01 * w;
               p1.z += ez01 * w;
          } else {
               p1 = new DPoint3(p1);
          }

          // The bottom corners are the top corners pushed h along the right and left edge
          // directions, so the side edges keep their directions and only their length changes.
          DPoint3 q2 = new DPoint3(p1);
          DPoint3 q3 = new DPoint3(p0);

          q2.x += ex12 * h;
          q2.y += ey12 * h;
          q2.z += ez12 * h;

          q3.x += ex03 * h;
          q3.y += ey03 * h;
          q3.z += ez03 * h;

          /* transform to get object coordinates */
          inv.transform(p1);
          inv.transform(q2);
          inv.transform(q3);
          mp = new MPoint[4];
          mp[0] = resultPoint0;
          mp[1] = new MPoint(p1);
          mp[2] = new MPoint(q2);
          mp[3] = new MPoint(q3);
          tbox.setPoints(mp);

          if (oldResizing) {
               ((MNameTextBox) tbox).setAutoResize(true);
          }

     }

     private void drawText(MTextBox tbox, Graphics2D g, FontMetrics fm, MTextDocument.Portion line, int i, double x, double y,
             Color c, Color bg, double[] sublevX) {

          // selected text
          if (tbox.hasSelection()) {
               // Rows strictly between the selection's start and end rows are fully selected. The
               // colour roles are swapped: the fill uses the text colour c, and the glyphs are
               // drawn in bg unless a section has its own foreground.
               if ((i > tbox.getSelectionStartRow()) && (i < tbox.getSelectionEndRow())) {
                    g.setColor(bg);
                    drawTextLine(tbox, g, c, line, x, y, sublevX);
                    g.setColor(c);
                    return;
               } else if (i == tbox.getSelectionStartRow()) {
                    // On the start row, the prefix up to the start column is drawn without a fill.
                    // If the selection also ends on this row within the line, only the columns
                    // from start to end are highlighted and the rest is drawn plainly. Otherwise
                    // everything from the start column on is highlighted.
                    MTextDocument.Portion s = line.getPortion(0, tbox.getSelectionStartColumn());
                    drawTextLine(tbox, g, null, s, x, y, sublevX);
                    g.setColor(bg);
                    if ((tbox.getSelectionEndRow() == tbox.getSelectionStartRow())
                            && (tbox.getSelectionEndColumn() <= line.length())) {
                         s = line.getPortion(0, tbox.getSelectionEndColumn());
                         drawTextLine(tbox, g, fm, c, s, tbox.getSelectionStartColumn(), x, y, sublevX);
                         g.setColor(c);
                         drawTextLine(tbox, g, fm, null, line, tbox.getSelectionEndColumn(), x, y, sublevX);
                    } else {
                         drawTextLine(tbox, g, fm, c, line, tbox.getSelectionStartColumn(), x, y, sublevX);
                         g.setColor(c);
                    }
                    return;
               } else if (i == tbox.getSelectionEndRow()) {
                    // On the end row, the prefix up to the end column is highlighted and the
                    // remainder from the end column is drawn plainly.
                    g.setColor(bg);
                    MTextDocument.Portion s = line.getPortion(0, tbox.getSelectionEndColumn());
                    drawTextLine(tbox, g, c, s, x, y, sublevX);
                    g.setColor(c);
                    drawTextLine(tbox, g, fm, null, line, tbox.getSelectionEndColumn(), x, y, sublevX);
                    return;
               }
          }

          // default
          g.setColor(c);
          drawTextLine(tbox, g, null, line, x, y, sublevX);
     }

     private void drawTextLine(MTextBox tbox, Graphics2D g, FontMetrics fm, Color bg, MTextDocument.Portion linePortion, int nskip,
             double x, double y, double[] sublevX) {
          // Draws the line minus its first nskip characters. The start x moves right by the
          // base-font width of the skipped prefix, so the tail lines up with where it would sit in
          // the full line. For example, with "abcdef" and nskip 2, x grows by the width of "ab"
          // and "cdef" is drawn.
          double x0 = x;
          MTextDocument.Portion line = linePortion;

          // skip nskip chars
          if (nskip > 0) {
               MFont df = tbox.getBaseFont();
               double w = line.getPortion(0, nskip).portionWidth(g, df, fm);
               line = line.getPortion(nskip, line.length());
               x0 += w;
          }

          drawTextLine(tbox, g, bg, line, x0, y, sublevX);
     }

     private void drawTextLine(MTextBox tbox, Graphics2D g, Color bg, MTextDocument.Portion line, double x, double y,
             double[] sublevX) {

          // Splits the line at section boundaries and draws each piece with drawString. Each call
          // returns the x where the next piece starts. An empty line draws nothing.
          double x0 = x;

          if (line.length() == 0) {
               return;
          }

          /* get the begining and the trailing sections */
          int starti = line.getStartPos();
          int endi = line.getEndPos();
          // startk and endk are the sections holding the line's start and end positions. When both
          // are the same section, the whole line is drawn in one piece.
          int startk = tbox.getTextDocument().getSectionIndexOfCharAt(starti);
          int endk = tbox.getTextDocument().getSectionIndexOfCharAt(endi);

          MTextDocument.Section sec = tbox.getTextDocument().getSection(startk);
          MTextAttributes secattrs = sec.getAttributes();
          int sublev = secattrs.getSubLevel();
          int i0 = sec.getPosition();
          double dy = tbox.getTextDocument().getSectionShiftY(startk);
          Color oldc = g.getColor();

          // first section
          if (startk == endk) {
               // the whole line lies only in this section
               String s = line.getPlainText();
               x0 = drawString(tbox, g, x0, y - dy, s, startk, oldc, bg);
               tbox.getTextDocument().updateSubLevel(sublevX, x0, startk);
          } else {
               // The first piece starts at the line's offset inside the first section, starti -
               // i0.
               String s = sec.substring(starti - i0);
               x0 = drawString(tbox, g, x0, y - dy, s, startk, oldc, bg);
               tbox.getTextDocument().updateSubLevel(sublevX, x0, startk);
               /* full middle sections */
               for (int k = startk + 1; k < endk; k++) {
                    sec = tbox.getTextDocument().getSection(k);
                    secattrs = sec.getAttributes();
                    s = sec.getString();
                    int newsublev = secattrs.getSubLevel();
                    // When the script level flips to the exact opposite non-zero level, x jumps
                    // back to sublevX[|previous level| - 1]. For example, a level of 1 followed by
                    // -1 resets x to sublevX[0], so the two pieces stack at the same x.
                    if (newsublev != 0 && newsublev == -sublev) {
                         x0 = sublevX[Math.abs(sublev) - 1];
                    }
                    sublev = newsublev;
                    double dx = secattrs.getDx();
                    dy = tbox.getTextDocument().getSectionShiftY(k);
                    // The section's dx offsets x. y - dy moves text up for a positive shift,
                    // because screen y grows downwards.
                    x0 = drawString(tbox, g, x0 + dx, y - dy, s, k, oldc, bg);
                    tbox.getTextDocument().updateSubLevel(sublevX, x0, k);
               }
               // last section
               if (endk < tbox.getTextDocument().getSectionCount()) {
                    sec = tbox.getTextDocument().getSection(endk);
                    i0 = sec.getPosition();
                    if (endi != i0) { // nonempty part
                         secattrs = sec.getAttributes();
                         int newsublev = secattrs.getSubLevel();
                         if (newsublev != 0 && newsublev == -sublev) {
                              x0 = sublevX[Math.abs(sublev) - 1];
                         }
                         sublev = newsublev;
                         s = sec.substring(0, endi - i0);
                         double dx = secattrs.getDx();
                         dy = tbox.getTextDocument().getSectionShiftY(endk);
                         x0 = drawString(tbox, g, x0 + dx, y - dy, s, endk, oldc, bg);
                         tbox.getTextDocument().updateSubLevel(sublevX, x0, endk);
                    }
               }
          }
          // drawString changes the colour for each section, so the colour from entry is restored.
          g.setColor(oldc);
     }

     private double drawString(MTextBox tbox, Graphics2D g, double x, double y, String s, int k, Color oldc, Color bg) {
          MTextDocument texdoc = tbox.getTextDocument();
          MTextDocument.Section sec = texdoc.getSection(k);
          MTextAttributes secattr = sec.getAttributes();
          MFont mft = secattr.getBaseFont();
          MFont deffnt = tbox.getBaseFont();
          double scale = secattr.getScale();

          FontMetrics fm;
          if (mft != null) { // nonzero fonts
               Font ft = mft.getScaledAWTFont((float) scale);
               g.setFont(ft);
               fm = sec.getFontMetrics(g, deffnt);
          } else {
               Font ft = deffnt.getScaledAWTFont((float) scale);
               g.setFont(ft);
               fm = g.getFontMetrics();
          }
          Color fg = secattr.getForeground();
          // A section foreground colour overrides the colour the caller had set.
          g.setColor((fg != null) ? fg : oldc);
          if (bg != null) {
               Color c = g.getColor();
               int ascent = fm.getAscent();
               int descent = fm.getDescent();
               int w = fm.stringWidth(s);
               g.setColor(bg);
               // With a background colour, a filled rectangle spans from ascent above the baseline
               // to descent below it, over the integer string width, before the glyphs are drawn
               // on top.
               g.fillRect((int) Math.round(x), (int) Math.round(y - ascent), w, ascent + descent);
               g.setColor(c);
          }
          g.drawString(s, (float) x, (float) y);
          // The returned x is the start plus the section-measured width of s, so that consecutive
          // pieces chain without gaps.
          return x + sec.doubleStringWidth(s, mft, fm, g);
     }

     private void drawCursor(MTextBox tbox, Graphics2D g, DPoint3 p0, MFont df, FontMetrics fm0, Color focusc, double textHeight) {
          // The caret is drawn only with a focus colour, or for a selected empty box, and only
          // when the cursor position is non-negative.
          if (!((focusc != null) || ((tbox.isSelected()) && (tbox.isEmpty())))) {
               return;
          }
          if (tbox.getCursorPos() < 0) {
               return;
          }

          double w = 0.0;
          // w is the width of the cursor row's text before the cursor column, with any trailing
          // newline dropped first.
          if ((tbox.getCursorColumn() > 0) && (tbox.getCursorRow() < tbox.getLineCount())) {
               MTextDocument.Portion s = tbox.getLine(tbox.getCursorRow());
               if (s.endsWith('\n')) {
                    s = s.getPortion(0, s.length() - 1);
               }
               s = s.getPortion(0, tbox.getCursorColumn());
               w = s.portionWidth(g, df, fm0);
          }

          // The caret row's top is the vertical alignment offset plus the heights of all rows
          // above it, measured the same way as in the main drawing loop.
          double y = alignVertically(tbox, textHeight);
          for (int i = 0; i < tbox.getCursorRow(); i++) {
               MTextDocument.Portion line = tbox.getLine(i);
               double ascent = line.getAscent(g, fm0);
               double descent = line.getDescent(g, fm0);
               y += ascent + descent;
          }

          // get the actual section
          int crspos = Math.min(Math.max(tbox.getCursorPos(), 0), Math.max(tbox.getTextDocument().length() - 1, 0));
          int k = tbox.getTextDocument().getSectionIndexOfCharAt(crspos);
          MTextDocument.Section sec = tbox.getTextDocument().getSection(k);
          // A cursor exactly at the start of a section that is not the first, and not at the end
          // of the document, takes the section to its left. The caret then follows the attributes
          // of the text before it.
          if ((tbox.getCursorPos() != tbox.getTextDocument().length()) && (sec.getPosition() == crspos) && (k > 0)) {
               sec = tbox.getTextDocument().getSection(--k);
          }
          MTextAttributes secattr = sec.getAttributes();

          double ascent;
          double textWidth;
          boolean align;
          // With no lines, the caret uses the base-font ascent, zero text width and alignment
          // enabled, so an empty box shows it at the aligned start.
          if (tbox.getLineCount() == 0) {
               ascent = fm0.getAscent();
               textWidth = 0.0;
               align = true;
          } else {
               MTextDocument.Portion line = tbox.getLine(tbox.getCursorRow());
               ascent = line.getAscent(g, fm0);
               textWidth = line.portionWidth(g, df, fm0);
               align = isLineAligned(tbox, tbox.getCursorRow());
          }
          double x1 = p0.x + w;
          if (align) {
               x1 += alignHorizontally(tbox, textWidth);
          }
          double y1 = p0.y + ascent + y;

          MFont mft;
          MTextAttributes attr = tbox.getTextAttributesAtCursor();
          MFont deffnt = tbox.getBaseFont();
          FontMetrics fm;
          if (attr != null) {
               int secl, l;
               mft = attr.getBaseFont();
               if (mft == null) {
                    mft = deffnt;
               }
               secl = secattr.getSubLevel();
               l = attr.getSubLevel();

               double scale = attr.getScale();
               double ftsz = mft.getSizeDouble() * scale;
               Font ft = mft.getScaledAWTFont((float) scale);
               // Deeper script level at the cursor (upshift): the caret is lifted by the section
               // shift plus dy times the font size. For example, size 12 at scale 0.5 gives ftsz
               // 6, so a dy of 0.5 lifts the caret a further 3 units.
               if (Math.abs(secl) < Math.abs(l)) {
                    // upshift
                    // the shift value comes from the previous section
                    // if it is a normal section
                    y1 -= (tbox.getTextDocument().getSectionShiftY(k) + ((attr.getDy()) * ftsz));
                    fm = g.getFontMetrics(ft);
               } else if (l != -secl && Math.abs(secl) <= Math.abs(l)) {
                    // just use the font metrics of this, otherwise same as below
                    fm = sec.getFontMetrics(g, deffnt);
                    y1 -= tbox.getTextDocument().getSectionShiftY(k);
               } else {
                    // a downshift, the shift value comes from the previous normal section
                    int k0 = tbox.getPreviousNormalTextSectionIndex();
                    if (k0 >= 0) {
                         y1 -= tbox.getTextDocument().getSectionShiftY(k0);
                    }
                    y1 -= ((attr.getDy()) * ftsz);
                    fm = g.getFontMetrics(ft);
               }
          } else {
               fm = sec.getFontMetrics(g, deffnt);
               y1 -= tbox.getTextDocument().getSectionShiftY(k);
          }
          if (fm == null) {
               fm = fm0;
          }
          ascent = fm.getAscent();

          double descent = fm.getDescent();
          // The caret is a vertical segment at x1, from descent below the baseline to ascent above
          // it, in the box's transformed text coordinates.
          g.drawLine((int) Math.round(x1), (int) Math.round(y1 + descent), (int) Math.round(x1), (int) Math.round(y1 - ascent));
     }

     /**
      * Wordwrap. Fill up the tbox.lines array with text portions.
      * @param tbox
      *           the box to be filled
      * @param g the graphics context
      * @param dmfont
      *           default font
      * @param p1 right bound for line folding
      */
     private void wrap(MTextBox tbox, Graphics2D g, MFont dmfont, FontMetrics fm, DPoint3 p0, DPoint3 p1, double scale) {

          // The width becomes the top edge length divided by the scale. For autoSize it starts at
          // 0 and grows to the widest hard line. The first loop accepts newline-terminated lines,
          // including their newline, while they fit. At the first hard line that is too wide it
          // stops, and the static wrap takes over from that line's start.
          double rx = p1.x - p0.x;
          double ry = p1.y - p0.y;
          double rz = p1.z - p0.z;
          if (tbox.isAutoSize()) {
               tbox.setCurrentWidth(0);
          } else {
               tbox.setCurrentWidth(Math.sqrt(rx * rx + ry * ry + rz * rz) / scale);
          }

          tbox.clearLines();
          int i0 = 0, i;
          boolean needswrap = false;
          char c;
          MTextDocument.Portion s;
          double w;
          double cw;
          tbox.setCursorRow(0);
          for (i = 0; (i < tbox.getTextDocument().length()) && (!needswrap); i++) {
               c = tbox.getTextDocument().charAt(i);
               if (c == '\n') {
                    s = tbox.getTextDocument().getPortion(i0, i);
                    w = s.portionWidth(g, dmfont, fm);
                    if (tbox.isAutoSize()) {
                         if (w > tbox.getCurrentWidth()) {
                              tbox.setCurrentWidth(w);
                         }
                    }
                    // The limit is the width rounded to an integer. A width of 99.6 gives a limit
                    // of 100, so a line exactly 100 wide still fits.
                    cw = Math.round(tbox.getCurrentWidth());
                    if ((w <= cw) || tbox.isAutoSize()) {
                         tbox.addLine(tbox.getTextDocument().getPortion(i0, i + 1));
                         i0 = i + 1;
                         tbox.setRowAndColumn0(i0);
                    } else {
                         needswrap = true;
                    }
               }
          }

          if (!needswrap) {
               s = tbox.getTextDocument().getPortion(i0, tbox.getTextDocument().length());
               if (s.length() != 0) {
                    w = 0;
                    // The trailing segment after the last newline is measured on the graphics of a
                    // 1x1 image rather than on g.
                    Graphics dummyGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
                    w = s.portionWidth(dummyGraphics, dmfont, fm);
                    if (tbox.isAutoSize()) {
                         if (w > tbox.getCurrentWidth()) {
                              tbox.setCurrentWidth(w);
                         }
                    }
                    cw = Math.round(tbox.getCurrentWidth());
                    if ((w <= cw) || tbox.isAutoSize()) {
                         tbox.addLine(s);
                    } else {
                         needswrap = true;
                    }
               }
          }
          if (needswrap) {
               wrap(tbox, i0, g, dmfont, fm);
          }
          // A document ending in a newline gets an empty final line, so the empty last row has a
          // line entry for height and the caret.
          if (tbox.getTextDocument().endsWith('\n')) {
               tbox.addLine(tbox.getTextDocument().getPortion(tbox.getTextDocument().length(), tbox.getTextDocument().length()));
          }
     }

     private boolean isLineAligned(MTextBox tbox, int i) {
          // The first line is always aligned.
          if (i == 0) {
               return true;
          }
          // p is the previous line's end position, so the character at p - 1 is its last
          // character. When p is 0, character 0 is looked up, which is not in the list, so the
          // line is not aligned.
          int p = tbox.getLine(i - 1).getEndPos();
          char c = (p > 0) ? tbox.getTextDocument().charAt(p - 1) : 0;
          return " \t\n".indexOf(c) >= 0;
     }

     private double alignHorizontally(MTextBox tbox, double w) {
          // The offset is in text units. With a width of 100 and text 40 wide, right alignment
          // gives 60 and center gives 30. Text wider than the box gives a negative offset.
          double x = 0;
          if (tbox.getHorizontalAlignment() != 0) { // not left
               if (tbox.getHorizontalAlignment() == 2) { // right
                    x = tbox.getCurrentWidth() - w;
               } else { // center
                    x = (tbox.getCurrentWidth() - w) / 2.0;
               }
          }
          return x;
     }

     private double alignVertically(MTextBox tbox, double h) {
          // The same rule applied vertically with the current height. A height of 50 and text 30
          // tall give 20 for bottom and 10 for center.
          double y = 0;
          if (tbox.getVerticalAlignment() != 0) { // not top
               if (tbox.getVerticalAlignment() == 2) { // bottom
                    y = tbox.getCurrentHeight() - h;
               } else { // center
                    y = (tbox.getCurrentHeight() - h) / 2.0;
               }
          }
          return y;
     }

     private double getTextHeight(MTextBox tbox, Graphics2D g, FontMetrics fm0) {
          // Each line contributes its own ascent plus descent. An empty line list counts as one
          // base-font line, so an empty box keeps a caret-sized height.
          int nlines = tbox.getLineCount();
          double h = 0.0;
          double ascent, descent;
          MTextDocument.Portion line;
          if (nlines == 0) {
               h = fm0.getAscent() + fm0.getDescent();
          } else {
               for (int i = 0; i < nlines; i++) {
                    line = tbox.getLine(i);
                    ascent = line.getAscent(g, fm0);
                    descent = line.getDescent(g, fm0);
                    h += ascent + descent;
               }
          }
          return h;
     }

     /**
      * A private helper method which breaks the lines according to the width of
      * one textbox after pressing return or text editing.
      *
      * @param index the start position of the line
      * @param g the graphics context
      * @param dmfont
      *           the default font of the textbox
      * @param fm the font metrics
      */
     static void wrap(MTextBox tbox, int index, Graphics g, MFont dmfont, FontMetrics fm) {
          // Greedy wrap from index, growing the portion from i0 one character at a time. A newline
          // always ends a line. s1 and i1 remember the last fitting break point, where i1 is the
          // position just after the breaking character.
          int i0 = index;
          MTextDocument text = tbox.getTextDocument();
          double w;
          MTextDocument.Portion s, s1 = null;
          int i1 = -1;
          char c;
          for (int i = i0; i < text.length(); i++) {
               c = text.charAt(i);
               s = text.getPortion(i0, i + 1);
               if (c == '\n') {
                    tbox.addLine(s);
                    i0 = i + 1;
                    s1 = null;
               } else {
                    w = s.portionWidth(g, dmfont, fm);
                    if (w > tbox.getCurrentWidth()) {
                         // On overflow at a breaking character, the line includes that character,
                         // so a trailing break character may stick out past the width.
                         if (tbox.getBreakingChars().indexOf(c) > -1) {
                              tbox.addLine(s);
                              i0 = i + 1;
                              s1 = null;
                         } else {
                              if (s1 != null) {
                                   // Otherwise, the line is emitted up to the remembered break
                                   // point. The loop keeps its i, so the characters after i1 are
                                   // carried into the next portion.
                                   tbox.addLine(s1);
                                   i0 = i1;
                                   s1 = null;
                              } else {
                                   // With no remembered break on this line, the line is cut at a
                                   // break point found by scanning backwards. i jumps to that
                                   // point, and the next line starts there.
                                   i = findBreakingCharacter(tbox, text, i0, i);
                                   tbox.addLine(text.getPortion(i0, i));
                                   i0 = i;
                              }
                         }
                    } else if (tbox.getBreakingChars().indexOf(c) > -1) { // c is a breaking char
                         // A breaking character within the width becomes a candidate break only
                         // when it is not the first character of the line, which avoids empty
                         // lines.
                         if (i > i0) {
                              s1 = s;
                              i1 = i + 1;
                         }
                    }
               }
               // After the loop, any remainder becomes the last line. When the text ends exactly
               // after a newline, no extra line is added here.
               tbox.setRowAndColumn0(i0);
          }
          if (i0 < text.length()) {
               tbox.addLine(text.getPortion(i0, text.length()));
          }
     }

     private static int findBreakingCharacter(MTextBox tbox, MTextDocument text, int i0, int i) {
          // Scans backwards from i down to, but not including, i0. A breaking character gives a
          // break after it, and a pre-breaking character gives a break before it. With none, i is
          // returned, cutting the word before the overflowing character. For example, "foo-bar"
          // overflowing at index 6 gives 4, the line "foo-", if '-' is among the breaking
          // characters.
          for (int j = i; j > i0; j--) {
               if (tbox.getBreakingChars().indexOf(text.charAt(j)) > -1) {
                    return j + 1;
               } else if (tbox.getPreBreakingChars().indexOf(text.charAt(j)) > -1) {
                    return j;
               }
          }
          return i;
     }

     /**
      * Prepends to the affine transform of <code>g</code> a linear map with the
      * column vectors (ex, ey) and (fx, fy) that keeps the point (x, y) fixed.
      *
      * @param g the graphics
      * @param x the x coordinate of the fixed point
      * @param y the y coordinate of the fixed point
      * @param ex x component of the first column
      * @param ey y component of the first column
      * @param fx x component of the second column
      * @param fy y component of the second column
      * @return the old affine transform
      */
     private static AffineTransform setAffineTransform(Graphics2D g, double x, double y, double ex, double ey, double fx,
             double fy) {
          // The translation x - ex*x - fx*y (and likewise for y) cancels the linear part at the
          // fixed point. With ex = fy = 0.5, fx = ey = 0 and fixed point (100, 50), the point
          // (120, 50) maps to (110, 50).
          AffineTransform t = new AffineTransform(ex, ey, fx, fy, x - ex * x - fx * y, y - ey * x - fy * y);
          AffineTransform old = g.getTransform();
          // Pre-concatenating applies the new map first and the previous device transform after
          // it, so the text frame is expressed in the coordinates the caller was already using.
          t.preConcatenate(old);
          g.setTransform(t);
          return old;
     }

}
