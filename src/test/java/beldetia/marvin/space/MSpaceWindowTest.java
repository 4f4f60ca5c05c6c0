package beldetia.marvin.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** MarvinSpace on a display (Xvfb in CI): the viewer shows a molecule and draws it with OpenGL. */
public class MSpaceWindowTest {

    @Test
    public void moleculeIsShownAndDrawn() throws Exception {
        MSpaceEasy mspace = new MSpaceEasy(1, 1, false);
        JFrame frame = new JFrame("MarvinSpace test");
        try {
            // The frame is built and shown on the event thread.
            SwingUtilities.invokeAndWait(() -> {
                frame.getContentPane().add(mspace.getGraphicScene());
                frame.setSize(400, 400);
                frame.setVisible(true);
            });
            Molecule m = new Molecule();
            MolAtom c = new MolAtom(6, 0, 0, 0);
            MolAtom o = new MolAtom(8, 1.43, 0, 0);
            m.add(c);
            m.add(o);
            m.add(new MolBond(c, o));
            MoleculeComponent mc = mspace.getEventHandler().setMolecule(m);
            // The molecule becomes the scene's only graphic component.
            assertEquals(1, mspace.getGraphicScene().getGraphicComponentCount());
            int heavy = 0;
            for (int i = 0; i < mc.getMolecule().getAtomCount(); i++)
                if (mc.getMolecule().getAtom(i).getAtno() != 1)
                    heavy++;
            assertEquals(2, heavy); // the viewer adds the hydrogens for 3D display
            // OpenGL starts after the frame is shown. It is polled up to 50 times at 100 ms, about
            // 5 seconds.
            for (int i = 0; i < 50 && !mspace.getGraphicScene().isGLInitialized(); i++)
                Thread.sleep(100);
            assertTrue("OpenGL came up", mspace.getGraphicScene().isGLInitialized());
            // Refreshed only once OpenGL is up, so an actual draw takes place.
            mspace.getEventHandler().refresh();
        } finally {
            // In finally, so the frame is closed even when an assertion fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
