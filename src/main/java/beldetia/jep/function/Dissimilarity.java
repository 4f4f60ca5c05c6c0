/*
 * Computes how dissimilar two molecules are under a molecular descriptor and pushes the value onto
 * the evaluation stack as a Double. run pops the target first, then, depending on the parameter
 * count, a first molecule and a descriptor spec of the form "name" or "name:metric". A missing
 * first molecule is fetched through the "mol" callback, and a missing descriptor falls back to the
 * table key "CF". The descriptor table is built lazily from the inherited descriptors names and
 * holds a pair of memoized suppliers per name, so each of the two molecules gets its own
 * descriptor instance, created once and reused on later calls.
 */
package beldetia.jep.function;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParameters;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jep.DissimilarityFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

public class Dissimilarity extends DissimilarityFunction {

    /**
     * Built on first use by initDescriptors and keyed by full descriptor name and by its capital
     * letters; being transient it is null after deserialization, and run rebuilds it because it
     * checks for null before each lookup.
     */
    private transient Hashtable<String, Supplier<MolecularDescriptor>[]> molecularDescriptorTable = null;

    public Dissimilarity() {
        super(null, null);
    }

    @Override
    public void run(Stack s) throws ParseException {
        // Only one to three parameters are accepted: (target), (descriptor or molecule, target) or
        // (descriptor, molecule, target).
        if (curNumberOfParameters > 3) {
            throw new ParseException("More than 3 parameters: " + curNumberOfParameters);
        }
        if (curNumberOfParameters == 0) {
            throw new ParseException("No parameters.");
        }

        Molecule mol1 = null;
        Molecule mol2 = null;
        Supplier<MolecularDescriptor>[] mds = null;
        int mi = -1;

        // The stack holds the arguments in reverse, so the last argument, always the target
        // molecule, comes off first.
        Object p = s.pop();
        mol2 = getMolecule(p);

        if (curNumberOfParameters == 3) {
            p = s.pop();
            mol1 = getMolecule(p);
        }

        // Here p is the first argument when there are two and the first argument when there are
        // three; a String such as "MyDesc:x" gives key "MyDesc" and metric name "x", while
        // "MyDesc" alone uses the descriptor's default metric.
        if (curNumberOfParameters >= 2) {
            p = s.pop();
            if (p instanceof String) {
                String str = (String) p;
                int k = str.indexOf(":");
                String key = k == -1 ? str : str.substring(0, k);
                if (molecularDescriptorTable == null) {
                    initDescriptors();
                }
                mds = molecularDescriptorTable.get(key);
                if (mds != null) {
                    // The metric index is read from the first instance only; both instances of a
                    // pair come from the same descriptor name.
                    mi = k == -1
                            ? mds[0].get().getDefaultMetricIndex()
                            : mds[0].get().getMetricIndex(str.substring(k + 1));

                }
            }
            // With two parameters, a value that named no descriptor is read as the first molecule;
            // with three, mol1 is already set, so an unknown descriptor string falls through to
            // the CF default below.
            if (mds == null && mol1 == null) {
                mol1 = getMolecule(p);
            }
            if (mds == null && mol1 == null) {
                throw new ParseException("Invalid parameter: " + p);
            }
        }

        if (mol1 == null) {
            // UNDECIDED is pushed when no first molecule can be found, so the expression still
            // yields a result without one.
            mol1 = (Molecule) callback("mol", null);
            if (mol1 == null) {
                s.push(UNDECIDED);
                return;
            }
        }

        if (mds == null) {
            if (molecularDescriptorTable == null) {
                initDescriptors();
            }
            // "CF" may match either a full descriptor name or the capitals taken from one.
            mds = molecularDescriptorTable.get("CF");
            if (mds == null) {
                throw new ParseException("No descriptor: CF");
            }
            mi = mds[0].get().getDefaultMetricIndex();
        }

        try {
            // Each molecule is generated into its own instance, so the two results can be compared
            // without overwriting each other.
            mds[0].get().generate(mol1);
            mds[1].get().generate(mol2);
        } catch (MDGeneratorException e) {
            throw new ParseException(e);
        }

        double dissimilarity = mds[0].get().getDissimilarity(mds[1].get(), mi);

        s.push(new Double(dissimilarity));
    }

    /**
     * A Molecule is returned as it is, and a String is loaded through
     * ConfigTools.getTargetMolecule, with I/O failures turned into ParseException; any other type
     * is rejected.
     */
    private static Molecule getMolecule(Object p) throws ParseException {
        if (p instanceof Molecule) {
            return (Molecule) p;
        } else if (p instanceof String) {
            try {
                return ConfigTools.getTargetMolecule((String) p);
            } catch (IOException e) {
                throw new ParseException(e);
            }
        } else {
            throw new ParseException("Illegal argument: " + p);
        }
    }

    /**
     * Each name gets two separate memoized suppliers plus a second key made of its capitals; a
     * later name with the same capitals replaces the earlier entry, and names without capitals get
     * only their full-name key.
     */
    @SuppressWarnings(value = "unchecked")
    private void initDescriptors() throws ParseException {
        molecularDescriptorTable = new Hashtable<String, Supplier<MolecularDescriptor>[]>();

        if (descriptors != null) {
            for (int i = 0; i < descriptors.length; i++) {
                String name = descriptors[i];

                Supplier<MolecularDescriptor> mds[] = new Supplier[2];
                mds[0] = getDescriptorSupplier(name);
                mds[1] = getDescriptorSupplier(name);

                molecularDescriptorTable.put(name, mds);

                String cname = extractCapitals(name);
                if (cname.length() > 0) {
                    molecularDescriptorTable.put(cname, mds);
                }
            }
        }
    }

    /**
     * The supplier creates the descriptor by name, creates its parameters class reflectively
     * through the no-arg constructor and attaches it; any failure becomes
     * IllegalArgumentException. Suppliers.memoize makes the first get build the instance and later
     * calls return that same one.
     */
    private Supplier<MolecularDescriptor> getDescriptorSupplier(final String name) {
        Supplier<MolecularDescriptor> supplier = new Supplier<MolecularDescriptor>() {
            @Override
            public MolecularDescriptor get() {
                MolecularDescriptor molecularDescriptor = MolecularDescriptor.newInstanceSupplier(name).get();
                try {
                    String paramName = molecularDescriptor.getParametersClassName();
                    Class pcl = Class.forName(paramName);
                    MDParameters params = (MDParameters) pcl.newInstance();
                    molecularDescriptor.setParameters(params);
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
                return molecularDescriptor;
            }
        };
        return Suppliers.memoize(supplier);
    }

    /**
     * Keeps only the upper-case characters in order, for example "MyDescriptor" becomes "MD"; a
     * name without capitals gives an empty string.
     */
    private static String extractCapitals(String str) {
        StringBuffer buffer = new StringBuffer();
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if (Character.isUpperCase(c)) {
                buffer.append(c);
            }
        }
        return new String(buffer);
    }
}
