/*
 * Electron flow tool for a single electron. It passes one electron to the base tool, raises the
 * atom pair minimum distance ratio to 0.6 and weights pair locations evenly. Before a start point
 * exists it first clears the pointed flag on every point of every electron container in the
 * document. It then narrows a hit to one free electron and drops the target when the container is
 * full.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;

/**
 * Electron flow (one electron) drawing tool
 * 
 */
public class EFlow1SM extends EFlowSM {

    private static final long serialVersionUID = 1470167400244882010L;

    public EFlow1SM(MolEditor editor, ToolOwner owner) {
        super(editor, owner, 1);
    }

    public double getPointedAtomPairMinDstRatio() {
        return 0.6;
    }
    
    public double[] getAtomPairLocationWeights() {
        return new double[] { 0.5, 0.5 };
    }    
    
    @Override
    protected void calculatePointedObjects(double x, double y) {
    	if (startPoint != null) {
    	    return;
    	}
    	for (int i = 0; i < getEditor().getDocument().getObjectCount(); i++) {
    		if (getEditor().getDocument().getObject(i) instanceof MElectronContainer) {
    			MElectronContainer c = (MElectronContainer)getEditor().getDocument().getObject(i);
    			for (int j = 0; j < c.getPointRefCount(); j++) {
    				c.getPointRef(j, null).setPointed(false);
    			}
    		}
    	}

    	double[] dist = new double[1];
        pointedMObject = findObjectAt(x, y, dist);        
        // When the reported distance is nonzero, the nearest point of the object is checked. Only
        // a free electron of a container replaces the target; the container is kept as parent and
        // the electron is flagged as pointed.
        if (pointedMObject != null && dist[0] != 0) {
        	MObject o = getPointedPointOfMObject(pointedMObject, x, y);
        	if ((o instanceof MElectron) && (pointedMObject instanceof MElectronContainer) && ((MElectronContainer)pointedMObject).isFree((MElectron)o)) {
        		pointedMObjectParent = pointedMObject;
        		pointedMObject = o;
        		((MElectron)o).setPointed(true);
        	}
        }            
        if ((pointedMObject instanceof MElectronContainer && ((MElectronContainer)pointedMObject).isContainerFull()
        		|| (pointedMObjectParent instanceof MElectronContainer && ((MElectronContainer)pointedMObjectParent).isContainerFull()))) {
        	pointedMObject = null;
        	pointedMObjectParent = null;
        } 
    }
}
