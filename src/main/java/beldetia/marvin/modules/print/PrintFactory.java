package beldetia.marvin.modules.print;

import beldetia.marvin.util.PrintConstants;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Constructor;

/**
 * {@link #createPrintProvider(int)} returns a {@link PrintProvider} subclass according to the <code>type</code> parameter.
 * Type of <code>PrintProvider</code>:
 * <ul>
 * <li><code>0</code> - {@link SimpleCellPanel}
 * <li><code>1</code> - {@link SinglePageTable}
 * <li><code>2</code> - the multi-page provider named by the view handler
 * </ul>
 */

class PrintFactory implements PrintConstants {
    private ViewPanel viewPanel;
    private File tserFile = null;
    /**
     * Used only by type 2. -1 and null mean no serialized table.
     */
    private int tserMolcount = -1;

    /**
     * Initializes PrintFactory object with {@link ViewPanel} object.
     * @param viewPanel ViewPanel object which contains the structures to print
     */
    public PrintFactory(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    /**
     * Initializes <code>PrintFactory</code> object with {@link ViewPanel} object and with
     * <code>File</code> object.
     * @param viewPanel viewPanel object
     * @param tserFile  <code>File</code> object containing the table serialized molecule data and geometry information
     * @param tserMolcount total molecule count of the table serialized file
     */
    public PrintFactory(ViewPanel viewPanel, File tserFile, int tserMolcount) {
        this.viewPanel = viewPanel;
        this.tserFile = tserFile;
        this.tserMolcount = tserMolcount;
    }

    /**
     * Returns {@link PrintProvider} subclass object according to the type parameter
     * @param type Type of PrintProvider: 0, 1 or 2
     * @return PrintProvider object
     * @throws InstantiationException if it cannot instantiate an appropriate object
     */
    public PrintProvider createPrintProvider(int type) throws InstantiationException {
        PrintProvider pp = null;
        String className = null;
        Class[] argsClass = null;
        Object[] args = null;

        if (type == 0) {
            className = "beldetia.marvin.modules.print.SimpleCellPanel";
            int n = viewPanel.getSelectedCellIndex();
            
            // Runs before getCanvas(n), since it may reset the selection when n is negative or the
            // cell is not visible.
            focusViewToSelectedCell(n);
            
            ViewCanvas canvas = viewPanel.getCanvas(n);
            if (canvas == null) {
                throw new InstantiationException("No cell selected for printing");
            }
            int dim = canvas.getDocument().getMainMoleculeGraph().getDim();
            argsClass = new Class[] {ViewCanvas.class, Color.class};
            // The background colour depends on the dimension of the cell's main molecule.
            Color bg = viewPanel.getMolbg(dim);
            args = new Object[] {canvas, bg};
        }
        else if (type == 1) {
            className = "beldetia.marvin.modules.print.SinglePageTable";
            argsClass = new Class[] {ViewPanel.class};
            args = new Object[] {viewPanel};
        }
        else if (type == 2) {
            // May be null, which ends in the "not found" exception below.
            className = viewPanel.getViewHandler().getMultiPageSupportedPrintProviderClassName();
            argsClass = new Class[] {ViewPanel.class, File.class, Integer.class};
            // The count is boxed to Integer to match Integer.class, so the provider needs a public
            // constructor declared with Integer, not int.
            args = new Object[] {viewPanel, tserFile, tserMolcount};
        }

        if (className != null) {
            try {
                Class cl = Class.forName(className);
                if (argsClass == null) {
                    pp = (PrintProvider) cl.newInstance();
                }
                else {
                    Constructor mthd = cl.getConstructor(argsClass);
                    pp  = (PrintProvider) mthd.newInstance(args);
                }
            }
            catch (Exception ex) {
                throw new InstantiationException(ex.getMessage());
            }
        }

        // Reached for a type other than 0, 1 or 2, or a null name from the view handler.
        if (className == null) {
            throw new InstantiationException("PrintProvider extended class is not found.");
        }
        
        return pp;
    }
    
    
    private void focusViewToSelectedCell(int n) {
        
        if (n < 0 || viewPanel.getVisibleCellIndex(n) < 0) {
            viewPanel.unSelectSelectedCell();
            viewPanel.setSelectedCellIndex(n);    
        }
        
    }
}
