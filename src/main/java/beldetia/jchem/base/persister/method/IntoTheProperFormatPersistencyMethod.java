/*
 * Picks one of three text formats per structure and reads any of them back. The writer tries plain
 * CXSMILES first, then CXSMARTS, then CXSMILES with coordinates, and returns null when none fits,
 * which the base class turns into an absent write. The reader dispatches on the stored format tag,
 * so every tag the writer can produce has a matching parse path. No checkers are passed, so writes
 * are never re-read for verification.
 */
package beldetia.jchem.base.persister.method;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.formats.Features;
import beldetia.formats.MFileFormat;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.base.persister.PersistedMolecule;
import beldetia.jchem.base.persister.checks.PersistencyCheckers;
import beldetia.marvin.io.formats.smiles.CxsmilesExport;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.features.AtomFeature;
import beldetia.struc.features.FeatureCollection;
import beldetia.struc.features.FeatureCollector;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.google.common.base.Function;

import java.io.IOException;

/**
 * A PersistencyMethod that stores ChemicalStructures into the best possible
 * textual representation.
 *
 * If the molecule's features are all supported by CXSMILES and it has no
 * coordinates, it is written as plain CXSMILES. Otherwise CXSMARTS is tried,
 * and if that is not possible either, it falls back to CXSMILES with
 * coordinates. Reading is done by a Function<PersistedMolecule,
 * ChemicalStructure> class that can interpret each of the three formats.
 */
public class IntoTheProperFormatPersistencyMethod extends ValidatingChemicalStructurePersistencyMethod<PersistedMolecule> {

  public IntoTheProperFormatPersistencyMethod() {
    super(new Writer(), new Reader(), PersistencyCheckers.none());
  }

  private static class Writer implements Function<ChemicalStructure, PersistedMolecule> {

    private static final FeatureCollection CXSMILES_FEATURES = Features.getFormatFeatures(MFileFormat.CXSMILES);
    private static final FeatureCollection CXSMARTS_FEATURES = Features.getFormatFeatures(MFileFormat.CXSMARTS);

    @Override
    public PersistedMolecule apply(ChemicalStructure input) {
      // An atomless structure is stored as a one-space string tagged CXSMILES, which bypasses all
      // feature checks and the export.
      Molecule mol = input.asMolecule();
      if (0 == mol.getAtomCount()) {
        return new PersistedMolecule(" ", PersistedFormatType.CXSMILES);
      }
      FeatureCollection allFeatures = FeatureCollector.collectFeatures(mol);
      boolean withCoordinates = allFeatures.getAtomFeatures().contains(AtomFeature.COORDINATES);

      // A copy is needed because allFeatures is pruned again later against the CXSMARTS feature
      // set; pruning the original here would corrupt that second test.
      FeatureCollection notSuppedFeatures = new FeatureCollection(allFeatures);
      FeatureCollector.removeAll(notSuppedFeatures, CXSMILES_FEATURES);

      // Compatibility needs both no leftover unsupported feature and the exporter's own check;
      // coordinates are tested separately because they decide between the plain and the 2D
      // CXSMILES output.
      boolean isCxSmilesCompatible = notSuppedFeatures.isEmpty() && CxsmilesExport.canBeDescribedByCxsmiles(mol);
      try {
        boolean smilesToBeTried = trySmiles(mol);
        // Plain CXSMILES is chosen only when the structure is compatible and has no coordinates;
        // trySmiles returns true for every input, so it never changes this choice.
        if (isCxSmilesCompatible && !withCoordinates && smilesToBeTried) {
          String stringRepresentation = MolExporter.exportToFormat(mol, "cxsmiles");
          return new PersistedMolecule(stringRepresentation, PersistedFormatType.CXSMILES);
        }

        // The value is true when no pseudo atom has a bond of type 4, 6 or 7, and CXSMARTS is used
        // only in that case.
        boolean skipSmarts = trySmarts(mol);
        FeatureCollector.removeAll(allFeatures, CXSMARTS_FEATURES);
        boolean isCxSmartsCompatible = allFeatures.isEmpty() && CxsmilesExport.canBeDescribedByCxsmarts(mol);
        if (isCxSmartsCompatible && skipSmarts) {
          String stringRepresentation = MolExporter.exportToFormat(mol, "cxsmarts");
          return new PersistedMolecule(stringRepresentation, PersistedFormatType.CXSMARTS);
        }
        // Reaching here means CXSMARTS was rejected; without CXSMILES compatibility nothing fits
        // and null makes the write absent.
        if (!isCxSmilesCompatible) {
          return null;
        }

        // Example: a structure with coordinates whose features all fit CXSMILES but which fails
        // the CXSMARTS tests ends here and is stored with coordinates under SMILES_2D.
        String stringRepresentation = MolExporter.exportToFormat(mol, "cxsmiles:+c");
        return new PersistedMolecule(stringRepresentation, PersistedFormatType.SMILES_2D);
      } catch (IOException ioe) {
        // Unlike the single-format writers, an export error is not turned into an absent result
        // but thrown unchecked.
        throw new RuntimeException(ioe);
      }
    }

    private boolean trySmiles(Molecule mol) {
      return true;
    }

    // CXSMARTS is not used when a pseudo atom has a bond of one of the listed types
    private boolean trySmarts(Molecule mol) {
      for (int i=0;i<mol.getAtomCount();i++) {
        MolAtom atom = mol.getAtom(i);
        if (atom.isPseudo() && getWrongBondCount(atom)>=1) {
          return false;
        }
      }
      return true;
    }

    /**
     * Counts the atom's bonds whose type is 4, 6 or 7; trySmarts only asks whether the count
     * reaches one.
     */
    private int getWrongBondCount(MolAtom atom) {
      int c = 0;
      for (int j=0;j<atom.getBondCount();j++) {
        int type = atom.getBond(j).getType();
        if (type==6 || type==7 || type==4) {
          c++;
        }
      }
      return c;
    }
  }

  private static class Reader implements Function<PersistedMolecule, ChemicalStructure> {

    @Override
    public ChemicalStructure apply(PersistedMolecule input) {
      // Both CXSMILES tags share this path; the "c" import option is set before readMol so it
      // applies to this parse.
      if (input.getPersistedFormat() == PersistedFormatType.CXSMILES || input.getPersistedFormat() == PersistedFormatType.SMILES_2D) {
          RgMolecule result = new RgMolecule();
          result.setValenceCheckOptions(ValenceCheckOptions.DEFAULT);
        CxsmilesImport cxsmilesImport = new CxsmilesImport();
        cxsmilesImport.setOptions("c");
        try {
            cxsmilesImport.readMol(input.getPersistedData(), result);
        } catch (IOException e) {
          throw new IllegalArgumentException(e);
        }
        return new MoleculeGraphWrapper(result);
      } else {
        if (input.getPersistedFormat() == PersistedFormatType.CXSMARTS) {
          try {
            return new MoleculeGraphWrapper(MolImporter.importMol(input.getPersistedData(), "cxsmarts:c"));
          } catch (MolFormatException e) {
            throw new IllegalArgumentException(e);
          }
        } else {
          // A tag outside the three written formats yields null and therefore an absent read.
          return null;
        }
      }
    }
  }
}
