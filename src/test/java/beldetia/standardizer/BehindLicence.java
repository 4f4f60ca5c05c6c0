package beldetia.standardizer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Test support: runs actions on the code behind their licence check (the "Standardizer" licence
 * stays in force, so {@link StandardizerAction#standardize} refuses licensed actions), and reads
 * and writes SMILES.
 */
public final class BehindLicence {

    private BehindLicence() {
    }

    public static Molecule mol(String smiles) throws IOException {
        return MolImporter.importMol(smiles, "smiles");
    }

    /** Canonical SMILES. */
    public static String smiles(Molecule m) throws IOException {
        return MolExporter.exportToFormat(m, "smiles");
    }

    public static String canonical(String smiles) throws IOException {
        return smiles(mol(smiles));
    }

    /** Applies one action to the molecule as its standardize method does after the check. */
    public static Changes apply(StandardizerAction action, Molecule molecule) {
        try {
            Method m = findStandardize1(action.getClass());
            m.setAccessible(true);
            return (Changes) m.invoke(action, molecule);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Applies the active actions of a configuration in order. */
    public static Molecule apply(StandardizerConfiguration configuration, Molecule molecule) {
        for (StandardizerAction action : configuration.getActions()) {
            if (action.isActive()) {
                apply(action, molecule);
            }
        }
        return molecule;
    }

    private static Method findStandardize1(Class<?> c) throws NoSuchMethodException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredMethod("standardize1", Molecule.class);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException("standardize1 of " + c);
    }
}
