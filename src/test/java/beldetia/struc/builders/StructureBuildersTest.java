package beldetia.struc.builders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.core.builders.AbbreviationAtomBuilder;
import beldetia.core.builders.AbbreviationBuilder;
import beldetia.core.builders.AminoAcidBuilder;
import beldetia.core.builders.AtomBuilder;
import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.ExpandedAbbreviationBuilder;
import beldetia.core.builders.ExpandedAminoAcidBuilder;
import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalAtomBuilder;
import beldetia.core.builders.graphical.GraphicalBondBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalReactionBuilder;
import beldetia.core.builders.graphical.GraphicalSgroupBuilder;
import beldetia.core.builders.graphical.TextBoxBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.StereoType;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.builders.graphical.DefaultGraphicalStructureBuilderFactory;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.util.EnumSet;

import org.junit.Test;

/**
 * The structure builders as the importers drive them: atoms, bonds, abbreviations, S-groups,
 * reactions, Markush structures and documents built into the beldetia.struc model.
 */
public class StructureBuildersTest {

    /**
     * Atoms and bonds are addressed by the Integer each add() returns; in these tests that number
     * is also the index in the constructed molecule.
     */
    private final StructureBuilderFactory<Integer, Integer> factory = new DefaultStructureBuilderFactory();

    /**
     * Returns the atom's id from add(), which later bonds and getAtom use.
     */
    private static int atom(MoleculeBuilder<Integer, Integer> mb, int atno, double x, double y) {
        AtomBuilder<Integer> ab = mb.createAtomBuilder();
        ab.setAtomicNumber(atno);
        ab.setCoordinates(x, y);
        return ab.add();
    }

    private static int bond(MoleculeBuilder<Integer, Integer> mb, int a1, int a2, BondType type) {
        BondBuilder<Integer> bb = mb.createBondBuilder(a1, a2);
        bb.setType(type);
        return bb.add();
    }

    /** Acetic acid built the way the Accord importer reads it: atoms, then bonds, then construct. */
    @Test
    public void importerBuildsMolecule() {
        MoleculeBuilder<Integer, Integer> mb = factory.createMoleculeBuilder();
        mb.setName("acetic acid");
        int c1 = atom(mb, 6, 0, 0);
        int c2 = atom(mb, 6, 1.54, 0);
        int o1 = atom(mb, 8, 2.3, 1.3);
        int o2 = atom(mb, 8, 2.3, -1.3);
        bond(mb, c1, c2, BondType.SINGLE);
        bond(mb, c2, o1, BondType.DOUBLE);
        bond(mb, c2, o2, BondType.SINGLE);
        // Construct only after all atoms and bonds have been added; this yields the finished
        // molecule.
        Molecule m = (Molecule) mb.construct();
        assertEquals("acetic acid", m.getName());
        assertEquals(4, m.getAtomCount());
        assertEquals(3, m.getBondCount());
        assertEquals(8, m.getAtom(o1).getAtno());
        // getBondTo finds the bond by its end atoms; DOUBLE reads back as type 2.
        assertEquals(2, m.getAtom(c2).getBondTo(m.getAtom(o1)).getType());
        assertEquals(1.54, m.getAtom(c2).getX(), 1e-9);
    }

