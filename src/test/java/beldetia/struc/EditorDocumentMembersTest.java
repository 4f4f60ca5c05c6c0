package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.iterator.IteratorFactory;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The document and structure members the editor and the image export rest on: drawing order,
 * transforms given with a view, copies, S-group look-ups and brackets, and the clean of reactions.
 */
public class EditorDocumentMembersTest {

    /** Toluene-like ring with a CF3 superatom S-group (expanded), as an MDL molfile. */
    private static final String CF3_BENZENE = "\n  test\n\n"
            + " 10 10  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0005   -0.4423    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.3332   -1.2123    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -2.6674   -0.4415    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -2.6679    1.0994    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.3342    1.8694    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    1.0985    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.3337    1.8685    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.1037    0.5349    0.0000 F   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.6674    2.6385    0.0000 F   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.5637    3.2022    0.0000 F   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  2  0  0  0  0\n"
            + "  2  3  1  0  0  0  0\n"
            + "  3  4  2  0  0  0  0\n"
            + "  4  5  1  0  0  0  0\n"
            + "  5  6  2  0  0  0  0\n"
            + "  6  1  1  0  0  0  0\n"
            + "  6  7  1  0  0  0  0\n"
            + "  7  8  1  0  0  0  0\n"
            + "  7  9  1  0  0  0  0\n"
            + "  7 10  1  0  0  0  0\n"
            + "M  STY  1   1 SUP\n"
            + "M  SAL   1  4   7   8   9  10\n"
            + "M  SMT   1 CF3\n"
            + "M  SBL   1  1   7\n"
            + "M  END\n";

    /** Polymer *-C-C-* with an SRU S-group and SDI brackets across the bonds to the stars. */
    private static final String POLYMER = "\n  test\n\n"
            + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
            + "   -2.6674    2.3100    0.0000 *   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.3337    1.5400    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    2.3100    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.3337    1.5400    0.0000 *   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "  2  3  1  0  0  0  0\n"
            + "  3  4  1  0  0  0  0\n"
            + "M  STY  1   1 SRU\n"
            + "M  SAL   1  2   2   3\n"
            + "M  SMT   1 n\n"
            + "M  SBL   1  2   1   3\n"
            + "M  SDI   1  4   -2.3755    1.2755   -1.6255    2.5745\n"
            + "M  SDI   1  4    1.0418    2.5745    0.2918    1.2755\n"
            + "M  END\n";

