/*
 * Turns a molecule into a stored string plus structure flags, or rebuilds a molecule from such a
 * string and flags. Writing tries each persistency method in list order (CXSMILES, CXSMARTS, 2D
 * SMILES) and keeps the first result that is present. Reading passes the same data to each method
 * in that order and keeps the first structure returned. Each constructor sets the three fields
 * once, and the getters only return them.
 */
package beldetia.jchem.base.persister;

import beldetia.formats.MolExporter;
import beldetia.jchem.base.persister.method.MoleculeTo2DSmilesPersistencyMethod;
import beldetia.jchem.base.persister.method.MoleculeToCxSmilesPersistencyMethod;
import beldetia.jchem.base.persister.method.MoleculeToCxsmartsPersistencyMethod;
import beldetia.jchem.base.persister.method.PersistencyMethod;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureFlag;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores/Gets molecules from the database.
 */
public class MoleculePersister {

    /**
     * Debug logger.
     */
    private static final Logger LOGGER = Logger.getLogger(MoleculePersister.class.getName());

    /**
     * The smiles format to use.
     */
    private static final String A_DAYLIGHT_FORMAT = "smiles";

    /**
     * The non-daylight format to use.
     */
    private static final String A_NON_DAYLIGHT_FORMAT = "mrv";

    /**
     * Persistency methods collection.
     */
    private static final ImmutableCollection<? extends PersistencyMethod<ChemicalStructure, PersistedMolecule>>
            PERSISTENCY_METHODS = ImmutableList.of(
            new MoleculeToCxSmilesPersistencyMethod(),
            new MoleculeToCxsmartsPersistencyMethod(),
            new MoleculeTo2DSmilesPersistencyMethod()
    );

    /**
     * The write constructor adds flags to this set; the read constructor replaces it with the
     * caller's set.
     */
    private StructureFlagSet flagsSet = StructureFlagSet.empty();
    /**
     * Holds the stored string, which is null when no method could write the molecule or the caller
     * passed null.
     */
    private String persistedFormat;
    private ChemicalStructure dbMol;

    /**
     * Stores a new molecule: turns it into a string, then sets the flags.
     *
     * @param mol The molecule.
     */
    public MoleculePersister(final Molecule mol) {

        // Keeps its own wrapper of the molecule, apart from the fresh wrapper that writeMolecule
        // builds for each attempt.
        dbMol = new MoleculeGraphWrapper(mol);
        //Writes the molecule.
        PersistedMolecule persistedMolecule = writeMolecule(mol);
        this.persistedFormat = persistedMolecule.getPersistedData();

        //Sets the flags if any.
        Optional<StructureFlag> flag = persistedMolecule.getPersistedFormat().getStructureFlag();
        // Only a format type with a flag adds one here: a CXSMARTS result adds
        // CD_SMILES_CONTAINS_CXSMARTS, while CXSMILES and SMILES_2D add nothing.
        if (flag.isPresent()) {
            flagsSet.add(flag.get());
        }

        // The null check keeps DAYLIGHT_MODE off a failed write, even when the input format counts
        // as daylight.
        if (persistedFormat != null && MoleculePropertiesUtil.isDaylightFormat(mol.getInputFormat())) {
            flagsSet.add(StructureFlag.DAYLIGHT_MODE);
        }
    }

    private PersistedMolecule writeMolecule(final Molecule mol) {
        for (final PersistencyMethod<ChemicalStructure, PersistedMolecule> persistencyMethod : PERSISTENCY_METHODS) {
            try {
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest("Trying " + persistencyMethod.getClass().getSimpleName());
                }
                final Optional<PersistedMolecule> persistedMolecule =
                        persistencyMethod.write(new MoleculeGraphWrapper(mol));

                // An absent result means the method declined this molecule, so the loop moves on
                // to the next method.
                if (!persistedMolecule.isPresent()) {
                    continue;
                }

                return persistedMolecule.get();
            } catch (Exception e) {
                // An exception from one method is logged together with the molecule, and the loop
                // goes on to the next method instead of failing.
                LOGGER.log(
                        Level.WARNING,
                        "Exception caught while trying persistency method: " + persistencyMethod
                                .getClass()
                                .getSimpleName() + " (see below for the problematic molecule)",
                        e
                );
                logMolecule(Level.WARNING, mol);
            }
        }

        // Reached when every method declines or throws. The data is null and the type is CXSMILES,
        // which has no flag, so the constructor adds no format flag and no DAYLIGHT_MODE.
        return new PersistedMolecule(null, PersistedFormatType.CXSMILES);
    }

    /**
     * Logs the molecule ON THE GIVEN LOG LEVEL. If the level is not loggable, not formats to avoid wasting time.
     *
     * @param logLevel The level to log at.
     * @param mol      The molecule to log.
     */
    public void logMolecule(final Level logLevel, final Molecule mol) {
        // Checking the level first avoids the cost of exporting the molecule when the entry would
        // be dropped anyway.
        if (!LOGGER.isLoggable(logLevel)) {
            //No need.
            return;
        }

        String mrv = "";
        try {
            mrv = MolExporter.exportToFormat(mol, A_NON_DAYLIGHT_FORMAT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LOGGER.log(logLevel, mrv);
    }

    /**
     * Reads linearised string as a molecule.
     *
     * @param dbMolString dbMolString
     * @param flags flags
     * @throws Exception In case of error.
     */
    public MoleculePersister(final String dbMolString, final StructureFlagSet flags) throws Exception {
        persistedFormat = dbMolString;
        flagsSet = flags;

        // A null string gives a null molecule, and the flags are kept exactly as passed.
        if (dbMolString == null) {
            dbMol = null;

        } else {
            dbMol = readMolecule(dbMolString, flags);
            if (dbMol != null) {
                // The daylight flag from storage decides whether the rebuilt molecule reports the
                // smiles or the mrv input format.
                dbMol.setInputFormat(flags.isDaylightFormat() ? A_DAYLIGHT_FORMAT : A_NON_DAYLIGHT_FORMAT);
            }
        }
    }

    private ChemicalStructure readMolecule(final String dbMolString, final StructureFlagSet flags)
            throws PersistenceException {

        // The format type comes from the flags: a set holding CD_SMILES_CONTAINS_CXSMARTS gives
        // CXSMARTS, and any other set falls back to SMILES_2D.
        final PersistedMolecule persistedMolecule =
                new PersistedMolecule(dbMolString, PersistedFormatType.fromStructureFlagSet(flags));
        for (final PersistencyMethod<ChemicalStructure, PersistedMolecule> persistencyMethod : PERSISTENCY_METHODS) {
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest("Trying " + persistencyMethod.getClass().getSimpleName());
            }
            // Unlike the write path, exceptions from read are not caught here, so they pass out of
            // the constructor.
            final Optional<ChemicalStructure> chemicalStructure = persistencyMethod.read(persistedMolecule);

            if (chemicalStructure.isPresent()) {
                return chemicalStructure.get();
            }
        }

        // Thrown only after every method has returned an absent structure.
        throw new PersistenceException("Failed to unpersist molecule.");
    }

    /**
     * Getter method.
     *
     * @return The molecule in string format.
     */
    public String getStringRepresentation() {
        return persistedFormat;
    }

    /**
     * Getter method.
     *
     * @return The accompanying flags.
     */
    public StructureFlagSet getFlags() {
        return flagsSet;
    }

    /**
     * Getter method.
     *
     * @return The molecule itself.
     */
    public ChemicalStructure getMol() {
        return dbMol;
    }
}
