package beldetia.marvin.modelling.newmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.linalg.internals.ICSConverter;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Molecular dynamics of ethane through the MD stream, energy conservation of the velocity Verlet
 * integration, the thermostat, the setup retries of MD and the internal coordinate files.
 */
public class MDTest {

    private static double distance(MolAtom a, MolAtom b) {
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2)
                + Math.pow(a.getZ() - b.getZ(), 2));
    }

    private static double[] centreOfMass(Molecule m) {
        double[] c = new double[3];
        double mass = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            c[0] += a.getMass() * a.getX();
            c[1] += a.getMass() * a.getY();
            c[2] += a.getMass() * a.getZ();
            mass += a.getMass();
        }
        return new double[] {c[0] / mass, c[1] / mass, c[2] / mass};
    }

    @Test
    public void ethaneStreamKeepsTheCCBond() throws Exception {
        MD md = new MD(new MDSettings(), MolImporter.importMol("CC"));
        md.setMaxStep(400);
        int frames = 0;
        while (md.hasNext()) {
            Molecule f = md.next();
            assertEquals(8, f.getAtomCount());
            double cc = distance(f.getAtom(0), f.getAtom(1));
            assertTrue("C-C " + cc, cc > 1.40 && cc < 1.65);
            frames++;
        }
        // One frame comes before the first step and one follows each of the 400 steps.
        assertEquals(401, frames);
        assertTrue(md.getLabel(), md.getLabel().startsWith("t (fs):") && md.getLabel().contains(" 200.5 "));
    }

    @Test
    public void totalEnergyIsConservedWithoutThermostatAndPulledToTargetWithIt() throws Exception {
        Molecule ethane = MolImporter.importMol("CC");
        MolecularDynamics nve = new MolecularDynamics(new MDSettings(), ethane);
        double e0 = nve.getLastTotalEnergy();
        // The start velocities are scaled to the settings' temperature exactly.
        assertEquals(300, nve.getLastTemperature(), 1e-6);
        double worst = 0;
        Molecule w = null;
        double[] c0 = null;
        for (int i = 0; i < 1000; i++) {
            w = nve.NextStep();
            // The reference centre of mass comes from the first stepped frame, not from the
            // imported molecule.
            c0 = c0 == null ? centreOfMass(w) : c0;
            worst = Math.max(worst, Math.abs(nve.getLastTotalEnergy() - e0));
        }
        // The largest deviation over all 1000 steps is bounded, not just the final one.
        assertTrue("energy drift " + worst, worst < 0.1);
        // start velocities along the internal coordinates: no drift of the centre of mass
        assertArrayEquals(c0, centreOfMass(w), 1e-6);

        MDSettings hot = new MDSettings();
        hot.setTemperature(100);
        MolecularDynamics nvt = new MolecularDynamics(hot, ethane);
        // The settings are changed after construction, so the run starts at 100 K. The mean can
        // reach the 600-1400 window only if the rescale thermostat and the 1000 K target are read
        // during the run.
        hot.setThermostat(MDSettings.THERMOSTAT_RESCALE);
        hot.setTemperature(1000);
        double sum = 0;
        for (int i = 0; i < 3000; i++) {
            nvt.NextStep();
            // Only the last 1000 of 3000 steps are averaged, after the temperature has had time to
            // settle.
            if (i >= 2000) {
                sum += nvt.getLastTemperature();
            }
        }
        assertTrue("mean T " + sum / 1000, sum / 1000 > 600 && sum / 1000 < 1400);
        try {
            // 7 is not one of the thermostat constants.
            hot.setThermostat(7);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void twoFragmentsFailWithInternalCoolingUntilMDRetriesWithoutIt() throws Exception {
        MDSettings s = new MDSettings();
        Molecule pair = MolImporter.importMol("C");
        pair.clean(3, null);
        Molecule other = pair.cloneMolecule();
        for (int i = 0; i < other.getAtomCount(); i++) {
            // The copy is shifted 4 along x so that the two methanes neither overlap nor bond.
            other.getAtom(i).setX(other.getAtom(i).getX() + 4);
        }
        pair.fuse(other);
        try {
            new MD(s, pair);
            fail("internal coordinates of two fragments cannot span 3N-6 degrees of freedom");
        } catch (MDException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("2 fragments"));
        }
        // The failed construction is recorded in the settings, and this record is what makes the
        // next construction turn off internal cooling.
        assertTrue(s.isFailedInit());
        MD retried = new MD(s, pair);
        assertFalse(s.isCoolInternals());
        assertTrue(retried.hasNext());
        // The two methanes give 5 atoms each.
        assertEquals(10, retried.next().getAtomCount());
    }

    @Test
    public void internalVelocityFilesGiveTranslationFreeCartesianVelocities() throws Exception {
        Molecule ethanol = MolImporter.importMol("CCO");
        MolecularDynamics d = new MolecularDynamics(new MDSettings(), ethanol);
        InternalCoordinateSystem ics = d.getIcs();
        File f = File.createTempFile("ics", ".txt");
        f.deleteOnExit();
        ICSConverter.write(ics, f.getPath());
        // Bond 1-2 gets the velocity 0.01 and the first torsion line gets -0.02, as an extra
        // column after the atom numbers.
        Files.write(f.toPath(), (new String(Files.readAllBytes(f.toPath())).replaceFirst("\nB 1 2\n", "\nB 1 2 0.01\n")
                .replaceFirst("\nT ([0-9 ]+)\n", "\nT $1 -0.02\n")).getBytes());
        InternalCoordinateSystem read = ICSConverter.readICS(f.getPath(), d.NextStep());
        // The extra velocity column does not change the coordinate system that is read.
        assertEquals(ics.toString(), read.toString());
        double[] q = ICSConverter.readICSVelocities(f.getPath());
        // The first velocity read belongs to bond 1-2.
        assertEquals(0.01, q[0], 0);
        double[] v = MD.getCartesianVelocities(read, q);
        // mass weighted B rows (columns over sqrt(m)): the m^1.5-weighted velocities sum to zero
        double[] p = new double[3];
        for (int i = 0; i < v.length; i++) {
            // Component i belongs to atom i / 3 and axis i % 3.
            p[i % 3] += Math.pow(read.getM().getAtom(i / 3).getMass(), 1.5) * v[i];
        }
        assertArrayEquals(new double[3], p, 1e-9);
        assertTrue(MD.getKineticEnergy(read.getM(), v) > 0);

        // Atom 99 does not exist in ethanol, so reading the file must fail.
        Files.write(f.toPath(), "B 1 99\n".getBytes());
        try {
            ICSConverter.readICS(f.getPath(), read.getM());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
