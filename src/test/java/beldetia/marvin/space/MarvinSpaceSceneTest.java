package beldetia.marvin.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Arrays;

import org.junit.Test;

/**
 * MarvinSpace: the scene content the viewer builds from a PDB entry and a molecule, without
 * OpenGL (GL-side drawing is built on the first draw).
 */
public class MarvinSpaceSceneTest {

    private static MacroMolecule entry() {
        MacroMolecule m = new MacroMolecule("1TST");
        MacroMolecule.Protein chain = new MacroMolecule.Protein("A");
        // Four residues with backbone N, CA and C only, spaced 3.8 apart along x.
        for (int r = 0; r < 4; r++) {
            int n = chain.addAtom("N", 7, 0, 3.8 * r - 1.2, 0.5, 0, 10 + r, "ALA", r + 1);
            int ca = chain.addAtom("CA", 6, 0, 3.8 * r, 0, 0, 20 + r, "ALA", r + 1);
            int c = chain.addAtom("C", 6, 0, 3.8 * r + 1.3, 0.6, 0, 30 + r, "ALA", r + 1);
            chain.addBond(n, ca, 1);
            chain.addBond(ca, c, 1);
            if (r > 0)
                chain.addBond(n - 1, n, 1);
        }
        m.addPolymer(chain);
        MacroMolecule.HeteroComponent water = new MacroMolecule.HeteroComponent("HOH", MacroMolecule.HeteroComponent.WATER);
        // The water oxygen sits at y = 8 and the ion at y = -8. These are the extremes the
        // bounding box test checks.
        water.addAtom("O", 8, 0, 0, 8, 0, 15, 101);
        m.addHeteroComponent(water);
        MacroMolecule.HeteroComponent ion = new MacroMolecule.HeteroComponent("NA", MacroMolecule.HeteroComponent.ION);
        ion.addAtom("NA", 11, 1, 0, -8, 0, 15, 201);
        m.addHeteroComponent(ion);
        MacroMolecule.HeteroComponent ligand = new MacroMolecule.HeteroComponent("EOH", MacroMolecule.HeteroComponent.LIGAND);
        ligand.addAtom("C1", 6, 0, 5, 5, 5, 15, 301);
        ligand.addAtom("O1", 8, 0, 6.4, 5, 5, 15, 301);
        ligand.addBond(0, 1, 1);
        m.addHeteroComponent(ligand);
        return m;
    }

    @Test
    public void pdbEntryBecomesOneComponentWithChainWaterIonAndLigandParts() {
        MacroMoleculeComponent mmc = new MacroMoleculeComponent(entry());
        assertEquals("1TST", mmc.getName());
        // The parts are in the order they were added: chain, water, ion, then ligand.
        assertEquals(4, mmc.getComponentCount());
        assertTrue(mmc.getComponent(0) instanceof PolymerVisualizer);
        assertTrue(mmc.getComponent(1) instanceof WaterVisualizer);
        assertTrue(mmc.getComponent(2) instanceof IonVisualizer);
        assertTrue(mmc.getComponent(3) instanceof MoleculeComponent);
        // every part knows its owner, and is addressed by its index
        for (int i = 0; i < mmc.getComponentCount(); i++) {
            assertSame(mmc, mmc.getComponent(i).getMacroMoleculeComponent());
            ComponentElement ce = mmc.getComponentElement(mmc.getComponent(i));
            assertEquals(i, ce.getComponentPartId());
            // The third UOID field picks a part by index. -1 stands for the whole entry.
            assertSame(mmc.getComponent(i), mmc.getUsableObject(new UOID(0, 0, i)));
        }
        assertSame(mmc, mmc.getUsableObject(new UOID(0, 0, -1)));
        // the whole entry as one molecule: 12 chain atoms, water, ion and the 2 ligand atoms
        assertEquals(16, mmc.getMolecule().getAtomCount());
        // the box covers all parts, from the ion at y=-8 to the water at y=8
        assertTrue(mmc.getBoundingBox().miny() <= -8 && mmc.getBoundingBox().maxy() >= 8);

        mmc.removeGraphicComponent(mmc.getComponent(1));
        assertEquals(3, mmc.getComponentCount());
        // With the water gone, the box is recomputed and no longer reaches y = 8.
        assertTrue(mmc.getBoundingBox().maxy() < 8);
    }

