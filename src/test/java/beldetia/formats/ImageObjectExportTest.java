package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The "image" export format: the drawing as an Image object (JKlustor's dendrogram tooltips). */
public class ImageObjectExportTest {

    @Test
    public void structureDrawnIntoAnImageOfTheRequestedSizeAndBackground() throws Exception {
        Molecule m = MolImporter.importMol("Oc1ccccc1", "smiles");
        // The options give a width of 100, a height of 100 and a background of #ffffD7. getRGB
        // returns that colour with full alpha, 0xffffffd7.
        BufferedImage img = (BufferedImage) m.toObject("image:w100,h100,#ffffD7");
        assertEquals(100, img.getWidth());
        assertEquals(100, img.getHeight());
        // Pixel (1,1) lies in the margin, so it holds the background.
        assertEquals(0xffffffd7, img.getRGB(1, 1));
        int drawn = 0;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                drawn += img.getRGB(x, y) != 0xffffffd7 ? 1 : 0;
            }
        }
        // More than 100 of the 10000 pixels, that is over 1%, must differ from the background.
        assertTrue("bonds and the O label are drawn", drawn > 100);
        assertEquals("image", MFileFormatUtil.splitFormatAndOptions("image:w100,h100")[0]);
    }
}
