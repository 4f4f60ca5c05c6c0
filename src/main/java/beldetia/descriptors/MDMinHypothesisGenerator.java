package beldetia.descriptors;

import java.util.ArrayList;
import java.util.List;

/**
 * Hypothesis generator that takes, for each descriptor cell, the smallest value of the query
 * descriptors fed to it. The first added set is the template of the result (parameters, ids).
 */
public class MDMinHypothesisGenerator implements MDHypothesisGenerator {

    private final List<MDSet> components = new ArrayList<MDSet>();

    /**
     * Stores a copy of the set, so the caller may change its own instance afterwards.
     */
    @Override
    public void add(MDSet hypothesisComponent) {
        components.add((MDSet) hypothesisComponent.clone());
    }

    @Override
    public MDSet generate() {
        if (components.isEmpty()) {
            throw new RuntimeException("Bad usage. No components have been added yet.");
        }
        MDSet stencil = components.get(0);
        MDSet rv = new MDSet(stencil);
        for (int d = 0; d < stencil.size(); d++) {
            // Starts from a copy of the first set's values, so the stencil itself is not changed.
            // With one set, the result equals it.
            float[] min = stencil.getDescriptor(d).toFloatArray().clone();
            for (int c = 1; c < components.size(); c++) {
                float[] v = components.get(c).getDescriptor(d).toFloatArray();
                for (int i = 0; i < min.length; i++) {
                    // Example: {2, 5} and {4, 1} give {2, 1}. A set with fewer cells than the
                    // first throws; extra cells are ignored.
                    min[i] = Math.min(min[i], v[i]);
                }
            }
            rv.getDescriptor(d).fromFloatArray(min);
        }
        return rv;
    }

    @Override
    public String getTypeName() {
        return "Minimum";
    }
}
