package beldetia.jchem.version;

/**
 * The version of a structure table's layout, as the id attributes of the regeneration
 * configuration give it: a whole number ("50300") or dotted parts ("5.3.0", read as 50300,
 * each part after the first taking two digits).
 */
public class TableVersion implements Comparable<TableVersion> {

    private final int version;

    public TableVersion(int version) {
        this.version = version;
    }

    public TableVersion(String version) {
        // Surrounding spaces are ignored; non-numeric parts throw NumberFormatException.
        this.version = parse(version.trim());
    }

    private static int parse(String s) {
        if (s.indexOf('.') < 0) {
            return Integer.parseInt(s);
        }
        String[] parts = s.split("\\.");
        int v = Integer.parseInt(parts[0]);
        // Exactly two more parts are used, each shifted by two digits. "5.3" and "5.3.0" give
        // 50300, "5.12.1" gives 51201. A fourth part is ignored. A part of 100 or more carries
        // into the part before.
        for (int i = 1; i < 3; i++) {
            v = v * 100 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return v;
    }

    public int toInt() {
        return version;
    }

    @Override
    public int compareTo(TableVersion other) {
        return Integer.compare(version, other.version);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TableVersion && ((TableVersion) o).version == version;
    }

    @Override
    public int hashCode() {
        // Equal versions have equal ints, so this hash agrees with equals.
        return version;
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
