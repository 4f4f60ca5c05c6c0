package beldetia.naming.n2s.lex.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The fusion descriptor of a fused ring name, e.g. "[2,3-b]" or "[a,c]": the peripheral bonds
 * where the components are fused.
 */
public class FusionDescriptor extends LocantList {

    private final List<SingleFusion> fusions = new ArrayList<>();

    public FusionDescriptor() {
        // The name is fixed; the descriptor's text comes from toString.
        setName("[FusionDescriptor]");
    }

    public FusionDescriptor(SingleFusion fusion) {
        this();
        add(fusion);
    }

    public void add(SingleFusion fusion) {
        fusions.add(fusion);
    }

    public SingleFusion getFusion(int i) {
        return fusions.get(i);
    }

    @Override
    public int size() {
        // The size counts fusions, not locants of the inherited list.
        return fusions.size();
    }

    @Override
    public boolean hasLocant() {
        // The descriptor has a locant as soon as it holds one fusion.
        return !fusions.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (SingleFusion f : fusions) {
            // Fusions are written back to back in the order added, with no separator.
            sb.append(f);
        }
        return sb.toString();
    }
}
