package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class ElementalAnalyserPluginTest {

    /**
     * Only heavy atoms are added. The hydrogens are implicit, and the formula still counts six.
     */
    private static Molecule ethanol() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.3, 0, 0);
        MolAtom o = new MolAtom(8, 2.6, 0, 0);
        m.add(c1);
        m.add(c2);
        m.add(o);
        m.add(new MolBond(c1, c2, 1));
        m.add(new MolBond(c2, o, 1));
        return m;
    }

    @Test
    public void formulaMassAndSortableFormula() throws PluginException {
        ElementalAnalyserPlugin p = new ElementalAnalyserPlugin();
        // The molecule is checked first, as in a plugin run, and a separate copy is then set.
        p.checkMolecule(ethanol());
        p.setMolecule(ethanol());
        p.run();
        assertEquals("C2H6O", p.getFormula());
        // Counts are zero padded to the given width, so C2 becomes C002 and the formula sorts as
        // text.
        assertEquals("C002H006O001", p.getFormula(3));
        // 2 x 12.011 + 6 x 1.008 + 15.999 = 46.069.
        assertEquals(46.07, p.getMass(), 0.01);
    }

    @Test(expected = PluginException.class)
    public void resultsNeedARun() throws PluginException {
        ElementalAnalyserPlugin p = new ElementalAnalyserPlugin();
        p.setMolecule(ethanol());
        p.getFormula();
    }
}
