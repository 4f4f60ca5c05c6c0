package beldetia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SymEigenValuesTest {

    @Test
    public void eigenvaluesAscendAndMatchTheMatrix() {
        SymEigenValues ev = new SymEigenValues();
        // path graph of three atoms: eigenvalues -sqrt(2), 0, sqrt(2)
        ev.setSymMatr(new double[][] {{0, 1, 0}, {1, 0, 1}, {0, 1, 0}});
        // The size is the order of the last matrix set.
        assertEquals(3, ev.size());
        // Eigenvalues are returned in ascending order by index.
        assertEquals(-Math.sqrt(2), ev.getRealEigenvalue(0), 1e-9);
        assertEquals(0, ev.getRealEigenvalue(1), 1e-9);
        assertEquals(Math.sqrt(2), ev.getRealEigenvalue(2), 1e-9);
        // a diagonal matrix gives its diagonal, sorted
        ev.setSymMatr(new double[][] {{6, 0}, {0, 8}});
        assertEquals(6, ev.getRealEigenvalue(0), 1e-12);
        assertEquals(8, ev.getRealEigenvalue(1), 1e-12);
    }
}
