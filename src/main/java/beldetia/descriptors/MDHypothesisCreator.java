package beldetia.descriptors;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates hypothesis generators by their type names ("Minimum", "Average", "Median").
 */
public class MDHypothesisCreator {

    /** The hypothesis type names {@link #create(String)} accepts. */
    public static final String[] typeNames = {"Minimum", "Average", "Median"};

    /**
     * Returns a new generator of the named hypothesis type.
     *
     * @throws IllegalArgumentException for a name not in {@link #typeNames}
     */
    public static MDHypothesisGenerator create(String typeName) {
        // Names are matched exactly and case-sensitively; null also ends in the
        // IllegalArgumentException.
        if ("Minimum".equals(typeName)) {
            return new MDMinHypothesisGenerator();
        } else if ("Median".equals(typeName)) {
            return new MDMedHypothesisGenerator();
        } else if ("Average".equals(typeName)) {
            return new AverageGenerator();
        }
        throw new IllegalArgumentException("Unknown hypothesis type: " + typeName);
    }

    /** Takes the mean of the query descriptors, cell by cell. */
    private static class AverageGenerator implements MDHypothesisGenerator {
        private final List<MDSet> components = new ArrayList<MDSet>();

        @Override
        public void add(MDSet hypothesisComponent) {
            // Copied, so the caller may change its own set afterwards.
            components.add((MDSet) hypothesisComponent.clone());
        }

        @Override
        public MDSet generate() {
            if (components.isEmpty()) {
                throw new RuntimeException("Bad usage. No components have been added yet.");
            }
            MDSet stencil = components.get(0);
            // The result is built from the first set; only its descriptor values are replaced
            // below.
            MDSet rv = new MDSet(stencil);
            for (int d = 0; d < stencil.size(); d++) {
                // Every set needs at least as many cells per descriptor as the first: extra cells
                // are ignored, and fewer throw ArrayIndexOutOfBoundsException.
                float[] sum = new float[stencil.getDescriptor(d).toFloatArray().length];
                for (MDSet c : components) {
                    float[] v = c.getDescriptor(d).toFloatArray();
                    for (int i = 0; i < sum.length; i++) {
                        sum[i] += v[i];
                    }
                }
                for (int i = 0; i < sum.length; i++) {
                    // Example: cells {1, 3} and {3, 6} give {2, 4.5}.
                    sum[i] /= components.size();
                }
                rv.getDescriptor(d).fromFloatArray(sum);
            }
            return rv;
        }

        @Override
        public String getTypeName() {
            return "Average";
        }
    }
}
