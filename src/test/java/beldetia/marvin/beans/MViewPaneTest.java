package beldetia.marvin.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * The viewer bean as the mcs program sets it up: a table laid out by parameters, molecules and
 * labels placed by cell index, set colours carried to the molecules, each cell drawn.
 */
public class MViewPaneTest {

    private static final Color HIT = new Color(255, 136, 0);

    private static Molecule mol(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        Cleaner.clean(m, 2, "");
        return m;
    }

    /** The paired view of McsApplication: 2 columns, each cell a molecule over two labels. */
    private static MViewPane pairedView(int rows) {
        MViewPane v = new MViewPane();
        v.setAtomSetColor(2, HIT);
        v.setBondSetColor(2, HIT);
        v.setParams("border:1");
        // Each cell holds three components, one M and two L. The param line gives them sizes in
        // the same order: M 300x200 and both labels at 12.
        v.setParams("layout: :2:2 :M:0:0:1:2:c:b:10:20 :L:1:0:1:1:c:h:0:10 :L:1:1:1:1:c:h:0:10");
        v.setParams("param: :M:300:200 :L:12 :L:12");
        // Cells are rows times cols, so rows:2 gives the 4 documents checked below.
        v.setParams("rows:" + rows);
        v.setParams("cols:2");
        v.setParams("visibleRows:1");
        // The default cell background is white, and cell 3 has its own. The drawing test checks
        // both.
        v.setParams("molbg:#ffffff,3:#f0f0ff");
        return v;
    }

    /**
     * Walks the whole tree depth first, so components are collected in child order, which is cell
     * order here.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> into) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                into.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, into);
            }
        }
        return into;
    }

    /**
     * printAll paints without a visible window. Nested containers get no layout unless each is
     * laid out by hand first.
     */
    private static BufferedImage draw(Component c, int w, int h) {
        c.setSize(w, h);
        c.doLayout();
        layoutAll(c);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        c.printAll(g);
        g.dispose();
        return img;
    }

    private static void layoutAll(Component c) {
        if (c instanceof Container) {
            ((Container) c).doLayout();
            for (Component child : ((Container) c).getComponents()) {
                layoutAll(child);
            }
        }
    }

    private static int count(BufferedImage img, int x0, int x1, int y0, int y1, Color c) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                // Alpha is masked from both sides. getRGB on this image and on the Color carry
                // full alpha, and only the colour should be compared.
                if ((img.getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff)) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void layoutGivesEachCellItsMoleculeAndLabels() throws Exception {
        MViewPane v = pairedView(2);
        Molecule q = mol("CCc1ccccc1");
        Molecule t = mol("OCCc1ccccc1");
        v.setM(2, q);
        v.setM(3, t);
        // Label numbers start at 1: cellN_k is label index 2*N + k - 1 in the list, so cell3_2 is
        // index 7.
        v.setParams("cell2_1:Query 2");
        v.setParams("cell3_1:Target 2");
        v.setParams("cell3_2:Similarity: 0.89");

        assertEquals(q, v.getM(2));
        assertNull(v.getM(0));
        MDocument[] docs = v.getDocuments();
        // Slot 0 was never given a molecule, so its document is null rather than empty.
        assertEquals(4, docs.length);
        assertNull(docs[0]);
        assertEquals(t, docs[3].getMainMoleculeGraph());

        // 4 cells of two labels each, in cell order
        List<JLabel> labels = find(v, JLabel.class, new ArrayList<>());
        assertEquals(8, labels.size());
        // With two labels per cell, cell 2's first label is index 2*2 = 4.
        assertEquals("Query 2", labels.get(4).getText());
        assertEquals("Target 2", labels.get(6).getText());
        assertEquals("Similarity: 0.89", labels.get(7).getText());
        assertEquals(12f, labels.get(0).getFont().getSize2D(), 0);

        // properties text (MViewParams, MViewPlayer) reads as well and rebuilds the table
        v.setParams("#\n# MarvinView properties\nrows=1\ncols=3\nlayout0=:1:1:M:0:0:1:1\n");
        assertEquals(0, find(v, JLabel.class, new ArrayList<>()).size());
        assertEquals(3, v.getDocuments().length);
    }

    @Test
    public void setColoursReachTheMoleculesDocuments() throws Exception {
        MViewPane v = pairedView(1);
        Molecule m = mol("CCO");
        v.setM(0, m);
        // This colour is set after the molecule is placed and must still reach its document.
        v.setBondSetColor(1, Color.blue);
        MDocument doc = m.getDocument();
        assertNotNull(doc);
        assertEquals(HIT.getRGB(), doc.getAtomSetRGB(2));
        // Setting a set colour also switches that set's colour mode to 1.
        assertEquals(1, doc.getAtomSetColorMode(2));
        assertEquals(Color.blue.getRGB(), doc.getBondSetRGB(1));
        assertEquals(1, doc.getBondSetColorMode(1));
    }

    @Test
    public void eachCellDrawsItsMoleculeOnItsBackground() throws Exception {
        MViewPane v = pairedView(1);
        // This overrides the single row of pairedView. visibleRows:2 makes the second row fit in
        // the 520 pixel image.
        v.setParams("rows:2");
        v.setParams("visibleRows:2");
        Molecule m = mol("c1ccccc1CC");
        // Puts all atoms and bonds into set 2, which pairedView coloured HIT.
        m.setAtomSetSeqs(2);
        m.setBondSetSeqs(2);
        v.setM(0, m);
        BufferedImage img = draw(v, 600, 520);

        // cell 0 (top left) shows the molecule in the hit colour on white; cell 1 is empty;
        // cell 3 has its own background
        assertTrue(count(img, 0, 300, 0, 200, HIT) > 50);
        // Starts two pixels right of the 300 pixel first column, to keep the cell boundary out of
        // the count.
        assertEquals(0, count(img, 302, 600, 0, 200, HIT));
        assertTrue(count(img, 302, 600, 0, 200, Color.white) > 10000);
        // This region is the second row's right cell, cell 3, with the #f0f0ff background.
        assertTrue(count(img, 302, 600, 262, 460, new Color(0xf0f0ff)) > 10000);
    }
}
