/*
 * Rebuilds a chemical structure from text tagged either CXSMILES or SMILES_2D, so one reader
 * serves both the plain and the coordinate-bearing CXSMILES methods; any other tag gives null and
 * thus an absent read.
 */
package beldetia.jchem.base.persister.method;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.base.persister.PersistedMolecule;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.RgMolecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.google.common.base.Function;

import java.io.IOException;

class CxsmilesToMolecule implements Function<PersistedMolecule, ChemicalStructure> {

  @Override
  public ChemicalStructure apply(PersistedMolecule input) {
    if (input.getPersistedFormat() != PersistedFormatType.CXSMILES &&
        input.getPersistedFormat() != PersistedFormatType.SMILES_2D) {
      return null;
    }
    // The import fills this RgMolecule in place, so valence-check options are set on it before
    // reading.
    RgMolecule result = new RgMolecule();
    result.setValenceCheckOptions(ValenceCheckOptions.DEFAULT);
    try {
      CxsmilesImport cxsmilesImport = new CxsmilesImport();
      cxsmilesImport.setFixSmallRingCISAromBond(false);
      // The import settings above must be applied before readMol to affect this parse.
      cxsmilesImport.readMol(input.getPersistedData(), result);
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
    return new MoleculeGraphWrapper(result);
  }
}
