package com.beldetia.calculations.elemanal;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Elemental analysis and formula through the wrapper that the older callers use: formula,
 * average and monoisotopic mass, composition and isotopes, of a molecule or of a formula text.
 */
public class LegacyElementalAnalysisWrapperTest {

    private static LegacyElementalAnalysisWrapper of(String smiles) throws Exception {
        LegacyElementalAnalysisWrapper w = new LegacyElementalAnalysisWrapper();
        w.setMolecule(MolImporter.importMol(smiles), false);
        return w;
    }

    @Test
    public void aspirin() throws Exception {
        LegacyElementalAnalysisWrapper w = of("CC(=O)Oc1ccccc1C(=O)O");
        assertEquals("C9H8O4", w.formula());
        assertEquals(180.157, w.mass(), 0.001);
        assertEquals(180.0423, w.exactMass(), 0.0001);
        // Mass percentages to two decimals, e.g. carbon 9 x 12.011 = 108.10 of 180.157 = 60.00%.
        assertEquals("C (60.00%), H (4.48%), O (35.52%)", w.composition(2));
        // Counts the hydrogens too: 9 C + 8 H + 4 O = 21.
        assertEquals(21, w.atomCount());
        // Counts the atoms of atomic number 6, the nine carbons.
        assertEquals(9, w.atomCount(6));
    }

    @Test
    public void formulaTextGivesTheSameAnalysis() throws Exception {
        LegacyElementalAnalysisWrapper w = new LegacyElementalAnalysisWrapper();
        w.setMolecule("C9H8O4");
        assertEquals("C9H8O4", w.formula());
        assertEquals(180.157, w.mass(), 0.001);
    }

    @Test
    public void isotopesCountInTheMassAndTheIsotopeFormula() throws Exception {
        LegacyElementalAnalysisWrapper w = of("[2H]C([2H])([2H])O");
        assertEquals("CH4O", w.formula());
        assertEquals("CH[2H]3O", w.isotopeFormula());
        // three deuterium atoms add about 3 x 1.006 to methanol's 32.04
        assertEquals(35.060, w.mass(), 0.001);
        // Counts hydrogen of mass number 2: the three deuteriums.
        assertEquals(3, w.atomCount(1, 2));
    }

    @Test
    public void formulaGroupsKeepTheirMultiplier() throws Exception {
        ElementalAnalysis ea = new ElementalAnalysis.Builder(new LegacyPeriodicSystemWrapper()).addFormula("Ca(OH)2").build();
        // The group's multiplier applies to both O and H: 40.08 + 2 x 17.007 = 74.09.
        assertEquals("H2CaO2", ea.formula(ElementalAnalysis.FormulaType.NORMAL));
        assertEquals(74.09, ea.mass().doubleValue(), 0.005);
        Molecule abbreviated = new Molecule();
        MolAtom group = new MolAtom(MolAtom.PSEUDO);
        group.setAliasstr("Ca(OH)2");
        abbreviated.add(group);
        LegacyElementalAnalysisWrapper w = new LegacyElementalAnalysisWrapper();
        // With true, the pseudo atom's alias is analysed as a formula and gives the same result as
        // the formula text.
        w.setMolecule(abbreviated, true);
        assertEquals("H2CaO2", w.formula());
        assertEquals(74.09, w.mass(), 0.005);
    }

    @Test
    public void fragmentsAreWrittenApart() throws Exception {
        assertEquals("C2H3NaO2", of("[Na+].[O-]C(=O)C").formula());
        // The sodium ion and the acetate are written as two dot-separated parts.
        assertEquals(2, of("[Na+].[O-]C(=O)C").dotDisconnectedFormula().split("\\.").length);
    }
}
