package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;
import beldetia.formats.MolImporter;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JFileChooser;

/**
 * Preview of the file selected in an open dialog: it draws one record of the file, with buttons to step
 * through the first records, and (unless switched off) a {@link MoleculeChooserComponent} to choose which
 * records to read.
 */
public class MoleculeViewComponent extends JPanel implements MoleculeFileChooserInputAccessory {

    private static final long serialVersionUID = 1L;

    /** Records read for the preview at most; the file itself may hold more. */
    private static final int PREVIEW_LIMIT = 100;

    private final boolean previewOn;
    private final MoleculeChooserComponent chooser = new MoleculeChooserComponent(false);
    private final JLabel counter = new JLabel(" ", JLabel.CENTER);
    private final JButton prev = new JButton("<");
    private final JButton next = new JButton(">");
    private Molecule[] mols = new Molecule[0];
    /**
     * Index into mols. It stays 0 when mols is empty, so code must check it against mols.length
     * before use.
     */
    private int shown;

    private final JComponent canvas = new JComponent() {
        private static final long serialVersionUID = 1L;

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(Color.white);
            g.fillRect(0, 0, getWidth(), getHeight());
            // With no records shown is 0 and mols is empty, hence the bounds check. A record
            // without atoms leaves the canvas blank.
            if (shown < mols.length && mols[shown].getAtomCount() > 0) {
                MolPrinter p = new MolPrinter(mols[shown]);
                // This leaves a 4-pixel margin on every side.
                Rectangle r = new Rectangle(4, 4, getWidth() - 8, getHeight() - 8);
                // The scale fits the record into the canvas but is capped at 28, so small
                // structures are not blown up.
                p.setScale(Math.min(p.maxScale(r), 28));
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                p.paint(g2, r);
            }
        }
    };

    /**
     * @param previewOn whether the selected file is read and drawn
     * @param withoutMolSelector true to hide the record selector
     */
    public MoleculeViewComponent(boolean previewOn, boolean withoutMolSelector) {
        this.previewOn = previewOn;
        setLayout(new BorderLayout());
        canvas.setPreferredSize(new Dimension(180, 160));
        canvas.setBorder(BorderFactory.createEtchedBorder());
        JPanel nav = new JPanel(new BorderLayout());
        nav.add(prev, BorderLayout.WEST);
        nav.add(counter, BorderLayout.CENTER);
        nav.add(next, BorderLayout.EAST);
        prev.addActionListener(e -> show(shown - 1));
        next.addActionListener(e -> show(shown + 1));
        JPanel south = new JPanel(new BorderLayout());
        south.add(nav, BorderLayout.NORTH);
        south.add(chooser, BorderLayout.SOUTH);
        add(canvas, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
        chooser.setPreviewIsOn(previewOn);
        chooser.setVisible(!withoutMolSelector);
        canvas.setVisible(previewOn);
        nav.setVisible(previewOn);
        // With no records this blanks the counter and disables both buttons.
        show(0);
    }

    /** Reads the newly selected file for the preview and passes the event to the record selector. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The record selector sees every event, and sees it before load sets its record count from
        // the file.
        chooser.propertyChange(evt);
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName()) && previewOn) {
            load((File) evt.getNewValue());
        }
    }

    private void load(File f) {
        // mols is cleared first, so a file that fails to read shows no leftover preview of the
        // previous one.
        mols = new Molecule[0];
        int count = 0;
        if (f != null && f.isFile()) {
            java.util.List<Molecule> list = new java.util.ArrayList<>();
            try (MolImporter mi = new MolImporter(f)) {
                Molecule m;
                // Every record is read so that all are counted, but only the first PREVIEW_LIMIT
                // are kept. A file of 250 records gives 100 previews and a count of 250.
                while ((m = mi.read()) != null) {
                    if (list.size() < PREVIEW_LIMIT) {
                        list.add(m);
                    }
                    count++;
                }
            } catch (IOException | RuntimeException ex) {
                // not a structure file: no preview
            }
            // Records read before a failure stay in both the preview and the count.
            mols = list.toArray(new Molecule[0]);
        }
        // A null selection, a directory or a missing file gives a count of 0.
        chooser.setMaxMolecules(count);
        show(0);
    }

    private void show(int i) {
        // Clamped into 0..mols.length-1. With 5 records, i = 7 gives 4. With none, min gives -1
        // and max raises it to 0.
        shown = Math.max(0, Math.min(i, mols.length - 1));
        // The counter is 1-based: index 2 of 5 reads "3 / 5".
        counter.setText(mols.length == 0 ? " " : (shown + 1) + " / " + mols.length);
        prev.setEnabled(shown > 0);
        next.setEnabled(shown < mols.length - 1);
        canvas.repaint();
    }

    @Override
    public int[] getSelectedStructureIndicies() {
        return chooser.getSelectedStructureIndicies();
    }

    @Override
    public void setAllMoleculeSelected() {
        chooser.setAllMoleculeSelected();
    }

    @Override
    public boolean isSelected() {
        return chooser.isSelected();
    }

    @Override
    public int getNumberOfMolecules() {
        return chooser.getNumberOfMolecules();
    }
}
