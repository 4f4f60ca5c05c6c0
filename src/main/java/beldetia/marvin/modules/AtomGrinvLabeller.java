/*
 * Labels each atom with its entry from the array that getGrinv fills for the union graph, followed
 * by a comma. setMol must run before appendLabel, because setMol creates and fills the array.
 */
package beldetia.marvin.modules;

import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class AtomGrinvLabeller extends AtomLabelProp{
    private int[] grinv = null;

    
    public void setMol(beldetia.struc.MoleculeGraph m) {
    	MoleculeGraph umol = m.getGraphUnion();
    	grinv = new int[umol.getAtomCount()];
    	// If getGrinv throws, the error is only logged and the array keeps whatever was written,
    	// which is zeros if nothing was written.
    	try {	umol.getGrinv(grinv); } catch (Exception ex) {
    		MarvinLogger.getMarvinLogger().throwing(
    				AtomGrinvLabeller.class.getName(), "setMol(MoleculeGraph)", ex);
    	}
    }


    @Override
    public void appendLabel(StringBuilder sb, MolAtom a, int index) {
        // The index must be below the union graph's atom count.
        sb.append(grinv[index]);
        sb.append(",");
    }


    @Override
    public boolean isVisible(MolAtom a) {
        return true;
    }
}
