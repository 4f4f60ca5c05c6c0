/*
 * Supplies the sketch editor's current selection as a dynamic molecule argument. evaluate returns
 * the result of cloneMolecule on that selection, and the argument always reports itself valid,
 * shown as "<Selection>".
 */
package beldetia.marvin.sketch.swing.modules.services;

import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

public class SketchBasedSelectionArgument extends DynamicArgument<SketchPanel, Molecule> {

    public SketchBasedSelectionArgument() {
        setType(Molecule.class);
    }

    @Override
    public Molecule evaluate(SketchPanel context) {
        return context.getEditor().getMolSelection().cloneMolecule();
    }

    @Override
    public String toString() {
        return "SketchBasedSelection as " + Molecule.class.getName();
    }

    @Override
    public String getPlaceholderText() {
        return "<Selection>";
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
