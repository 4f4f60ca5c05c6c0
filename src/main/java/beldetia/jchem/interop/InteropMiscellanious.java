package beldetia.jchem.interop;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;

import java.io.IOException;

/**
 * Conversions between the database side and the chemistry layer: reading stored structures,
 * writing results, standardizing and building molecular descriptors.
 */
public class InteropMiscellanious {

    private InteropMiscellanious() {
    }

    /**
     * Reads a stored structure.
     *
     * @param structure the structure in any format the importer recognises
     * @param flags import options (e.g. a format name such as "smiles"), null or empty to
     *        recognise the format
     */
    public static ChemicalStructure getChemicalStructure(InputData structure, String flags) throws IOException {
        // Blank flags count as none, so the importer recognises the format itself.
        String opts = flags == null || flags.trim().length() == 0 ? null : flags.trim();
        Molecule mol = MolImporter.importMol(structure.getAsByteArray(), opts, null);
        // When the importer reports no format, the requested option is recorded instead, so the
        // wrapper below carries a format.
        if (mol.getInputFormat() == null) {
            mol.setInputFormat(opts);
        }
        MoleculeGraphWrapper wrapper = new MoleculeGraphWrapper(mol);
        wrapper.setInputFormat(mol.getInputFormat());
        return wrapper;
    }

    /**
     * Exports a structure result, one molecule or an array of them, each to its own text.
     *
     * @param result a {@link Molecule} or a {@link Molecule} array
     */
    public static String[] exportMoleculesToArray(Object result, String format) throws IOException {
        // Anything other than a Molecule or a Molecule array fails here with a ClassCastException.
        Molecule[] mols = result instanceof Molecule ? new Molecule[] {(Molecule) result} : (Molecule[]) result;
        String[] texts = new String[mols.length];
        for (int i = 0; i < mols.length; i++) {
            // A null molecule gives a null text, so texts[i] always belongs to mols[i].
            texts[i] = mols[i] == null ? null : MolExporter.exportToFormat(mols[i], format);
        }
        return texts;
    }

    /**
     * Standardizes the molecule in place. Without a standardizer the molecule is only
     * aromatized, if <code>aromatizeByDefault</code> is set, as structures are stored in the
     * database by default.
     */
    public static void standardize(Standardizer standardizer, Molecule mol, boolean aromatizeByDefault)
            throws Exception {
        // A given standardizer decides everything; aromatizeByDefault is then ignored.
        if (standardizer != null) {
            standardizer.standardize(mol);
        } else if (aromatizeByDefault) {
            mol.aromatize();
        }
    }

    /**
     * Creates a molecular descriptor.
     *
     * @param type the descriptor's type or class name
     * @param settings its parameters (XML), or null for the defaults
     * @param screeningConfiguration its screening configuration (XML), or null
     */
    public static MolecularDescriptor createMd(String type, String settings, String screeningConfiguration)
            throws Exception {
        // Null settings selects the one-argument factory, which uses the descriptor's defaults.
        MolecularDescriptor md = settings == null
                ? MolecularDescriptor.newInstance(type) : MolecularDescriptor.newInstance(type, settings);
        if (screeningConfiguration != null) {
            md.setScreeningConfiguration(screeningConfiguration);
        }
        return md;
    }
}
