package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoValue;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HigherOrderStereoDataTest {

    /**
     * The z coordinate is always 0, so every molecule here is flat and its stereo comes only from
     * wedge flags and drawn positions.
     */
    private static MolAtom atom(Molecule m, int atno, double x, double y) {
        MolAtom a = new MolAtom(atno, x, y, 0);
        m.add(a);
        return a;
    }

    private static MolBond bond(Molecule m, MolAtom a, MolAtom b, int flags) {
        MolBond bond = new MolBond(a, b, flags);
        m.add(bond);
        return bond;
    }

    /** 1,3-dichloroallene ClCH=C=CHCl drawn in 2D, with a wedge on one end when wedge != 0. */
    private static Molecule allene(int wedge) {
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6, 0, 0);
        MolAtom c2 = atom(m, 6, 1.3, 0);
        MolAtom c3 = atom(m, 6, 2.6, 0);
        MolAtom cl1 = atom(m, 17, -0.7, 1.1);
        MolAtom cl3 = atom(m, 17, 3.3, 1.1);
        bond(m, c1, c2, 2);
        bond(m, c2, c3, 2);
        // The wedge bits are ORed onto bond order 1 of the C1–Cl bond. With wedge 0 the bond stays
        // a plain single bond and the axis comes out UNKNOWN.
        bond(m, c1, cl1, 1 | wedge);
        bond(m, c3, cl3, 1);
        return m;
    }

    private static List<HigherOrderStereoRecord> all(Molecule m, SearchOptions o) {
        // The allene pass creates the per-atom list array and the bicyclo pass adds to that same
        // array, so the two calls must run in this order. Flattening drops which atom owned each
        // record.
        List<HigherOrderStereoRecord>[] perAtom = HigherOrderStereoData.calculateAlleneAxialRecords(m, o);
        HigherOrderStereoData.calculateBicycloRecords(m, o, perAtom);
        List<HigherOrderStereoRecord> all = new ArrayList<>();
        for (List<HigherOrderStereoRecord> l : perAtom) {
            all.addAll(l);
        }
        return all;
    }

    private static SearchOptions options() {
        // All three ignore flags are off so that every kind of record can appear; single tests
        // switch one back on.
        SearchOptions o = new MolSearchOptions(2);
        o.setIgnoreAxialStereo(false);
        o.setIgnoreCumuleneOrRingCisTransStereo(false);
        o.setIgnoreSynAntiStereo(false);
        return o;
    }

    @Test
    public void alleneAxisIsSpecificOnlyWithAWedgeAndMirrorsFlipIt() {
        List<HigherOrderStereoRecord> up = all(allene(StereoConstants.UP), options());
        List<HigherOrderStereoRecord> down = all(allene(StereoConstants.DOWN), options());
        assertEquals(1, up.size());
        assertEquals(HigherOrderStereoType.ALLENE_AXIAL, up.get(0).getType());
        assertTrue(up.get(0).getValue() == AxialStereoValue.ODD || up.get(0).getValue() == AxialStereoValue.EVEN);
        // Only requires that UP and DOWN differ, not which of them is ODD. It also assumes the
        // DOWN molecule yields a record.
        assertTrue(up.get(0).getValue() != down.get(0).getValue());
        assertEquals(AxialStereoValue.UNKNOWN, all(allene(0), options()).get(0).getValue());
        assertEquals(AxialStereoValue.WIGGLY, all(allene(StereoConstants.WAVY), options()).get(0).getValue());
    }

    @Test
    public void ignoreFlagsLeaveKindsOut() {
        SearchOptions o = options();
        o.setIgnoreAxialStereo(true);
        assertEquals(0, all(allene(StereoConstants.UP), o).size());
    }

    @Test
    public void butatrieneGetsCisOrTransFromTheDrawing() {
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6, 0, 0);
        MolAtom c2 = atom(m, 6, 1.3, 0);
        MolAtom c3 = atom(m, 6, 2.6, 0);
        MolAtom c4 = atom(m, 6, 3.9, 0);
        MolAtom me1 = atom(m, 6, -0.7, 1.1);
        MolAtom me4 = atom(m, 6, 4.6, 1.1);
        bond(m, c1, c2, 2);
        bond(m, c2, c3, 2);
        bond(m, c3, c4, 2);
        bond(m, c1, me1, 1);
        bond(m, c4, me4, 1);
        List<HigherOrderStereoRecord> r = all(m, options());
        assertEquals(1, r.size());
        assertEquals(HigherOrderStereoType.CUMULENE_CIS_TRANS, r.get(0).getType());
        assertEquals(CisTransStereoValue.CIS, r.get(0).getValue());
        // Moving the second methyl from y 1.1 to -1.1 puts it on the other side of the axis. The
        // records are recomputed from the same molecule object.
        me4.setY(-1.1);
        assertEquals(CisTransStereoValue.TRANS, all(m, options()).get(0).getValue());
    }

    @Test
    public void bicycloDescriptorsBecomeSynAntiRecords() {
        Molecule m = new Molecule();
        MolAtom bridge = atom(m, 6, 0, 0);
        MolAtom sub = atom(m, 8, 0, 1);
        bond(m, bridge, sub, 1);
        // With empty bridge atom arrays the single record still comes from the descriptor alone.
        sub.setBicycloStereo(new BicycloStereoDescriptor(bridge, BicycloStereoDescriptor.TOWARDS_LOWER_BRIDGE,
                new MolAtom[0], new MolAtom[0]));
        List<HigherOrderStereoRecord> r = all(m, options());
        assertEquals(1, r.size());
        assertEquals(BicycloStereoValue.TOWARDS_LOWER_BRIDGE, r.get(0).getValue());
        SearchOptions o = options();
        o.setIgnoreSynAntiStereo(true);
        assertEquals(0, all(m, o).size());
    }
}