    @Test
    public void atomPropertiesArriveInAnyOrderAndMakeQueryAtoms() {
        MoleculeBuilder<Integer, Integer> mb = factory.createMoleculeBuilder();
        // an R-atom: query kind and group number
        AtomBuilder<Integer> r = mb.createAtomBuilder();
        r.setRgroupId(3);
        r.setQueryAtom(AtomPropertyType.QueryAtom.R);
        // an atom list whose elements come before the list kind; a not-list
        AtomBuilder<Integer> list = mb.createAtomBuilder();
        // Elements before the list kind here and after it for the not-list: either order gives the
        // same atom.
        list.setList(new int[] {7, 8});
        list.setQueryAtom(AtomPropertyType.QueryAtom.LIST);
        AtomBuilder<Integer> notList = mb.createAtomBuilder();
        notList.setQueryAtom(AtomPropertyType.QueryAtom.NOTLIST);
        notList.setList(new int[] {6});
        // generic halogen without alias, and an amino acid pseudo atom
        AtomBuilder<Integer> x = mb.createAtomBuilder();
        // Without an alias a generic halogen becomes a pseudo atom shown as "X".
        x.setQueryAtom(AtomPropertyType.QueryAtom.X);
        AtomBuilder<Integer> ala = mb.createAtomBuilder();
        ala.setQueryAtom(AtomPropertyType.QueryAtom.PSEUDO);
        ala.setAlias("Ala");
        // deuterium shown as D, with the other atom properties
        AtomBuilder<Integer> d = mb.createAtomBuilder();
        d.setAtomicNumber(1);
        d.setIsotope(2);
        // The special-symbol flag with isotope 2 on hydrogen makes the symbol "D".
        d.setSpecialSymbol(true);
        d.setCharge(-1);
        d.setMap(5);
        d.setEnhancedStereo(AtomPropertyType.EnhancedStereo.OR, 2);
        // RETENTION reads back as 2 from getReactionStereo.
        d.setReactionStereo(AtomBuilder.ReactionStereo.RETENTION);
        d.setValenceProp(0);
        // The link node value 4 becomes the atom's maximum repetitions.
        d.setLinkNode(4);
        d.setQueryProperty("s", 2);
        r.add();
        list.add();
        notList.add();
        x.add();
        ala.add();
        d.add();
        Molecule m = (Molecule) mb.construct();
        assertEquals(6, m.getAtomCount());
        MolAtom ra = m.getAtom(0);
        assertEquals(MolAtom.RGROUP, ra.getAtno());
        assertEquals("R3", ra.getSymbol());
        assertEquals(MolAtom.LIST, m.getAtom(1).getAtno());
        assertArrayEquals(new int[] {7, 8}, m.getAtom(1).getList());
        assertEquals(MolAtom.NOTLIST, m.getAtom(2).getAtno());
        assertArrayEquals(new int[] {6}, m.getAtom(2).getList());
        assertEquals(MolAtom.PSEUDO, m.getAtom(3).getAtno());
        assertEquals("X", m.getAtom(3).getSymbol());
        assertEquals("Ala", m.getAtom(4).getSymbol());
        MolAtom da = m.getAtom(5);
        assertEquals("D", da.getSymbol());
        assertEquals(-1, da.getCharge());
        assertEquals(5, da.getAtomMap());
        assertEquals(AtomPropertyType.EnhancedStereo.OR, da.getStereoGroupType());
        assertEquals(2, da.getStereoGroupNumber());
        assertEquals(2, da.getReactionStereo());
        assertEquals(0, da.getValenceProp());
        assertEquals(4, da.getMaxRepetitions());
        assertTrue(da.isLinkNode());
        assertEquals(2, da.getQPropAsInt("s"));
    }

    @Test
    public void bondPropertiesBecomeBondFlags() {
        MoleculeBuilder<Integer, Integer> mb = factory.createMoleculeBuilder();
        int a = atom(mb, 6, 0, 0);
        int b = atom(mb, 6, 1.5, 0);
        int c = atom(mb, 8, 3, 0);
        BondBuilder<Integer> wedge = mb.createBondBuilder(a, b);
        wedge.setStereo(StereoType.UP);
        wedge.setReactingCenter(BondPropertyType.ReactingCenter.NOT_CENTER);
        wedge.setTopology(BondPropertyType.Topology.RING);
        int w = wedge.add();
        BondBuilder<Integer> dbl = mb.createBondBuilder(b, c);
        dbl.setType(BondType.DOUBLE);
        dbl.setDoubleBondStereo(BondPropertyType.DoubleBondStereo.CIS_OR_TRANS);
        dbl.setStereoSearch();
        int db = dbl.add();
        Molecule m = (Molecule) mb.construct();
        MolBond wb = m.getBond(w);
        assertEquals(1, wb.getType());
        // Masked with WAVY, the wedge bits must equal UP and nothing else.
        assertEquals(StereoConstants.UP, wb.getFlags() & StereoConstants.WAVY);
        // NOT_CENTER reads back as 15 in the reacting-centre field that starts at bit 12.
        assertEquals(15, (wb.getFlags() & MolBond.REACTING_CENTER_MASK) >>> 12);
        assertEquals(MolBond.TOPOLOGY_RING, wb.getFlags() & MolBond.TOPOLOGY_MASK);
        MolBond d = m.getBond(db);
        assertEquals(2, d.getType());
        int cisTrans = StereoConstants.CIS | StereoConstants.TRANS;
        // CIS_OR_TRANS sets both the CIS and the TRANS bits.
        assertEquals(cisTrans, d.getFlags() & cisTrans);
        // setStereoSearch shows up as STEREO_CARE.
        assertTrue((d.getFlags() & StereoConstants.STEREO_CARE) != 0);
    }

