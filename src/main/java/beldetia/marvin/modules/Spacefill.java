/*
 * Builds and caches shaded disc images for space-filling atom display. getAtomImage picks a cache
 * slot from the atom's set sequence, residue type, residue sequence or atomic number, chosen by
 * display option bits read once in the constructor, and draws the disc on a miss. Each pixel is an
 * index into a 256-color palette blended between the atom color and the background, or between
 * white and the atom color. The index rises with distance from a highlight point offset a third of
 * the radius toward negative x and y. A cached image is reused for any later atom that maps to the
 * same slot.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Spacefill Image Store Class
 */
public class Spacefill {

    private Color bgcolor = null;
    private MolPainter painter = null;

    // magnification set by user
    private double mag = 1.0;

    // Cached images
    private transient Image[] images = null;

    // Actual coloring scheme
    private int colorScheme = 0;

    // Set specific color enabled.
    private boolean setColoringEnabled = true;

    public Spacefill(Color bgColor, MolPainter painter, double magnification) {
        this.bgcolor = bgColor;
        this.painter = painter;
        this.mag = magnification;

        // Force the recreation of the cache.
        images = null;

        // The option bits are copied here, so later changes to the painter's display options do
        // not reach this instance.
        int opts = painter.getCommon().getDispopts();
        colorScheme = opts & 0xc0;
        setColoringEnabled = (opts & 0x100) != 0;
    }

    public Image getAtomImage(MolAtom atom, MoleculeGraph molg) {
        // Atno is the default key for atom images
        int seq = atom.getSetSeq();
        int index;
        if (seq != 0 && setColoringEnabled) {
            // Set-colored atoms use slots after the first 139; e.g. set 2 uses slot 141.
            index = 139 + seq;
        } else {
            if (colorScheme == 0x80) {
                index = atom.getResidueType();
            } else if (colorScheme == 0xc0) {
                // Masked to the range 0 to 127.
                index = atom.getResidueSeq() & 0x7f;
            } else {
                index = atom.getAtno();
            }
        }

        if (images == null) {
            // Created lazily; each instance starts with an empty cache.
            images = new Image[139];
        }
        if (index < 0) {
            index = 0;
        }
        // The array doubles when the slot is past its end; e.g. slot 141 in a 139-slot array grows
        // it to 278 slots.
        if (index >= images.length) {
            Image[] tmp = new Image[2 * images.length];
            System.arraycopy(images, 0, tmp, 0, images.length);
            images = tmp;
        }
        if (images[index] == null) {
            Color color = painter.getColor(atom, molg.getDocument());

            int rbg = bgcolor.getRed();
            int gbg = bgcolor.getGreen();
            int bbg = bgcolor.getBlue();
            int rfg = color.getRed();
            int gfg = color.getGreen();
            int bfg = color.getBlue();

            // darkbg is true when the background's summed channels are lower than the atom
            // color's. In that case palette index 0 is the atom color, fading toward the
            // background at 255; otherwise index 0 is white, fading toward the atom color. E.g.
            // with a white background and a red atom, 765 > 255, so green runs from 255 at index 0
            // down to 1 at index 255.
            boolean darkbg = rbg + gbg + bbg < rfg + gfg + bfg;
            byte[] red = new byte[256];
            byte[] green = new byte[256];
            byte[] blue = new byte[256];
            for (int i = 0; i < 256; ++i) {
                double d = i / 256.0;
                if (darkbg) {
                    // Linear blend with d running from 0 to 255/256, rounded by adding 0.5 before
                    // the cast.
                    red[i] = (byte) (rfg + (rbg - rfg) * d + 0.5);
                    green[i] = (byte) (gfg + (gbg - gfg) * d + 0.5);
                    blue[i] = (byte) (bfg + (bbg - bfg) * d + 0.5);

                } else {
                    red[i] = (byte) (0xff + (rfg - 0xff) * d + 0.5);
                    green[i] = (byte) (0xff + (gfg - 0xff) * d + 0.5);
                    blue[i] = (byte) (0xff + (bfg - 0xff) * d + 0.5);
                }
            }
            // The last argument makes palette index 0 transparent, so pixels left at 0 outside the
            // disc show through.
            IndexColorModel icm = new IndexColorModel(8, 256, red, green, blue, 0);
            // Scheme values above 0x40 give every ball radius 1.5, otherwise the element's
            // covalent radius; with magnification 10, 1.5 becomes a 15-pixel radius and a 30 × 30
            // image.
            double covr = colorScheme > 0x40 ? 1.5 : MolAtom.covalentRadiusOf(atom.getAtno(), 1);

            // rad -> [0,2*rad], null if 2*rad==0
            int radius = (int) (covr * mag + 0.5);
            // All images are quadratic
            int n = 2 * radius;
            // n is 0 when covr × mag < 0.5; no image is then made or cached, so a later call tries
            // again.
            if (n == 0) {
                return null;
            }

            // Create the byte pixel array
            byte[] pix = new byte[n * n];

            // hx = offset of the highlight from the center
            int hx = radius / 3;

            // x0 is the rounded half-width of the disc on row y; for radius 15 and y = 0, x0 = 15
            // and the row fills columns 0 to 29, while y = radius gives x0 = 0 and no pixels.
            for (int y = -radius + 1; y <= radius; ++y) {
                // y and x are relative to the center
                int x0 = (int) (Math.sqrt((double) (radius * radius) - y * y) + 0.5);
                // Start of the span: row radius + y, column radius − x0.
                int i = n * (radius + y) + radius - x0;
                for (int x = -x0; x < x0; ++x) {
                    int xx = x + hx;
                    int yy = y + hx;
                    // r is the distance from the highlight point
                    int r = (int) (Math.sqrt(xx * xx + yy * yy) + 0.5);

                    // The index is 175·r/radius, and r = 0 maps to 1 instead of the transparent 0;
                    // e.g. with radius 15, hx = 5 and the center pixel has r = 7, giving 175·7/15
                    // = 81.
                    pix[i++] = r <= 0 ? (byte) (1) : (byte) (175 * r / radius);
                }
            }

            // Creating image from the modified palette and the pixel data
            images[index] = Toolkit.getDefaultToolkit().createImage(
                    new MemoryImageSource(n, n, icm, pix, 0, n));
        }
        // Cached images are returned without being redrawn, even if a later atom in the same slot
        // has another color.
        return images[index];

    }
}
