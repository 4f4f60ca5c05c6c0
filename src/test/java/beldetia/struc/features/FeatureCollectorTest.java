package beldetia.struc.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.Features;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;
import org.junit.Test;

import java.util.EnumSet;

/**
 * The features of structures and what the formats can express, through beldetia.formats.Features.
 */
public class FeatureCollectorTest {

    /**
     * Three atoms with 2D coordinates and two single bonds, so COORDINATES and SINGLE are among
     * the features of every copy.
     */
    private static Molecule ethanol() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.5, 0, 0);
        MolAtom o = new MolAtom(8, 2.25, 1.3, 0);
        m.add(c1);
        m.add(c2);
        m.add(o);
        m.add(new MolBond(c1, c2, 1));
        m.add(new MolBond(c2, o, 1));
        return m;
    }

    @Test
    public void formatsReportWhatTheyCannotExpress() {
        Molecule m = ethanol();
        m.getAtom(0).setMassno(13);
        m.getAtom(2).setCharge(-1);
        // SMILES keeps isotopes and charges but not the 2D coordinates
        FeatureCollection lost = Features.getNonSupportedFeatures(m, "smiles");
        // Size counts feature types, not features: only the ATOM type has a lost entry.
        assertEquals(1, lost.size());
        assertEquals(EnumSet.of(AtomFeature.COORDINATES), lost.getAtomFeatures());
        assertTrue(Features.getNonSupportedFeatures(m, "mrv").isEmpty());

        m.getAtom(1).setAliasstr("Et");
        // With the a option SMILES also loses the alias; both lost features are atom features, so
        // the size stays 1.
        lost = Features.getNonSupportedFeatures(m, "smiles:a");
        assertEquals(EnumSet.of(AtomFeature.ATOM_ALIAS, AtomFeature.COORDINATES), lost.getAtomFeatures());
        assertEquals(1, lost.size());
        assertTrue(Features.getNonSupportedFeatures(m, "cxsmiles").isEmpty());
        assertTrue(Features.getNonSupportedFeatures(m, "mol").isEmpty());

        // an unknown format supports nothing
        assertFalse(Features.getNonSupportedFeatures(m, "nosuchformat").isEmpty());
    }

    @Test
    public void formatTablesAreCopiesBuiltFromEachOther() {
        FeatureCollection smiles = Features.getFormatFeatures("smiles");
        // getFormatFeatures hands out a copy, so adding to it must not change the format's own
        // table.
        smiles.getAtomFeatures().add(AtomFeature.LIST_ATOM);
        assertFalse(Features.getFormatFeatures("smiles").getAtomFeatures().contains(AtomFeature.LIST_ATOM));

        FeatureCollection smarts = Features.getFormatFeatures("smarts");
        // SMARTS adds list atoms to what SMILES has but drops radicals; CXSMILES adds data groups
        // but not superatoms.
        assertTrue(smarts.getAtomFeatures().contains(AtomFeature.LIST_ATOM));
        assertFalse(smarts.getAtomFeatures().contains(AtomFeature.RADICAL));
        assertTrue(Features.getFormatFeatures("cxsmiles").getSgroupTypes().contains(SgroupType.DATA));
        assertFalse(Features.getFormatFeatures("cxsmiles").getSgroupTypes().contains(SgroupType.SUPERATOM));
    }

    @Test
    public void mergeAndRemoveWorkPerType() {
        FeatureCollection a = new FeatureCollection();
        a.put(FeatureType.ATOM, EnumSet.of(AtomFeature.CHARGE, AtomFeature.ISOTOPE));
        a.put(FeatureType.BOND, EnumSet.of(BondFeature.WEDGE));
        FeatureCollection b = new FeatureCollection();
        b.put(FeatureType.ATOM, EnumSet.of(AtomFeature.CHARGE));
        b.getMoleculeTypes().add(MoleculeType.REACTION);

        // Copied first, since merge changes the receiver and a is used again below.
        FeatureCollection union = new FeatureCollection(a);
        union.merge(b);
        assertEquals(EnumSet.of(AtomFeature.CHARGE, AtomFeature.ISOTOPE), union.getAtomFeatures());
        assertEquals(EnumSet.of(MoleculeType.REACTION), union.getMoleculeTypes());

        // removeAll works per type and changes only its first argument: CHARGE goes, ISOTOPE
        // stays, and the bond entry is untouched because b has none.
        FeatureCollector.removeAll(a, b);
        assertEquals(EnumSet.of(AtomFeature.ISOTOPE), a.getAtomFeatures());
        assertEquals(EnumSet.of(BondFeature.WEDGE), a.getBondFeatures());
        FeatureCollector.removeAll(a, union);
        assertTrue(a.isEmpty());
        assertFalse(union.isEmpty());
    }

    @Test
    public void collectsTypesSgroupsAndReactions() {
        Molecule m = ethanol();
        // UP together with the single-bond value 1, so both SINGLE and WEDGE are expected.
        m.getBond(0).setFlags(MolBond.UP | 1);
        DataSgroup d = new DataSgroup(m);
        d.add(m.getAtom(2));
        d.setFieldName("pKa");
        d.setData("15.9");
        m.addSgroup(d, true);
        m.setName("ethanol");
        FeatureCollection f = FeatureCollector.collectFeatures(m);
        assertEquals(EnumSet.of(MoleculeType.MOLECULE), f.getMoleculeTypes());
        assertEquals(EnumSet.of(MoleculeFeature.NAME), f.getMoleculeFeatures());
        assertTrue(f.getBondFeatures().containsAll(EnumSet.of(BondFeature.SINGLE, BondFeature.WEDGE)));
        assertTrue(f.getAtomFeatures().contains(AtomFeature.COORDINATES));
        assertEquals(EnumSet.of(SgroupType.DATA), f.getSgroupTypes());
        assertTrue(f.getDataSgroupFeatures().containsAll(
                EnumSet.of(DataSgroupFeature.FIELD_NAME, DataSgroupFeature.FIELD_DATA)));
        // A plain molecule gets no REACTION entry at all, not an empty one.
        assertFalse(f.containsKey(FeatureType.REACTION));

        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(ethanol(), RxnMolecule.REACTANTS);
        rxn.addComponent(ethanol(), RxnMolecule.PRODUCTS);
        // The agents component is what yields ReactionFeature.AGENTS.
        rxn.addComponent(ethanol(), RxnMolecule.AGENTS);
        FeatureCollection r = FeatureCollector.collectFeatures(rxn);
        assertEquals(EnumSet.of(MoleculeType.REACTION), r.getMoleculeTypes());
        assertTrue(r.getReactionFeatures().contains(ReactionFeature.AGENTS));
        assertTrue(Features.getNonSupportedFeatures(rxn, "rxn").isEmpty());
        // The mol format cannot hold a reaction, so the molecule type itself is reported as lost.
        assertEquals(EnumSet.of(MoleculeType.REACTION), Features.getNonSupportedFeatures(rxn, "mol").getMoleculeTypes());
    }
}