    /** COOH group as the SKC importer builds it: atoms, attachment with leaving group, construct. */
    private Molecule carboxyl(AbbreviationBuilder<Integer, Integer> ab) {
        ab.setLabel("COOH");
        int c = atom(ab, 6, 0, 0);
        int o1 = atom(ab, 8, 0.8, 1.2);
        int o2 = atom(ab, 8, 0.8, -1.2);
        bond(ab, c, o1, BondType.DOUBLE);
        bond(ab, c, o2, BondType.SINGLE);
        // The leaving hydrogen on the carbon is a fourth atom of the group until a bond takes its
        // place.
        LeavingGroupBuilder lg = ab.createAttachment(c, 1);
        lg.setAtomicNumber(1);
        lg.setAlternativeName("H");
        lg.setCrossingBondType(BondType.SINGLE);
        lg.add();
        return (Molecule) ab.construct();
    }

    @Test
    public void contractedAbbreviationTakesBondsAtItsAttachmentPoint() {
        AbbreviationBuilder<Integer, Integer> ab = factory.createAbbreviationBuilder();
        Molecule group = carboxyl(ab);
        SuperatomSgroup sg = (SuperatomSgroup) group.getSgroup(0);
        // The leaving-group hydrogen counts among the group's atoms until a bond replaces it.
        assertEquals(4, sg.getAtomCount());
        assertNotNull(sg.getAttachmentPoint(1).getLeavingGroupAtom());

        MoleculeBuilder<Integer, Integer> mb = factory.createMoleculeBuilder();
        int methyl = atom(mb, 6, -5, 0);
        // The group must come from an abbreviation builder's construct; a plain Molecule is
        // refused.
        AbbreviationAtomBuilder<Integer> aab = mb.createAbbrevAtomBuilder(group);
        aab.setCoordinates(-3.5, 0);
        int sa = aab.add();
        // Bonding to the superatom uses its free attachment point 1.
        mb.createBondBuilder(methyl, sa, 1).add();
        Molecule m = (Molecule) mb.construct();

        // the molecule shows CH3-[COOH]: the methyl and the superatom
        assertEquals(2, m.getAtomCount());
        MolAtom superAtom = m.getAtom(1);
        assertTrue(superAtom instanceof SgroupAtom);
        assertEquals("COOH", superAtom.getSymbol());
        assertEquals(-3.5, superAtom.getX(), 1e-9);
        // The molecule holds the same S-group object the abbreviation builder made.
        assertSame(sg, m.getSgroup(0));
        // the bond replaced the leaving hydrogen
        assertEquals(3, sg.getAtomCount());
        assertFalse(sg.getAttachmentPoint(1).isFree());

        assertTrue(sg.expand(0));
        // The methyl plus the three group atoms.
        assertEquals(4, m.getAtomCount());
        MolAtom c = sg.getAttachmentPoint(1).getAtom();
        assertTrue(c.isBoundTo(m.getAtom(0)));
        // The carbon now holds the methyl, the =O and the -O.
        assertEquals(3, c.getBondCount());
    }

    @Test
    public void aminoAcidsKeepTheirNamesAndAreLabelledWithThem() {
        AminoAcidBuilder<Integer, Integer> ab = factory.createAminoAcidBuilder();
        ab.setOneLetterName("G");
        ab.setThreeLetterName("Gly");
        int n = atom(ab, 7, 0, 0);
        int ca = atom(ab, 6, 1.5, 0);
        bond(ab, n, ca, BondType.SINGLE);
        ab.createAttachment(n, 1);
        Molecule group = (Molecule) ab.construct();
        AminoAcidSgroup sg = (AminoAcidSgroup) group.getSgroup(0);
        assertEquals("G", sg.getOneLetterName());
        assertEquals("Gly", sg.getThreeLetterName());
        // With no subscript set, the label is the three-letter name.
        assertEquals("Gly", sg.getSubscript());
        assertEquals(1, sg.getAttachmentPointCount());

        MoleculeBuilder<Integer, Integer> mb = factory.createMoleculeBuilder();
        ExpandedAminoAcidBuilder<Integer, Integer> eb = mb.createExpandedAminoAcidBuilder();
        assertTrue(eb instanceof DefaultExpandedAminoAcidBuilder);
        eb.addAtom(atom(mb, 6, 0, 0));
        eb.setOneLetterName("A");
        eb.add();
        AminoAcidSgroup expanded = (AminoAcidSgroup) ((Molecule) mb.construct()).getSgroup(0);
        // With only a one-letter name given, that name becomes the label.
        assertEquals("A", expanded.getSubscript());
        assertEquals("A", expanded.getOneLetterName());
    }

