/*
 * Builds a labelled square text table of min;max pairs. Row 0 and column 0 hold the labels p, and
 * add(i, j) stores both values with two decimals at cell (i+1, j+1). Diagonal calls are ignored,
 * so unfilled cells, including the corner, print as "null".
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;

class MinmaxMatrix {
    private final String[][] a;
    private final DecimalFormat df;
    MinmaxMatrix(String[] p) {
        df = new DecimalFormat("0.00");
        int count = p.length + 1;
        a = new String[count][count];
        for(int i = 1; i < count; i++) {
            a[0][i] = p[i-1];
            a[i][0] = p[i-1];
        }
    }
    void add(int i, int j, double min, double max) {
        if(i != j) {
            String s = df.format(min) + ";" + df.format(max);
            a[i+1][j+1] = s;
        }
    }
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(String[] anA : a) {
            for(String aStr : anA) {
                sb.append(aStr).append(" ");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
