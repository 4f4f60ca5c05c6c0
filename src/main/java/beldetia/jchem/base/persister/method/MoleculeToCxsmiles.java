/*
 * Shared CXSMILES writer, configured by export options and a format tag; it is built with
 * "cxsmiles" and CXSMILES for the plain method and with "cxsmiles:+c" and SMILES_2D for the 2D
 * one.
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

class MoleculeToCxsmiles implements Function<ChemicalStructure, PersistedMolecule> {

  /**
   * Passed unchanged to MolExporter.exportToFormat as the format string.
   */
  private final String smilesExportOptions;
  private final PersistedFormatType formatType;

  public MoleculeToCxsmiles(String smilesExportOptions, PersistedFormatType formatType) {
    this.smilesExportOptions = smilesExportOptions;
    this.formatType = formatType;
  }

  @Override
  public PersistedMolecule apply(ChemicalStructure input) {
    Molecule moleculeInput = input.asMolecule();
    // An atomless structure is tagged with the configured format too, so the matching reader still
    // accepts it.
    if (0 == moleculeInput.getAtomCount()) {
      return new PersistedMolecule(" ", formatType);
    }

    // Structures the exporter cannot describe as CXSMILES give null, which becomes an absent
    // write.
    if (!CxsmilesExport.canBeDescribedByCxsmiles(moleculeInput)) {
      return null;
    }
    try {
      String smiles = MolExporter.exportToFormat(moleculeInput, smilesExportOptions);
      return new PersistedMolecule(smiles, formatType);
    } catch (IOException e) {
      return null;
    }
  }
}