    @Test
    public void expandedAbbreviationBindsItsCrossingBonds() {
        MoleculeBuilder<Integer, Integer> mb = factory.createMoleculeBuilder();
        int ch3 = atom(mb, 6, 0, 0);
        int c = atom(mb, 6, 1.5, 0);
        int o1 = atom(mb, 8, 2.3, 1.3);
        int o2 = atom(mb, 8, 2.3, -1.3);
        bond(mb, ch3, c, BondType.SINGLE);
        bond(mb, c, o1, BondType.DOUBLE);
        bond(mb, c, o2, BondType.SINGLE);
        ExpandedAbbreviationBuilder<Integer, Integer> eb = mb.createExpandedAbbreviationBuilder();
        eb.setLabel("COOH");
        int ic = eb.addAtom(c);
        eb.addAtom(o1);
        int io2 = eb.addAtom(o2);
        // bonded outside: its leaving group goes; the hydroxyl keeps its hydrogen
        LeavingGroupBuilder lg1 = eb.createAttachment(ic, 1);
        lg1.setAtomicNumber(1);
        lg1.add();
        LeavingGroupBuilder lg2 = eb.createAttachment(io2, 2);
        lg2.setAtomicNumber(1);
        lg2.add();
        eb.add();
        Molecule m = (Molecule) mb.construct();
        SuperatomSgroup sg = (SuperatomSgroup) m.getSgroup(0);
        assertEquals("COOH", sg.getSubscript());
        // The 4 drawn atoms plus the hydrogen left on free attachment 2; the leaving group on
        // attachment 1 was dropped because the methyl bond crosses there.
        assertEquals(5, m.getAtomCount());
        assertFalse(sg.getAttachmentPoint(1).isFree());
        // The crossing bond at attachment 1 is the methyl-carbon bond already in the molecule, not
        // a new one.
        assertSame(m.getAtom(ch3).getBondTo(m.getAtom(c)), sg.getAttachmentPoint(1).getBond());
        assertTrue(sg.getAttachmentPoint(2).isFree());
        assertNotNull(sg.getAttachmentPoint(2).getLeavingGroupAtom());
        assertTrue(sg.contract(0));
        // Contracting leaves the methyl and the superatom.
        assertEquals(2, m.getAtomCount());
    }

    @Test
    public void sgroupBuildersMakeTheGroupOfTheirType() {
        MoleculeBuilder<Integer, Integer> mb = factory.createMoleculeBuilder();
        // Atoms with atomic number 0 cap the two ends of the repeating unit.
        int s1 = atom(mb, 0, -1.5, 0);
        int c1 = atom(mb, 6, 0, 0);
        int c2 = atom(mb, 6, 1.5, 0);
        int s2 = atom(mb, 0, 3, 0);
        int head = bond(mb, s1, c1, BondType.SINGLE);
        bond(mb, c1, c2, BondType.SINGLE);
        int tail = bond(mb, c2, s2, BondType.SINGLE);
        SgroupBuilder<Integer, Integer> sru = mb.createSgroupBuilder(SgroupType.SRU);
        sru.addAtom(c1);
        sru.addAtom(c2);
        sru.setLabel("n");
        sru.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_HEAD);
        // Each crossing bond is passed twice, so both the head and tail arrays have two entries.
        sru.setHeadCrossingBonds(head, head);
        sru.setTailCrossingBonds(tail, tail);
        sru.setFlipped(true);
        sru.add();

