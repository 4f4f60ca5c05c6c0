/*
 * Turns a persisted molecule tagged CXSMARTS back into a chemical structure for the CXSMARTS
 * persistency method, and gives null for any other tag so that the read comes back absent.
 */
package beldetia.jchem.base.persister.method;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.base.persister.PersistedMolecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.google.common.base.Function;

class CxsmartsToMolecule implements Function<PersistedMolecule, ChemicalStructure> {

  @Override
  public ChemicalStructure apply(PersistedMolecule input) {
    if (input.getPersistedFormat() != PersistedFormatType.CXSMARTS) {
      return null;
    }
    try {
      // A parse failure is rethrown as IllegalArgumentException, so unreadable CXSMARTS text makes
      // read throw instead of returning absent.
      return new MoleculeGraphWrapper(MolImporter.importMol(input.getPersistedData(), "cxsmarts:c"));
    } catch (MolFormatException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