    /**
     * Two carbons 1.54 apart in a 2D molecule.
     */
    private static Molecule ethane() {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6, 0, 0, 0);
        MolAtom b = new MolAtom(6, 1.54, 0, 0);
        m.add(a);
        m.add(b);
        m.add(new MolBond(a, b, 1));
        m.setDim(2);
        return m;
    }

    private static MTextBox textBox(String text, double x, double y) {
        MTextBox box = new MTextBox();
        // The box is 2 wide and 1 high, with its first corner at (x, y).
        box.setCorners(new MPoint(x, y, 0), new MPoint(x + 2, y - 1, 0));
        box.setText(text);
        return box;
    }

    @Test
    public void objectsAreReorderedInTheDrawingOrder() {
        MDocument doc = new MDocument(ethane());
        // Index 0 holds the main molecule graph.
        MObject main = doc.getObject(0);
        MTextBox first = textBox("first", 0, 0);
        MTextBox second = textBox("second", 0, 0);
        doc.addObject(first);
        doc.addObject(second);
        assertFalse(doc.isSimpleMolecule());
        assertEquals(-1, doc.indexOf(textBox("absent", 0, 0)));

        // the arrange menu's "to back" and "to front": index 0 and the last index
        doc.moveObject(second, 0);
        assertSame(second, doc.getObject(0));
        // The order is now main, first, second.
        doc.moveObject(second, doc.getObjectCount() - 1);
        assertSame(second, doc.getObject(2));
        // An index past the end puts the object last: main, second, first.
        doc.moveObject(first, 99);
        assertSame(first, doc.getObject(2));

        // The main graph goes last and the others keep their order: second, first, main.
        doc.moveMainMoleculeGraphToFront();
        assertSame(main, doc.getObject(doc.getObjectCount() - 1));
        assertEquals(1, doc.indexOf(first));
    }

    @Test
    public void onlyTheStructureMakesASimpleMolecule() {
        MDocument doc = new MDocument(ethane());
        assertTrue(doc.isSimpleMolecule());
        MTextBox box = textBox("note", 0, 0);
        doc.addObject(box);
        assertFalse(doc.isSimpleMolecule());
        doc.removeObject(box);
        assertTrue(doc.isSimpleMolecule());
    }

    @Test
    public void aTransformWithAViewMovesObjectsLikeAtoms() {
        Molecule m = ethane();
        MDocument doc = new MDocument(m);
        MTextBox box = textBox("label", 3, 3);
        doc.addObject(box);
        CTransform3D move = new CTransform3D();
        // The move is in model units; the view scale 30 and offset (100, 50) must not leak into
        // the result.
        move.setTranslation(1, 2, 0);
        CTransform3D view = new CTransform3D();
        view.setScale(30);
        view.setTranslation(100, 50, 0);

        doc.transform(move, 0, view);

        // The atom at (0, 0) moves to (1, 2).
        assertEquals(1, m.getAtom(0).getX(), 1e-9);
        assertEquals(2, m.getAtom(0).getY(), 1e-9);
        DPoint3 corner = box.getPoint(0).getLocation();
        // The box corner at (3, 3) moves by the same (1, 2) to (4, 5), not by view units.
        assertEquals(4, corner.x, 1e-9);
        assertEquals(5, corner.y, 1e-9);
    }

    @Test
    public void aSelectionLosesAnAtomWithItsBonds() {
        Molecule m = ethane();
        MDocument doc = new MDocument(m);
        SelectionMolecule sel = new SelectionMolecule();
        sel.add(m.getAtom(0));
        sel.add(m.getAtom(1));
        sel.add(m.getBond(0));
        MSelectionDocument seldoc = new MSelectionDocument(sel);

        // The atom leaves the selection together with its bond.
        seldoc.removeAtomFromGraphs(m.getAtom(0));

        assertEquals(1, sel.getAtomCount());
        assertEquals(0, sel.getBondCount());
        // the edited molecule keeps the atom and the bond
        assertEquals(2, m.getAtomCount());
        assertEquals(1, m.getBondCount());
        assertSame(doc, m.getDocument());
    }

    @Test
    public void aCloneCarriesObjectsAndMarkersOnItsOwn() {
        MDocument doc = new MDocument(ethane());
        doc.addObject(textBox("text", 0, 0));
        // Two markers: the selected one at x = 1 and an unselected one at x = 5.
        NoStructure kept = NoStructure.createInDocumentAt(new DPoint3(1, 1, 0), doc);
        kept.setSelected(true);
        NoStructure.createInDocumentAt(new DPoint3(5, 1, 0), doc);

        MDocument copy = doc.clone();
        // The molecule and the text box; the two markers do not add to this count.
        assertEquals(2, copy.getObjectCount());
        assertTrue(copy.getMainMoleculeGraph() != doc.getMainMoleculeGraph());
        assertEquals(2, NoStructure.getAllFromDocument(copy).size());

        // Only the selected marker at x = 1 is left in the copy.
        NoStructure.removeUnSelectedFrom(copy);
        List<NoStructure> left = NoStructure.getAllFromDocument(copy);
        assertEquals(1, left.size());
        assertEquals(1, left.get(0).getLocation().x, 1e-9);
        NoStructure.unSelectInDocument(copy);
        assertFalse(left.get(0).isSelected());
        // the original document keeps its markers and their selection
        assertEquals(2, NoStructure.getAllFromDocument(doc).size());
        assertTrue(kept.isSelected());
    }

    @Test
    public void textBoxesChangeTextAndBaseFont() {
        MTextBox box = textBox("", 0, 0);
        assertTrue(box.isEmpty());
        box.setBaseFontFamily("Serif");
        // Style flags combine bitwise and come back unchanged.
        box.setBaseFontStyle(Font.BOLD | Font.ITALIC);
        // A tab in the text is kept as is.
        box.setText("Name\tline");
        assertFalse(box.isEmpty());
        assertEquals("Name\tline", box.getText());
        assertEquals("Serif", box.getBaseFont().getFamily());
        assertEquals(Font.BOLD | Font.ITALIC, box.getBaseFont().getStyle());
    }

    @Test
    public void aFlatRectangleKeepsItsTransformationCenterUnderAView() {
        // Corners (0, 2) and (4, 0), so the middle is (2, 1).
        MRectangle r = new MRectangle(new MPoint(0, 2, 0), new MPoint(4, 0, 0));
        r.setTOption(MRectangle.TOPT_2D);
        CTransform3D view = new CTransform3D();
        // Rotation about the y axis plus a shift, so the view moves points out of the plane.
        view.setRotation(0, 1, 0, 0.5);
        view.setTranslation(10, 0, 0);

        r.setTCenter(MRectangle.TCENTER_MIDDLE);
        DPoint3 middle = new DPoint3(2, 1, 0);
        DPoint3 expected = new DPoint3(middle);
        view.transform(expected);
        DPoint3 got = new DPoint3(middle);
        // The converted transform must put the transformation centre where the view itself puts
        // it.
        r.convertTransform(view, true).transform(got);
        assertEquals(expected.x, got.x, 1e-9);
        assertEquals(expected.y, got.y, 1e-9);

        // With centre 2, corner point 2 must map to where the view puts it.
        r.setTCenter(2);
        DPoint3 corner = r.getPoint(2).getLocation();
        expected = r.getPoint(2).getLocation(view);
        r.convertTransform(view, true).transform(corner);
        assertEquals(expected.x, corner.x, 1e-9);
        assertEquals(expected.y, corner.y, 1e-9);
    }

    @Test
    public void expandableAndContractableGroupsAreFound() throws Exception {
        // CF3 is read expanded, so it can be contracted but not expanded.
        Molecule m = MolImporter.importMol(CF3_BENZENE);
        assertNotNull(m.findContractableSgroup());
        assertNull(m.findExpandableSgroup());
        // With no ligands the result is null, not an empty array.
        assertNull(m.getSgroupLigands());

        m.contractSgroups();
        assertNotNull(m.findExpandableSgroup());
        assertNull(m.findContractableSgroup());
    }

    @Test
    public void onlyFreeAttachmentPointsOfTheAtomAreRemoved() {
        Molecule m = new Molecule();
        MolAtom ring = new MolAtom(6, 0, 0, 0);
        MolAtom c = new MolAtom(6, 1.5, 0, 0);
        MolAtom o = new MolAtom(8, 3, 0, 0);
        m.add(ring);
        m.add(c);
        m.add(o);
        MolBond crossing = new MolBond(ring, c, 1);
        m.add(crossing);
        m.add(new MolBond(c, o, 2));
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.add(c);
        sg.add(o);
        m.addSgroup(sg, true);
        // Order 1 on c runs along the crossing bond; orders 2 and 3 have no bond.
        sg.addAttachmentPoint(c, 1, crossing);
        sg.addAttachmentPoint(c, 2);
        sg.addAttachmentPoint(o, 3);

        // Only the free order 2 on c goes; order 1 stays, and c remains attached to the group.
        sg.removeAttachmentPoints(c);
        assertEquals(List.of(1, 3), sg.getAttachmentPointOrders());
        assertSame(sg, c.getAttachParentSgroup());

        // o loses its only attachment point, and its parent group link is cleared.
        sg.removeAttachmentPoints(o);
        assertEquals(List.of(1), sg.getAttachmentPointOrders());
        assertNull(o.getAttachParentSgroup());
    }

    @Test
    public void theComponentIteratorWalksTheRgroupMembers() {
        // The root plus two members of R1.
        RgMolecule rg = new RgMolecule();
        Molecule root = ethane();
        rg.setRoot(root);
        Molecule m1 = ethane();
        Molecule m2 = ethane();
        rg.addRgroup(1, m1);
        rg.addRgroup(1, m2);

        List<Molecule> seen = new ArrayList<Molecule>();
        IteratorFactory.RgComponentIterator it = new IteratorFactory(rg).createRgComponentIterator();
        while (it.hasNext()) {
            seen.add(it.next());
        }
        // Only the two members are visited, not the root.
        assertEquals(2, seen.size());
        assertFalse(seen.contains(root));
        // A plain molecule has no R-group members to visit.
        assertFalse(new IteratorFactory(ethane()).createRgComponentIterator().hasNext());
    }

    @Test
    public void aReactionIsCleanedWithItsArrowBetweenTheSides() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC");
        assertTrue(m instanceof RxnMolecule);
        RxnMolecule rxn = (RxnMolecule) m;

        // clean reports true for this reaction.
        assertTrue(m.clean(2, null));

        DPoint3[] arrow = rxn.getReactionArrow();
        assertFalse(Double.isNaN(arrow[0].x) || Double.isNaN(arrow[1].x));
        // Reactant 1 is the second reactant, ethanol, which must end left of the arrow, while the
        // product ends right of it.
        double[] reactants = xRange(rxn.getReactant(1));
        double[] products = xRange(rxn.getProduct(0));
        assertTrue(reactants[1] <= Math.min(arrow[0].x, arrow[1].x));
        assertTrue(products[0] >= Math.max(arrow[0].x, arrow[1].x));
        assertEquals(2, m.getDim());
    }

    private static double[] xRange(Molecule m) {
        double lo = Double.MAX_VALUE;
        // -MAX_VALUE is the lowest double; Double.MIN_VALUE is the smallest positive one.
        double hi = -Double.MAX_VALUE;
        for (int i = 0; i < m.getAtomCount(); i++) {
            lo = Math.min(lo, m.getAtom(i).getX());
            hi = Math.max(hi, m.getAtom(i).getX());
        }
        return new double[] {lo, hi};
    }

    @Test
    public void sgroupBracketsAreObjectsOfTheDocumentOfTheirMolecule() throws Exception {
        // The SRU group carries two brackets from its two SDI lines.
        Molecule m = MolImporter.importMol(POLYMER);
        MDocument doc = new MDocument(m);
        Sgroup sg = m.getSgroup(0);
        assertEquals(2, sg.getBracketCount());
        // The brackets follow the molecule at index 0 as document objects 1 and 2.
        assertEquals(1, doc.indexOf(sg.getBrackets().get(0)));
        assertEquals(2, doc.indexOf(sg.getBrackets().get(1)));
        // a copy holds the brackets of the copied group, once
        MDocument copy = doc.cloneDocument();
        // A copy holds one molecule plus two brackets, 3 objects, and the brackets are not
        // duplicated.
        assertEquals(3, copy.getObjectCount());
        assertSame(copy.getObject(1), copy.getPrimaryMolecule().getSgroup(0).getBrackets().get(0));
        // Ungrouping removes both brackets, leaving only the molecule.
        m.ungroupSgroup(sg);
        assertEquals(1, doc.getObjectCount());
    }

    @Test
    public void documentCentreCoversTheMoleculesAndTheReactionArrowIsExtra() throws Exception {
        RxnMolecule rxn = (RxnMolecule) MolImporter.importMol("CC(=O)O>>CC(=O)OC");
        rxn.clean(2, null);
        MDocument doc = new MDocument(rxn);
        // Bounds as {minX, minY, maxX, maxY}, started inverted so the first update sets them.
        double[] r = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MObject o : doc.getAllObjects()) {
            o.updateBoundingRect(r, null);
        }
        DPoint3 c = doc.calcCenter();
        assertEquals((r[0] + r[2]) / 2, c.x, 1e-9);
        assertEquals((r[1] + r[3]) / 2, c.y, 1e-9);
        // The arrow counts as an extra object, while the main molecule at index 0 does not.
        assertTrue(doc.isExtraObject(rxn.getReactionArrow(true)));
        assertFalse(doc.isExtraObject(doc.getObject(0)));
    }
}
