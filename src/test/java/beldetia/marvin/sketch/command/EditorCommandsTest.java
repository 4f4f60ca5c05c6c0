package beldetia.marvin.sketch.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.LinkNodeHelper;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.LinkNodeMinMaxStrategy;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.LinkNodeRepetitionStrategy;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.MapStrategy;
import beldetia.marvin.sketch.command.bondchanges.BondChangeFlagsCommand;
import beldetia.marvin.sketch.modules.BondUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import org.junit.Test;

/**
 * The editor commands the sketcher runs on a structure: atom changes with their undo step, bond
 * removal and bond type changes, and the rules of the atom change strategies.
 */
public class EditorCommandsTest {

    /** Propane C1-C2-C3 at 1.54 spacing, loaded in an editor with history. */
    private static MolEditor editorWithPropane() {
        // Three carbons on the x axis at x = 0, 1.54 and 3.08, each bonded to the one before it.
        // This gives two bonds: bond 0 joins atoms 0 and 1, and bond 1 joins atoms 1 and 2.
        Molecule m = new Molecule();
        MolAtom prev = null;
        for (int i = 0; i < 3; i++) {
            MolAtom a = new MolAtom(6, 1.54 * i, 0, 0);
            m.add(a);
            if (prev != null) {
                m.add(new MolBond(prev, a, 1));
            }
            prev = a;
        }
        // Built only for its effect on m. The document object itself is not kept.
        new MDocument(m);
        MolEditor ed = new MolEditor(new MolPainter(new MolPainterCommon()));
        // An undo depth is set so that undo() has steps to go back to. No test here needs more
        // than one.
        ed.setUndo(10);
        ed.setMol(m);
        // Records the loaded propane as the state that every undo in these tests returns to.
        ed.historize(true);
        return ed;
    }

    @Test
    public void atomMapChangeIsOneUndoStep() {
        MolEditor ed = editorWithPropane();
        MolAtom a = ed.getMol().getAtom(0);
        new AtomChangeCommand(a, 7, new MapStrategy()).execute(ed.getContext());
        // The command changes the atom in place, so reading it back through the editor's molecule
        // shows the new map.
        assertEquals(7, ed.getMol().getAtom(0).getAtomMap());

        assertTrue(ed.undo());
        assertEquals(0, ed.getMol().getAtom(0).getAtomMap());
        // Undo restores only the map. The atoms are the same three as before.
        assertEquals(3, ed.getMol().getAtomCount());
    }

    @Test
    public void unchangedMapMakesNoUndoStep() {
        MolEditor ed = editorWithPropane();
        MolAtom a = ed.getMol().getAtom(1);
        new AtomChangeCommand(a, 4, new MapStrategy()).execute(ed.getContext());
        // the same value again changes nothing, so one undo goes back to the unmapped atom
        new AtomChangeCommand(ed.getMol().getAtom(1), 4, new MapStrategy()).execute(ed.getContext());
        assertTrue(ed.undo());
        assertEquals(0, ed.getMol().getAtom(1).getAtomMap());
    }

    @Test
    public void removeBondKeepsAtomsAndIsUndoable() {
        MolEditor ed = editorWithPropane();
        MolBond b = ed.getMol().getBond(0);
        // Bond 0 joins atoms 0 and 1. After removal, indexOf gives -1 because the bond is no
        // longer found in the context.
        assertEquals(0, BondUtil.indexOf(b, ed.getContext()));
        new RemoveBondCommand(b).execute(ed.getContext());
        assertEquals(3, ed.getMol().getAtomCount());
        assertEquals(1, ed.getMol().getBondCount());
        assertEquals(-1, BondUtil.indexOf(b, ed.getContext()));

        assertTrue(ed.undo());
        assertEquals(2, ed.getMol().getBondCount());
    }

    @Test
    public void bondFlagsChangeWithoutOwnHistoryStep() {
        MolEditor ed = editorWithPropane();
        MolBond b = ed.getMol().getBond(1);
        // The flag false makes no history record. The later true call does make one.
        new BondChangeFlagsCommand(b, MolBond.DOUBLE, false).execute(ed.getContext());
        assertEquals(MolBond.DOUBLE, b.getType());
        new BondChangeFlagsCommand(b, MolBond.TRIPLE, true).execute(ed.getContext());
        assertEquals(MolBond.TRIPLE, ed.getMol().getBond(1).getType());
        // the first change made no record: undo goes back to the state before both changes
        assertTrue(ed.undo());
        assertEquals(MolBond.SINGLE, ed.getMol().getBond(1).getType());
    }

    @Test
    public void linkNodeLimitsKeepMinimumBelowMaximum() {
        MolAtom a = new MolAtom(6);
        a.setMinRepetitions(1);
        a.setMaxRepetitions(2);
        // A strategy built with true sets the maximum. One built with false sets the minimum. The
        // call returns whether anything changed.
        assertTrue(new LinkNodeMinMaxStrategy(true).performLimitSetting(a, 5));
        assertEquals(1, a.getMinRepetitions());
        assertEquals(5, a.getMaxRepetitions());
        // a minimum above the maximum raises the maximum with it
        assertTrue(new LinkNodeMinMaxStrategy(false).performLimitSetting(a, 7));
        assertEquals(7, a.getMinRepetitions());
        assertEquals(7, a.getMaxRepetitions());
        // The maximum is already 7, so nothing changes and the call returns false.
        assertFalse(new LinkNodeMinMaxStrategy(true).performLimitSetting(a, 7));
    }

    @Test
    public void linkNodeRepetitionWithoutCentralAtomChangesNothing() {
        MolEditor ed = editorWithPropane();
        // Only the two end atoms are selected. The middle atom, which would be the central one, is
        // left out.
        SelectionMolecule sel = ed.getSelectionDoc().getMainMoleculeGraph();
        sel.add(ed.getMol().getAtom(0));
        sel.add(ed.getMol().getAtom(2));
        assertFalse(new LinkNodeRepetitionStrategy(new LinkNodeMinMaxStrategy(true))
                .specificAction(null, 2, ed.getContext()));
    }

    @Test
    public void centralAtomOfASelectedLinkNode() {
        Molecule m = editorWithPropane().getMol();
        SelectionMolecule sel = new SelectionMolecule();
        sel.add(m.getAtom(0));
        sel.add(m.getAtom(1));
        sel.add(m.getAtom(2));
        // Of three selected chain atoms, the central one is the middle atom. A single atom has
        // none, so the result is null.
        assertEquals(m.getAtom(1), LinkNodeHelper.getCentralAtom(sel));
        SelectionMolecule one = new SelectionMolecule();
        one.add(m.getAtom(0));
        assertNull(LinkNodeHelper.getCentralAtom(one));
    }
}
