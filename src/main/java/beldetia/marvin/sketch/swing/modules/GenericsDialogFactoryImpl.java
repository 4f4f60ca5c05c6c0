package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Makes the window of generic atoms: any atom (A), heteroatom (Q), star (*), pseudo atom and lone
 * pair. A button gives the atom tool of that generic atom and closes the window.
 */
public class GenericsDialogFactoryImpl implements DialogFactory<GenericGroupsDialog> {

    /** The generic atoms offered, as atomic numbers of special atoms. */
    static final int[] GENERICS = {MolAtom.ANY, MolAtom.HETERO, MolAtom.STAR, MolAtom.PSEUDO, MolAtom.LP};

    private SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public GenericGroupsDialog createDialog() {
        // setSketchPanel must be called first. A panel inside a dialog gets that dialog as owner,
        // otherwise a frame.
        Dialog d = panel.getParentDialog();
        return d != null ? new Generics(d, panel) : new Generics(Owners.frame(panel), panel);
    }

    public void showDialog() {
        // Every call builds and opens a new window.
        createDialog().open();
    }

    static class Generics extends GenericGroupsDialog implements ActionListener {

        private static final long serialVersionUID = 1L;
        private static final String TITLE = "Generic Atoms";

        private final SketchPanel panel;

        Generics(Frame owner, SketchPanel panel) {
            super(owner, TITLE);
            this.panel = panel;
        }

        Generics(Dialog owner, SketchPanel panel) {
            super(owner, TITLE);
            this.panel = panel;
        }

        @Override
        protected JComponent buildContentPanel() {
            // One button per row, in the order of GENERICS.
            JPanel p = new JPanel(new GridLayout(0, 1, 2, 2));
            p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            for (int z : GENERICS) {
                JButton b = new JButton(PeriodicSystem.getSymbol(z) + "  " + PeriodicSystem.getName(z));
                // The action command holds the atomic number, which actionPerformed parses back.
                b.setActionCommand(Integer.toString(z));
                b.addActionListener(this);
                p.add(b);
            }
            return p;
        }

        @Override
        protected JComponent buildButtonBar() {
            return buildCloseButtonBar();
        }

        public void actionPerformed(ActionEvent e) {
            // The window closes after a choice.
            Owners.pressAtom(panel, new MolAtom(Integer.parseInt(e.getActionCommand())));
            close();
        }
    }
}
