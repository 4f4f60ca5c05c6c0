package beldetia.marvin.io.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolConverter;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * molconvert's image output: the structure is really drawn, in the size and colours asked for.
 */
public class MolConverterImageTest {

    /** Acetic acid as an MDL molfile with 2D coordinates. */
    private static final String ACETIC_ACID = "\n  test\n\n"
            + "  4  3  0  0  0  0            999 V2000\n"
            + "   -1.3300    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    0.7700    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.3300    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    2.3100    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "  2  3  1  0  0  0  0\n"
            + "  2  4  2  0  0  0  0\n"
            + "M  END\n";

    /**
     * The same atoms and bonds as ACETIC_ACID built in code, marked 2D so the coordinates are used
     * as they are.
     */
    private static Molecule aceticAcid() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, -1.33, 0, 0);
        MolAtom c2 = new MolAtom(6, 0, 0.77, 0);
        MolAtom o1 = new MolAtom(8, 1.33, 0, 0);
        MolAtom o2 = new MolAtom(8, 0, 2.31, 0);
        m.add(c1);
        m.add(c2);
        m.add(o1);
        m.add(o2);
        m.add(new MolBond(c1, c2, 1));
        m.add(new MolBond(c2, o1, 1));
        m.add(new MolBond(c2, o2, 2));
        m.setDim(2);
        return m;
    }

    @Test
    public void molconvertDrawsTheStructureIntoThePng() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolConverter mc = new MolConverter(new ByteArrayInputStream(ACETIC_ACID.getBytes(StandardCharsets.US_ASCII)),
                out, "png:w240,h160,nosource", false);
        while (mc.convert()) {
            // one record
        }
        mc.close();
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(240, img.getWidth());
        assertEquals(160, img.getHeight());
        int[] counts = countInk(img);
        // Both thresholds are loose lower bounds that only show bonds and O labels were drawn at
        // all.
        assertTrue("bonds drawn in black: " + counts[0], counts[0] > 100);
        assertTrue("oxygen labels drawn in red: " + counts[1], counts[1] > 20);
    }

    @Test
    public void backgroundScaleAndFormatsFollowTheOptions() throws Exception {
        Molecule m = aceticAcid();
        BufferedImage yellow = ImageIO.read(new ByteArrayInputStream(
                MolExporter.exportToBinFormat(m, "png:w200,h200,#ffff00,nosource")));
        // The corner pixel is background; the mask drops alpha before comparing with the #ffff00
        // option.
        assertEquals(0xffff00, yellow.getRGB(0, 0) & 0xffffff);

        BufferedImage small = ImageIO.read(new ByteArrayInputStream(
                MolExporter.exportToBinFormat(m, "png:scale20,nosource")));
        BufferedImage large = ImageIO.read(new ByteArrayInputStream(
                MolExporter.exportToBinFormat(m, "png:scale40,nosource")));
        // Doubling the scale is only required to widen the image by more than half, not exactly
        // twice.
        assertTrue("the image grows with the scale", large.getWidth() > small.getWidth() * 3 / 2);

        byte[] jpeg = MolExporter.exportToBinFormat(m, "jpeg:w120,h90,Q80,nosource");
        // A JPEG starts with FF D8 and a BMP with "BM".
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(jpeg, 2));
        byte[] bmp = MolExporter.exportToBinFormat(m, "msbmp:w120,h90");
        assertArrayEquals("BM".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(bmp, 2));
        byte[] tiff = MolExporter.exportToBinFormat(m, "tiff:w120,h90");
        BufferedImage t = ImageIO.read(new ByteArrayInputStream(tiff));
        assertEquals(120, t.getWidth());
        // The TIFF must hold drawn pixels as well as the size asked for.
        assertTrue(countInk(t)[0] > 20);
    }

    @Test
    public void eachMoleculeOfOneExportIsFittedToTheSize() throws Exception {
        Molecule big = MolImporter.importMol("CCCCCCCCCCCCCCCCCCCC");
        big.clean(2, null);
        byte[] alone = MolExporter.exportToBinFormat(big, "png:w200,h200,nosource");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(out, "png:w200,h200,nosource");
        exporter.write(aceticAcid());
        int first = out.size();
        // The long chain is written after a much smaller molecule, through the same exporter.
        exporter.write(big);
        exporter.close();
        byte[] second = Arrays.copyOfRange(out.toByteArray(), first, out.size());
        // Byte-identical to the chain exported alone, so the first molecule's fit does not carry
        // into the second image.
        assertArrayEquals(alone, second);
    }

    /** @return {dark pixels, red pixels} */
    private static int[] countInk(BufferedImage img) {
        // Pixels with alpha under 128 are skipped. A pixel is dark when all channels are under 90
        // and red when red is over 180 with the others under 90; any other pixel counts as
        // neither.
        int dark = 0, red = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                // The unsigned shift keeps alpha in 0..255 instead of sign-extending it.
                int a = argb >>> 24, r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
                if (a < 128) {
                    continue;
                }
                if (r < 90 && g < 90 && b < 90) {
                    dark++;
                } else if (r > 180 && g < 90 && b < 90) {
                    red++;
                }
            }
        }
        return new int[]{dark, red};
    }
}
