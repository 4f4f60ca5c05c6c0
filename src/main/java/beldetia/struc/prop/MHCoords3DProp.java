package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * Property holding 3D coordinates of (implicit) hydrogen atoms, as a list of x, y, z triples.
 * Its textual form is the triples separated by semicolons, the coordinates by spaces.
 */
public class MHCoords3DProp extends MProp {

    private static final long serialVersionUID = 1174021568201369544L;

    private final double[][] coords;

    public MHCoords3DProp(double[][] coords) {
        // The array is stored as given, and getCoords() returns this same array.
        this.coords = coords;
    }

    /**
     * Parses the textual form: numbers separated by whitespace, commas or semicolons, taken in
     * groups of three.
     * @throws IllegalArgumentException if the number of values is not a multiple of three or
     *         a value is not a number
     */
    public MHCoords3DProp(String s) {
        String t = s.trim();
        // Any run of whitespace, commas and semicolons is one separator, so "1,2,3; 4 5 6" gives
        // two triples. Blank input gives zero triples instead of one empty element that would fail
        // the length check.
        String[] a = t.isEmpty() ? new String[0] : t.split("[\\s,;]+");
        if (a.length % 3 != 0) {
            throw new IllegalArgumentException("Coordinate triples expected in \"" + s + "\"");
        }
        coords = new double[a.length / 3][3];
        for (int i = 0; i < a.length; ++i) {
            // Value i goes to triple i / 3, coordinate i % 3, e.g. value 4 is the y of the second
            // hydrogen.
            coords[i / 3][i % 3] = Double.parseDouble(a[i]);
        }
    }

    /**
     * Returns the coordinates: element i is {x, y, z} of the i-th hydrogen.
     */
    public double[][] getCoords() {
        return coords;
    }

    @Override
    public String getPropType() {
        return "MHCoords3D";
    }

    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }

    @Override
    public Object getPropValue() {
        return coords;
    }

    @Override
    public MProp cloneProp() {
        double[][] c = new double[coords.length][];
        for (int i = 0; i < c.length; ++i) {
            // Rows are copied one by one, as cloning only the outer array would share them.
            c[i] = coords[i].clone();
        }
        return new MHCoords3DProp(c);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < coords.length; ++i) {
            if (i > 0) {
                sb.append(';');
            }
            // Only the first three values of each row are written.
            sb.append(coords[i][0]).append(' ').append(coords[i][1]).append(' ')
                    .append(coords[i][2]);
        }
        return sb.toString();
    }
}
