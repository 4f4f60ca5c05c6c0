package beldetia.sss.search;

import java.util.Objects;

/**
 * An enhanced stereo group: absolute, OR (one of the two configurations, unknown which) or AND
 * (both, a racemate), with its number; NONE for atoms without stereo.
 */
public final class EnhancedStereoGroup {

    public enum Type {
        ABS, OR, AND, NONE;

        /** The type of an atom's stereo group type value (1 ABS, 2 OR, 3 AND, other NONE). */
        public static Type fromAtomValue(int value) {
            switch (value) {
                case 1:
                    return ABS;
                case 2:
                    return OR;
                case 3:
                    return AND;
                default:
                    return NONE;
            }
        }
    }

    private final Type type;
    private final int number;

    public EnhancedStereoGroup(Type type, int number) {
        this.type = type;
        // ABS and NONE always get number 0, so the number passed is ignored: ABS 5 equals ABS 0.
        this.number = type == Type.ABS || type == Type.NONE ? 0 : number;
    }

    public Type getType() {
        return type;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses type and number only, and hashCode agrees, so groups can serve as map
        // keys.
        return o instanceof EnhancedStereoGroup && ((EnhancedStereoGroup) o).type == type && ((EnhancedStereoGroup) o).number == number;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, number);
    }

    @Override
    public String toString() {
        // Number 0 is left out: AND 2 prints as AND2, and ABS as ABS.
        return type + (number > 0 ? String.valueOf(number) : "");
    }
}
