/*
 * Molecule view for solubility results, with markable atoms and a right-click menu that copies a
 * snapshot of the view to the clipboard. The view component is created lazily on the first
 * getMoleculeViewer call and then reused. getImage paints that component at its current size, and
 * setMolecule repaints after the base class update.
 */
package beldetia.calculations.ui.solubility.result;

import beldetia.calculations.ui.UpdatableMoleculeViewer;
import beldetia.calculations.ui.solubility.SolubilityPredictionSettings;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.swing.moleculeview.MarkController;
import beldetia.marvin.swing.moleculeview.MarkableMoleculeViewComponent;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SolubilityMoleculeViewer extends UpdatableMoleculeViewer{
    private MarkableMoleculeViewComponent moleculeViewer;
    
    public SolubilityMoleculeViewer(SolubilityPredictionSettings settings) {
        super();
    }

    @Override
    protected MoleculeViewComponent getMoleculeViewer() {
        if(moleculeViewer == null){
            moleculeViewer = new MarkableMoleculeViewComponent();
            // A relative scale of 0.9 draws the structure slightly smaller than the available
            // area.
            moleculeViewer.setRelativeScaleFactor(0.9);
            moleculeViewer.setResizeOnDoubleClick(true);
            moleculeViewer.setMarkController(new MarkController(true, 1, true));
            moleculeViewer.addMouseListener(new MouseAdapter() {
                
                @Override
                public void mousePressed(MouseEvent evt) {
                    // Only the right button, normally BUTTON3, opens the menu; other presses reach
                    // the view's own handling.
                    if(evt.getButton() == MouseEvent.BUTTON3){
                        getPopUpMenu().show(evt.getComponent(),evt.getX(),evt.getY());
                    }
                }
            });
        }
        return moleculeViewer;
    }
    
    private JPopupMenu getPopUpMenu(){
        JPopupMenu menu = new JPopupMenu("Menu");
        
        Action copyAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // getImage runs when the item is chosen, so the copy reflects the view at that
                // moment.
                ClipboardHandler.putImageToClipboard(getImage());
            }
        };
        copyAction.putValue(Action.NAME, "Copy to clipboard");
        menu.add(new JMenuItem(copyAction));
        
        return menu;
    }
    
    @Override
    public BufferedImage getImage() {
        BufferedImage image = new BufferedImage( getMoleculeViewer().getWidth()
                                               , getMoleculeViewer().getHeight()
                                               , BufferedImage.TYPE_INT_RGB);
        getMoleculeViewer().paint(image.getGraphics());
        
        return image;
    }
    
    @Override
    public void setMolecule(Molecule molecule) {
        // The base class applies the molecule first, then this panel repaints so the new structure
        // shows at once.
        super.setMolecule(molecule);
        repaint();
    }
}
