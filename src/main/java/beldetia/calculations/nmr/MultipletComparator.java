package beldetia.calculations.nmr;

import java.util.Comparator;

/**
 * MultipletComparator compares the left domain borders of the multiplets to define their natural order.
 */
public class MultipletComparator implements Comparator<Multiplet> {

    /**
     * compare compares the left domain borders of the multiplets to define their order.
     */
    @Override
    public int compare(Multiplet m1, Multiplet m2) {
        // Orders multiplets by ascending domainMin; equal minima compare as 0.
        if (m1.getDomainMin() > m2.getDomainMin()) {
            return 1;
        }
        if (m1.getDomainMin() < m2.getDomainMin()) {
            return -1;
        }
        return 0;
    }
}
