/*
 * Supplies the molecule drawn in a sketch panel as a dynamic service argument. evaluate returns
 * the result of cloneMolecule instead of the panel's own object, and the argument always reports
 * itself valid, shown as "<Structure>".
 */
package beldetia.marvin.sketch.swing.modules.services;

import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

public class SketchBasedMoleculeArgument extends DynamicArgument<SketchPanel, Molecule> {

    public SketchBasedMoleculeArgument() {
        setType(Molecule.class);
    }

    @Override
    public Molecule evaluate(SketchPanel context) {
        return context.getMol().cloneMolecule();
    }

    @Override
    public String toString() {
        return "SketchBasedMolecule as " + Molecule.class.getName();
    }

    @Override
    public String getPlaceholderText() {
        return "<Structure>";
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