    @Test
    public void vanDerWaalsSurfaceLiesOnTheAtomSphere() {
        Molecule mol = new Molecule();
        mol.add(new MolAtom(8, 1, 2, 3));
        MoleculeComponent mc = new MoleculeComponent(mol);
        MolecularSurfaceComponent msc = new MolecularSurfaceComponent(Arrays.asList(mc));
        // A fixed resolution of 0.25 keeps the box within the 0.1 tolerance.
        msc.setDrawProperty("Surface.AutoResolution", "false");
        msc.setDrawProperty("Surface.Resolution", "0.25");
        msc.setSurfaceType("van der Waals");
        assertEquals(MolecularSurfaceComponent.VDW_SURFACE, msc.getSurfaceType());
        // A single atom's surface is its sphere, so the box is its centre plus or minus r on each
        // axis.
        double r = PeriodicSystem.getVanDerWaalsRadius(8);
        // the surface's box is the box of the atom's sphere
        assertEquals(1 - r, msc.getBoundingBox().minx(), 0.1);
        assertEquals(1 + r, msc.getBoundingBox().maxx(), 0.1);
        assertEquals(2 - r, msc.getBoundingBox().miny(), 0.1);
        assertEquals(2 + r, msc.getBoundingBox().maxy(), 0.1);
        assertEquals(3 - r, msc.getBoundingBox().minz(), 0.1);
        assertEquals(3 + r, msc.getBoundingBox().maxz(), 0.1);
    }

    @Test
    public void solventAccessibleAndConnollySurfacesOfTwoAtoms() {
        Molecule mol = new Molecule();
        MolAtom a = new MolAtom(6, 0, 0, 0);
        MolAtom b = new MolAtom(6, 1.54, 0, 0);
        mol.add(a);
        mol.add(b);
        mol.add(new MolBond(a, b));
        MoleculeComponent mc = new MoleculeComponent(mol);
        double r = PeriodicSystem.getVanDerWaalsRadius(6);

        MolecularSurfaceComponent sas = new MolecularSurfaceComponent(Arrays.asList(mc));
        // The probe radius is 1.4, so the box grows by r + 1.4 past each end atom.
        sas.setDrawProperty("Surface.ProbeRadius", "1.4");
        sas.setSurfaceType("Solvent-accessible");
        // the far ends of the accessible surface are r + probe beyond the atoms
        assertEquals(-(r + 1.4), sas.getBoundingBox().minx(), 0.15);
        assertEquals(1.54 + r + 1.4, sas.getBoundingBox().maxx(), 0.15);

        MolecularSurfaceComponent ses = new MolecularSurfaceComponent(Arrays.asList(mc));
        // No probe radius is set here, so the component's own default applies. The tolerance is
        // wider at 0.3.
        ses.setSurfaceType("Connolly");
        // the excluded surface touches the atoms' outer ends, and fills the groove between them
        assertEquals(-r, ses.getBoundingBox().minx(), 0.3);
        assertEquals(1.54 + r, ses.getBoundingBox().maxx(), 0.3);
    }

    @Test
    public void electrostaticColouringMapsThePotentialSymmetrically() {
        Molecule mol = new Molecule();
        MolAtom n = new MolAtom(7, 0, 0, 0);
        n.setCharge(1);
        mol.add(n);
        MoleculeComponent mc = new MoleculeComponent(mol);
        MolecularSurfaceComponent msc = new MolecularSurfaceComponent(Arrays.asList(mc));
        msc.setSurfaceType("van der Waals");
        msc.setDrawProperty("Surface.ColorType", "Electrostatic Potential");
        assertTrue(msc.isColorMapperEnabled());
        // The colour range is symmetric around zero: the minimum is minus the maximum.
        assertEquals(-msc.getMaximumMappedValue(), msc.getMinimumMappedValue(), 1e-9);
        double r = PeriodicSystem.getVanDerWaalsRadius(7);
        // A charge of +1 seen at the surface distance r gives a potential of 1/r. For example,
        // with r = 1.55 that is about 0.65.
        assertEquals(1 / r, msc.getMaximumMappedValue(), 0.05);
        msc.setDrawProperty("Surface.ColorType", "Constant");
        // Constant colouring turns the colour mapper off.
        assertTrue(!msc.isColorMapperEnabled());
    }
}
