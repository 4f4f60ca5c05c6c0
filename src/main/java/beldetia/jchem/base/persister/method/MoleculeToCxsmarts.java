/*
 * Writes a structure as CXSMARTS text, or null, which the owning method reports as an absent
 * write, when the exporter says the structure cannot be described that way.
 */
package beldetia.jchem.base.persister.method;

import beldetia.formats.MolExporter;
import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.base.persister.PersistedMolecule;
import beldetia.marvin.io.formats.smiles.CxsmilesExport;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Function;

import java.io.IOException;

class MoleculeToCxsmarts implements Function<ChemicalStructure, PersistedMolecule> {

  @Override
  public PersistedMolecule apply(ChemicalStructure input) {
    Molecule moleculeInput = input.asMolecule();
    // An atomless structure skips the capability check and export and is stored as a one-space
    // string.
    if (0 == moleculeInput.getAtomCount()) {
      return new PersistedMolecule(" ", PersistedFormatType.CXSMARTS);
    }

    if (!CxsmilesExport.canBeDescribedByCxsmarts(moleculeInput)) {
      return null;
    }
    try {
      String smarts = MolExporter.exportToFormat(moleculeInput, "cxsmarts");
      return new PersistedMolecule(smarts, PersistedFormatType.CXSMARTS);
    } catch (IOException e) {
      return null;
    }
  }
}
