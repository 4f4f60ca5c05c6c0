package com.beldetia.markush.backport;

import static com.beldetia.markush.MarkushStructures.addGroup;
import static com.beldetia.markush.MarkushStructures.markush;
import static com.beldetia.markush.MarkushStructures.mol;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.components.CompactMarkushViewer;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Markush Editor: editing a Markush structure needs the "Markush Editor" licence; without
 * it the editor's model shows the structure read-only, in its fragment lists and tree, and the
 * Markush viewer component shows a structure it is given (runs under a display, e.g. Xvfb).
 */
public class MarkushEditorTest {

    /**
     * The root has six ring atoms plus the R1 atom at index 6; R1 has two members, so the library
     * has two products.
     */
    private static RgMolecule halobenzene() {
        return addGroup(markush("c1ccccc1[*] |$;;;;;;_R1$|"), 1, "Cl", "Br");
    }

    @Test
    public void editingNeedsTheMarkushEditorLicence() {
        try {
            // The one-argument constructor builds an editable model, so it must throw
            // LicenseException.
            new GuiFragmentModel(halobenzene());
            fail("editable model made without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Markush Editor"));
        }
    }

    @Test
    public void readOnlyModelShowsTheStructure() {
        // The false flag asks for a read-only model, which needs no licence.
        GuiFragmentModel model = new GuiFragmentModel(halobenzene(), false);
        assertFalse(model.isEditable());
        assertEquals(Arrays.asList(1), model.getRGroupIdList());
        assertEquals(2, model.getFragmentCount(1));
        assertEquals("2", model.getEnumerationCountString());
        // Seven atoms: the six ring carbons plus the R1 atom.
        assertEquals(7, model.getScaffold().getAtomCount());
        try {
            // A read-only model must throw rather than change, leaving the member count at 2.
            model.addFragment(1, mol("I"));
            fail("read-only model changed");
        } catch (UnsupportedOperationException e) {
            assertEquals(2, model.getFragmentCount(1));
        }
    }

    @Test
    public void fragmentEditorListsTheMembersOfEachRGroup() throws Exception {
        RgMolecule m = addGroup(markush("[*]c1ccc([*])cc1 |$_R1;;;;;_R2;;$|"), 1, "Cl", "Br");
        addGroup(m, 2, "O", "N", "S");
        GuiFragmentModel model = new GuiFragmentModel(m, false);
        MultiLineEditor editor = new MultiLineEditor(model);
        List<FragmentList> lists = new ArrayList<FragmentList>();
        // The lists are nested inside the editor's component tree, so collect walks it
        // recursively.
        collect(editor, lists);
        Map<Integer, Integer> sizes = new TreeMap<Integer, Integer>();
        for (FragmentList l : lists) {
            sizes.put(l.getTargetRGroupId(), l.getModel().getSize());
        }
        assertEquals("{1=2, 2=3}", sizes.toString());
        // the tree shows the structure it is told of: the scaffold with a node for each R-group
        MarkushTree tree = new MarkushTree(model);
        // The tree is made before the structure is set, so it must follow the model's change.
        model.setMarkushMolecule(m);
        Object root = tree.getModel().getRoot();
        // The root node's id is -1 because it stands for the scaffold, not an R-group.
        assertEquals(-1, ((MarkushTreeNode) root).getRGroupId());
        List<Integer> children = new ArrayList<Integer>();
        for (int i = 0; i < tree.getModel().getChildCount(root); i++) {
            children.add(((MarkushTreeNode) tree.getModel().getChild(root, i)).getRGroupId());
        }
        assertEquals(Arrays.asList(1, 2), children);
    }

    @Test
    public void markushViewerShowsTheStructureItIsGiven() throws Exception {
        CompactMarkushViewer viewer = new CompactMarkushViewer();
        viewer.setMolecule(halobenzene());
        // the viewer loads the structure on the event thread
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
            }
        });
        // invokeAndWait returns only after earlier queued events have run, so the viewer's load is
        // finished here.
        assertEquals(1, viewer.getMolecule().size());
        List<FragmentList> lists = new ArrayList<FragmentList>();
        collect(viewer, lists);
        Map<Integer, Integer> sizes = new TreeMap<Integer, Integer>();
        for (FragmentList l : lists) {
            sizes.put(l.getTargetRGroupId(), l.getModel().getSize());
        }
        assertEquals("{1=2}", sizes.toString());
    }

    @Test
    public void aFragmentSelectedInTheListIsSelectedInTheModel() {
        GuiFragmentModel model = new GuiFragmentModel(halobenzene(), false);
        FragmentList list = new FragmentList(model);
        list.setRGroupId(1);
        // Index 1 is the second member of R1, so the model's selection for R1 becomes [1].
        list.setSelectedIndex(1);
        assertEquals("[1]", Arrays.toString(model.getSelectionModel().getSelection(1)));
    }

    /**
     * Depth-first search; the children of a FragmentList are not searched.
     */
    private static void collect(Container c, List<FragmentList> lists) {
        for (Component child : c.getComponents()) {
            if (child instanceof FragmentList) {
                lists.add((FragmentList) child);
            } else if (child instanceof Container) {
                collect((Container) child, lists);
            }
        }
    }
}
