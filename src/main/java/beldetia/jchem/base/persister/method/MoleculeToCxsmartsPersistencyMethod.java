package beldetia.jchem.base.persister.method;

import beldetia.jchem.base.persister.PersistedMolecule;
import beldetia.jchem.base.persister.checks.PersistencyCheckers;

/**
 * Stores the molecule in CXSMARTS format if possible and returns absent if not.
 */
public class MoleculeToCxsmartsPersistencyMethod extends ValidatingChemicalStructurePersistencyMethod<PersistedMolecule> {

  public MoleculeToCxsmartsPersistencyMethod() {
    // Every checker runs, so a CXSMARTS that does not reread equivalently is discarded.
    super(new MoleculeToCxsmarts(), new CxsmartsToMolecule(), PersistencyCheckers.all());
  }
}
