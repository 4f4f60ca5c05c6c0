/*
 * Receives the molecule built in a separate substituent sketch panel and merges it into the
 * original panel's molecule. When editing ends, it tears down the substituent panel and its
 * dialog. setMolecule arranges both structures together, fuses the new one in, copies its document
 * objects and refreshes the original panel, then scrolls if the result no longer fits.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/*
 * Simple MoleculeProvider used for the substituent tool.
 */
public class SubstituentMoleculeProvider implements MoleculeProvider {

    private SketchPanel origPanel;
    private SketchPanel newPanel;
    private JDialog newPanelContainer;

    public SubstituentMoleculeProvider(SketchPanel origPanel, SketchPanel newPanel, JDialog container) {
        this.origPanel = origPanel;
        this.newPanel = newPanel;
        this.newPanelContainer = container;
    }

    @Override
    public Molecule getMolecule() {
        return null;
    }

    @Override
    public void setMolecule(Molecule mol) {
        MoleculeGraph[] mols = new MoleculeGraph[2];
        mols[0] = origPanel.getMol();
        mols[1] = mol;
        CleanUtil.arrangeMolecules(mols, 2, -1);

        origPanel.getMol().fuse(mol);
        mergeDocuments(origPanel.getMol().getDocument(), mol.getDocument());
        origPanel.setMol(origPanel.getMol());

        Rectangle2D molRect = origPanel.getCanvas().getPainter().getBoundsFor(mols[0]);
        molRect.add(origPanel.getCanvas().getPainter().getBoundsFor(mols[1]));
        final Rectangle rec1 = molRect.getBounds();
        // rec1 spans both structures and rec2 only the new one. When rec1 reaches the visible
        // width or height, the view scrolls horizontally by half their width difference, e.g.
        // widths 900 and 300 give 300. The scroll runs later on the event thread.
        final Rectangle rec2 = origPanel.getCanvas().getPainter().getBoundsFor(new MDocument(mols[1]));
        Rectangle canvSize = origPanel.getCanvas().getVisibleRect();
        if (rec1.width >= canvSize.width || rec1.height >= canvSize.height) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    origPanel.scroll((rec1.width - rec2.width) / 2, 0);
                }
            });
        }
    }

    /**
     * Coloring and sets are fused and every non-structure object is copied. Chemical structures
     * are skipped because fuse already merged the molecule. A null source leaves the target
     * unchanged.
     */
    private void mergeDocuments(MDocument to, MDocument from) {
        if (from != null) {
            MDocumentUtil.fuseColoring(to, from);
            MDocumentUtil.fuseSets(to, from);
            for (MObject mo : from.getAllObjects()) {
                if (!(mo instanceof MChemicalStruct)) {
                    to.addObject(mo);
                }
            }
        }
    }

    /**
     * Clears every reference, so a second call fails on the null panel. The substituent panel is
     * stopped and exited before its dialog is hidden and disposed.
     */
    @Override
    public void editingFinished() {
        origPanel = null;
        newPanel.startstop(true);
        newPanel.exit();
        newPanel = null;
        newPanelContainer.setVisible(false);
        newPanelContainer.dispose();
        newPanelContainer = null;
    }
}
