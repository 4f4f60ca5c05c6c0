/*
 * Pairs a writer exporting with "cxsmiles:+c" and tagging SMILES_2D with the CXSMILES reader, and
 * validates every write with all persistency checkers.
 */
package beldetia.jchem.base.persister.method;

import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.base.persister.PersistedMolecule;
import beldetia.jchem.base.persister.checks.PersistencyCheckers;

public class MoleculeTo2DSmilesPersistencyMethod extends ValidatingChemicalStructurePersistencyMethod<PersistedMolecule> {

  public MoleculeTo2DSmilesPersistencyMethod() {
    super(new MoleculeToCxsmiles("cxsmiles:+c", PersistedFormatType.SMILES_2D), new CxsmilesToMolecule(), PersistencyCheckers.all());
  }
}
