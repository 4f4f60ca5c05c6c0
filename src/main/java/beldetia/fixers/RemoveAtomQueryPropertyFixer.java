/*
 * Clears the query properties that an atom-query-property check reported, on each atom it
 * reported; the public fix accepts only that result type and hands its atom and property lists to
 * a private helper.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.AtomQueryPropertyCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import java.util.List;

@Fixes(StructureCheckerErrorType.ATOM_QUERY_PROPERTY)
@FixerInfo(
  name = "Remove Atom Query Property",
  description = "Removes atom query property.",
  actionStringToken = "removeatomqueryproperty",
  priority = 25
)
public class RemoveAtomQueryPropertyFixer extends AbstractStructureFixer {

  /**
   * Sets every listed property to null on every listed atom, so an empty list on either side
   * leaves the molecule unchanged.
   */
  private void fix(List<MolAtom> atoms, List<String> properties) {
    for (MolAtom atom : atoms) {
      for (int i = 0; i < properties.size(); i++) {
        atom.setQProp(properties.get(i), null);
      }
    }
  }

  @Override
  public boolean fix(StructureCheckerResult result) {
    if (result instanceof AtomQueryPropertyCheckerResult) {
      final AtomQueryPropertyCheckerResult r = (AtomQueryPropertyCheckerResult) result;
      fix(r.getAtoms(), r.getProperties());
      return true;
    }
    return false;
  }

}
