package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;

/**
 * The rgroup atom strategy. 
 * The atom is turned into an rgroup atom with the given rgroup index, keeping its repetition limits.
 *
 */
public class RgroupStrategy extends DefaultAtomChangeStrategy {

    /** {@inheritDoc} */
    @Override
    public boolean specificAction(MolAtom atom, int value, EditorContext context) {
    	// Repetition limits are read before clear() and restored after it, so the new rgroup atom
    	// keeps its link node limits.
    	int lnkmin = atom.getMinRepetitions();
        int lnkmax = atom.getMaxRepetitions();
        atom.clear();
        atom.removeProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString());
        atom.setMinRepetitions(lnkmin);
        atom.setMaxRepetitions(lnkmax);
        atom.setAtno(134);
        atom.setMassno(0);
        atom.setRgroup(value);
        atom.valenceCheck();
        // Always reports a change, and the atom is taken out of any Sgroup it was in.
        SgroupUtilShadow.ungroupSgroupOf(atom, true, context);
        return true;
    }

}
