package beldetia.jchem.base.persister.method;

import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.base.persister.PersistedMolecule;
import beldetia.jchem.base.persister.checks.PersistencyCheckers;

/**
 * Stores the molecule in CXSMILES format if possible and returns absent if not.
 */
public class MoleculeToCxSmilesPersistencyMethod extends ValidatingChemicalStructurePersistencyMethod<PersistedMolecule> {

  public MoleculeToCxSmilesPersistencyMethod() {
    // Plain CXSMILES drops coordinates, so a molecule whose checks need geometry can fail
    // validation and become absent.
    super(new MoleculeToCxsmiles("cxsmiles", PersistedFormatType.CXSMILES), new CxsmilesToMolecule(), PersistencyCheckers.all());
  }
}
