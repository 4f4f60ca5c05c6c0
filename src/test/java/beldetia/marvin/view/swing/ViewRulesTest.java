package beldetia.marvin.view.swing;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.GridBagConstraints;
import java.io.File;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** Cell layouts and SDF atom colouring of the viewer. */
public class ViewRulesTest {

    @Test
    public void layoutAndSizesGoToTheComponentsOfTheirKind() {
        // After the two leading numbers, each item is a kind letter, row, column and span. Anchor,
        // fill and x/y weights may follow: item 0 has fill b and weights 10 and 20.
        List<ViewPanel.CellItem> items = ViewPanel.parseLayout(":2:1:M:0:0:1:1:c:b:10:20:L:1:0:1:1:w:h:0:10:L:2:0:1:1");
        assertEquals(3, items.size());
        assertEquals(GridBagConstraints.BOTH, items.get(0).gbc.fill);
        assertEquals(20.0, items.get(0).gbc.weighty, 0);
        assertEquals(GridBagConstraints.WEST, items.get(1).gbc.anchor);
        assertEquals(2, items.get(2).gbc.gridy);
        assertEquals(GridBagConstraints.HORIZONTAL, items.get(2).gbc.fill);
        // Sizes are given per kind in item order: M takes width and height, L takes a font size
        // with b for bold or i for italic.
        ViewPanel.parseSizes(items, ":M:300:200:L:12b:L:9i");
        assertEquals(300, items.get(0).width);
        assertEquals(200, items.get(0).height);
        assertEquals(12f, items.get(1).fontSize, 0);
        assertEquals(java.awt.Font.BOLD, items.get(1).fontStyle);
        assertEquals(java.awt.Font.ITALIC, items.get(2).fontStyle);
    }

    @Test
    public void sdfSymbolsPutAtomsIntoPaletteSets() throws Exception {
        ViewPanel vp = new ViewPanel(null, 2, new beldetia.marvin.common.UserSettings(
            new File(System.getProperty("java.io.tmpdir"), "viewtest.properties").getPath()));
        TableSupport ts = vp.getTableSupport();
        Properties palette = new Properties();
        // A key lists symbols separated by slashes. "other" takes the symbols that no key lists.
        palette.setProperty("D", "red");
        palette.setProperty("Br/Cl", "green");
        palette.setProperty("other", "gray");
        ts.setSDFColoring("PPL", palette);
        Molecule m = MolImporter.importMol("CCCO");
        // Tokens go to atoms in order. "Cl/Br" matches "Br/Cl" whatever the order. X is unlisted,
        // and atom 3 gets no token.
        m.setProperty("PPL", "D Cl/Br X");
        ts.applyColoring(m);
        int d = m.getAtom(0).getSetSeq();
        int halo = m.getAtom(1).getSetSeq();
        // The two listed sets are numbered 1 and 2, in either order.
        assertEquals(true, d >= 1 && d <= 2 && halo >= 1 && halo <= 2 && d != halo);
        assertEquals(TableSupport.OTHER_SET, m.getAtom(2).getSetSeq());
        assertEquals(TableSupport.EMPTY_SET, m.getAtom(3).getSetSeq());
    }
}
