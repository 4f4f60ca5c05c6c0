package beldetia.pharmacophore;

import java.util.BitSet;

/**
 * Pharmacophore map of a molecule: for each pharmacophore feature, the set of atoms that carry it.
 * Feature i belongs to symbol i of the {@link PSymbols} the map was built with.
 */
public class PMap {
    private final int atomCount;
    private final BitSet[] features;

    /**
     * @param atomCount the number of atoms of the molecule
     * @param features one atom set per symbol, in symbol order; a null entry means no atom
     */
    public PMap(int atomCount, BitSet[] features) {
        this.atomCount = atomCount;
        // The array is stored as given, so later changes to its entries show in this map.
        this.features = features;
    }

    /**
     * Returns the map as one token per atom, separated by spaces: the symbols of the atom's
     * features joined by ',', or '-' for an atom without a feature.
     */
    public String toString(PSymbols symbols) {
        StringBuilder sb = new StringBuilder();
        for (int a = 0; a < atomCount; a++) {
            if (a > 0) {
                sb.append(' ');
            }
            // This is where this atom's token starts; growth past it shows that a symbol was
            // already written, so a ',' is needed.
            int len = sb.length();
            for (int f = 0; f < features.length; f++) {
                // Null entries are skipped, so a feature with no atoms adds nothing.
                if (features[f] != null && features[f].get(a)) {
                    if (sb.length() > len) {
                        sb.append(',');
                    }
                    sb.append(symbols.getSymbol(f));
                }
            }
            // Nothing was written for this atom, which means it carries no feature.
            if (sb.length() == len) {
                sb.append('-');
            }
        }
        return sb.toString();
    }
}
