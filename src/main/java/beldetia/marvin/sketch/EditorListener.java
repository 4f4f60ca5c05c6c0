/*
 * Receives notifications when the edited molecule or the selection changes.
 */
package beldetia.marvin.sketch;

import beldetia.struc.Molecule;

public interface EditorListener {

	public void moleculeChanged(Molecule mol, Molecule bb);

	public void selectionChanged(String sel, boolean remaining);

}