        // a multicenter: central atom in the middle of the ring atoms, bonded to a metal
        int r1 = atom(mb, 6, 10, 0);
        int r2 = atom(mb, 6, 12, 0);
        int fe = atom(mb, 26, 11, 3);
        SgroupBuilder<Integer, Integer> mc = mb.createSgroupBuilder(SgroupType.MULTICENTER);
        mc.addAtom(r1);
        mc.addAtom(r2);
        // With null the builder creates the central atom and returns its id; it is placed midway
        // between the ring atoms, x = (10 + 12) / 2 = 11.
        int center = mc.setCentralAtom(null);
        BondBuilder<Integer> coord = mb.createBondBuilder(center, fe);
        coord.setType(BondType.COORDINATE);
        coord.add();
        mc.add();

        SgroupBuilder<Integer, Integer> mul = mb.createSgroupBuilder(SgroupType.MULTIPLE);
        mul.addAtom(fe);
        mul.setRepeatCount(3);
        mul.add();

        Molecule m = (Molecule) mb.construct();
        // S-groups keep the order of their add() calls.
        assertEquals(3, m.getSgroupCount());
        RepeatingUnitSgroup ru = (RepeatingUnitSgroup) m.getSgroup(0);
        assertEquals(2, ru.getAtomCount());
        assertEquals("n", ru.getSubscript());
        assertEquals(Sgroup.SCN_HEAD_TO_HEAD, ru.getConnectivity());
        assertSame(m.getBond(head), ru.getHeadCrossingBonds()[0]);
        assertSame(m.getBond(tail), ru.getTailCrossingBonds()[1]);
        assertTrue(ru.isFlipped());
        MulticenterSgroup mcs = (MulticenterSgroup) m.getSgroup(1);
        MolAtom central = mcs.getCentralAtom();
        assertTrue(m.contains(central));
        assertEquals(11, central.getX(), 1e-9);
        assertEquals(MolBond.COORDINATE, central.getBondTo(m.getAtom(fe)).getType());
        assertEquals(3, ((MultipleSgroup) m.getSgroup(2)).getMultiplier());
    }

    @Test
    public void wrongIdentifiersAndMisplacedPropertiesAreRefused() {
        MoleculeBuilder<Integer, Integer> mb = factory.createMoleculeBuilder();
        int a = atom(mb, 6, 0, 0);
        try {
            // Id 7 was never returned by add(), so the builder is refused at creation, not at
            // add().
            mb.createBondBuilder(a, 7);
            fail("a bond to an atom never added");
        } catch (IllegalArgumentException expected) {
            // the importer's atom map was wrong
        }
        SgroupBuilder<Integer, Integer> sru = mb.createSgroupBuilder(SgroupType.SRU);
        try {
            // Only a multicenter group may have a central atom; other types throw
            // IllegalStateException.
            sru.setCentralAtom(null);
            fail("a central atom for a polymer group");
        } catch (IllegalStateException expected) {
            // only multicenter groups have one
        }
        try {
            // A root that is neither a molecule nor a reaction is refused when the builder is
            // created.
            factory.createMarkushStructureBuilder(new StructureForBuilder() {
                @Override
                public String getName() {
                    return null;
                }

                @Override
                public void setName(String name) {
                }
            });
            fail("a Markush root that is no molecule");
        } catch (IllegalArgumentException expected) {
            // roots are molecules or reactions
        }
        try {
            // Refused at add(), when the group is checked.
            mb.createAbbrevAtomBuilder(new Molecule()).add();
            fail("an abbreviated-group atom without a group");
        } catch (IllegalArgumentException expected) {
            // the structure must come from an abbreviation builder
        }
    }

    @Test
    public void reactionGetsItsComponentsByRoleAndItsArrowType() {
        ReactionBuilder<Integer, Integer> rb = factory.createReactionBuilder();
        for (ReactionBuilder.ComponentType role : new ReactionBuilder.ComponentType[] {
            ReactionBuilder.ComponentType.REACTANT, ReactionBuilder.ComponentType.REACTANT,
            ReactionBuilder.ComponentType.PRODUCT, ReactionBuilder.ComponentType.AGENT}) {
            MoleculeBuilder<Integer, Integer> cb = rb.createComponentBuilder(role);
            atom(cb, 6, 0, 0);
            cb.construct();
        }
        // a component builder never constructed adds nothing
        atom(rb.createComponentBuilder(ReactionBuilder.ComponentType.PRODUCT), 8, 0, 0);
        rb.setReactionType(ReactionBuilder.ReactionType.EQUILIBRIUM);
        RxnMolecule rxn = (RxnMolecule) rb.construct();
        assertEquals(2, rxn.getComponentCount(RxnMolecule.REACTANTS));
        assertEquals(1, rxn.getComponentCount(RxnMolecule.PRODUCTS));
        assertEquals(1, rxn.getComponentCount(RxnMolecule.AGENTS));
        assertEquals("EQUILIBRIUM", rxn.getReactionArrowTypeName());
    }

    @Test
    public void markushStructureHasItsRootAndMembers() {
        MoleculeBuilder<Integer, Integer> root = factory.createMoleculeBuilder();
        int c = atom(root, 6, 0, 0);
        AtomBuilder<Integer> r = root.createAtomBuilder();
        r.setQueryAtom(AtomPropertyType.QueryAtom.R);
        r.setRgroupId(1);
        // r.add() returns the R-atom's id directly as the bond end.
        bond(root, c, r.add(), BondType.SINGLE);
        MarkushStructureBuilder<Integer, Integer> mkb = factory.createMarkushStructureBuilder(root.construct());
        mkb.setName("R-methanes");
        for (int atno : new int[] {9, 17}) {
            MoleculeBuilder<Integer, Integer> member = mkb.createRgroupMemberBuilder(1);
            atom(member, atno, 0, 0);
            // Members take the order they are constructed in, so member 1 is the chlorine.
            member.construct();
        }
        RgMolecule rg = (RgMolecule) mkb.construct();
        assertEquals("R-methanes", rg.getName());
        assertEquals(2, rg.getRoot().getAtomCount());
        assertEquals(1, rg.getRgroupCount());
        assertEquals(1, rg.getRgroupId(0));
        assertEquals(2, rg.getRgroupMemberCount(0));
        assertEquals(17, rg.getRgroupMember(0, 1).getAtom(0).getAtno());
    }

    @Test
    public void documentBuilderFillsTheDocumentWithStructureStylesAndObjects() {
        MDocument doc = new MDocument(new Molecule());
        // The document builder builds into this document, whose main molecule graph becomes the
        // built structure.
        DocumentBuilder<Integer, Integer> db = new DefaultGraphicalStructureBuilderFactory(doc).createDocumentBuilder();
        MoleculeBuilder<Integer, Integer> mb = db.createMoleculeBuilder();
        AtomBuilder<Integer> red = mb.createAtomBuilder();
        red.setAtomicNumber(8);
        ((GraphicalAtomBuilder<Integer>) red).setColor(Color.RED);
        int o = red.add();
        AtomBuilder<Integer> red2 = mb.createAtomBuilder();
        red2.setAtomicNumber(7);
        ((GraphicalAtomBuilder<Integer>) red2).setColor(Color.RED);
        int n = red2.add();
        int plain = atom(mb, 6, 0, 0);
        BondBuilder<Integer> bold = mb.createBondBuilder(o, plain);
        ((GraphicalBondBuilder<Integer>) bold).setDisplayMode(GraphicalBondBuilder.DisplayMode.BOLD);
        ((GraphicalBondBuilder<Integer>) bold).setThickness(0.2);
        bold.add();
        SgroupBuilder<Integer, Integer> sru = mb.createSgroupBuilder(SgroupType.SRU);
        sru.addAtom(plain);
        GraphicalObjectBuilder brackets = ((GraphicalSgroupBuilder<Integer, Integer>) sru).createSgroupBracketBuilder();
        brackets.setBracketType(GraphicalObjectBuilder.BracketType.SQUARE);
        brackets.setBracketCorners(new DPoint3[] {new DPoint3(-1, 1, 0), new DPoint3(-1, -1, 0),
            new DPoint3(1, 1, 0), new DPoint3(1, -1, 0)});
        brackets.add();
        sru.add();
        StructureForBuilder built = mb.construct();

        Molecule m = (Molecule) doc.getMainMoleculeGraph();
        assertSame(built, m);
        MolAtom oa = m.getAtom(o);
        assertTrue(oa.getSetSeq() > 0);
        assertEquals(oa.getSetSeq(), m.getAtom(n).getSetSeq());
        assertEquals(Color.RED.getRGB(), doc.getAtomSetRGB(oa.getSetSeq()));
        assertEquals(0, m.getAtom(plain).getSetSeq());
        MolBond b = m.getBond(0);
        assertTrue((b.getFlags() & MolBond.BOLD) != 0);
        assertEquals(0.2, doc.getBondSetThickness(b.getSetSeq()), 1e-9);
        assertEquals(1, m.getSgroup(0).getBracketCount());

        GraphicalObjectBuilder line = db.createGraphicalObjectBuilder();
        line.setPolylinePoints(new DPoint3[] {new DPoint3(0, 0, 0), new DPoint3(2, 0, 0)});
        line.setHeadArrowType(GraphicalObjectBuilder.ArrowType.FULL);
        line.setHeadArrowLength(0.4);
        line.add();
        TextBoxBuilder tb = db.createTextBoxBuilder();
        // The selection is made before any text exists; the colour applies to the text added
        // afterwards, so the final "O" is blue.
        tb.selectText(0, -1);
        tb.setSelectedFontColor(Color.BLUE);
        tb.addText("H2O");
        // Selecting the "2" splits "H2O" into three sections: H, 2 and O.
        tb.selectText(1, 2);
        tb.setSelectedFont("Arial", EnumSet.of(TextBoxBuilder.FontStyle.SUBSCRIPT), 10);
        // RIGHT reads back as ALIGN_END.
        tb.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER, TextBoxBuilder.HorizontalAlignment.RIGHT);
        tb.setTopLeftCoordinate(new DPoint3(0, 2, 0));
        tb.setBottomRightCoordinate(new DPoint3(3, 1, 0));
        tb.add();
        // the structure, the S-group's bracket, the line and the text box
        assertEquals(4, db.construct().getObjectCount());
        assertSame(m.getSgroup(0).getBrackets().get(0), doc.getObject(1));
        MPolyline arrow = (MPolyline) doc.getObject(2);
        // The head arrow is at the end point, index 1; the start has none.
        assertEquals(0.4, arrow.getArrowLength(1), 1e-9);
        assertEquals(0, arrow.getArrowLength(0), 1e-9);
        MTextBox box = (MTextBox) doc.getObject(3);
        assertEquals("H2O", box.getText());
        assertEquals(MTextBox.ALIGN_END, box.getHorizontalAlignment());
        MTextDocument text = box.getTextDocument();
        assertEquals(3, text.getSectionCount());
        assertEquals(-1, text.getSection(1).getAttributes().getSubLevel());
        assertEquals(Color.BLUE, text.getSection(2).getAttributes().getForeground());
    }

    @Test
    public void graphicalReactionArrowBecomesTheReactionArrow() {
        MDocument doc = new MDocument(new Molecule());
        DocumentBuilder<Integer, Integer> db = new DefaultGraphicalStructureBuilderFactory(doc).createDocumentBuilder();
        ReactionBuilder<Integer, Integer> rb = db.createReactionBuilder();
        // The arrow is built through the reaction builder, so it becomes the reaction arrow rather
        // than a document object.
        GraphicalObjectBuilder ab = ((GraphicalReactionBuilder<Integer, Integer>) rb).createGraphicalBuilder();
        ab.setPolylinePoints(new DPoint3[] {new DPoint3(0, 0, 0), new DPoint3(3, 0, 0)});
        ab.setReactionArrowType(GraphicalObjectBuilder.ReactionArrowType.RETROSYNTHETIC);
        ab.add();
        MoleculeBuilder<Integer, Integer> cb = rb.createComponentBuilder(ReactionBuilder.ComponentType.REACTANT);
        atom(cb, 6, -2, 0);
        cb.construct();
        rb.construct();
        RxnMolecule rxn = (RxnMolecule) doc.getMainMoleculeGraph();
        MRArrow arrow = rxn.getReactionArrow(false);
        assertNotNull(arrow);
        assertEquals(MRArrow.RETROSYNTHETIC, arrow.getType());
        // The arrow's end point keeps the polyline's x = 3.
        assertEquals(3, arrow.getPoint(1).getLocation().x, 1e-9);
        assertEquals(1, rxn.getComponentCount(RxnMolecule.REACTANTS));
    }
}
