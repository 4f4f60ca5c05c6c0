/*
 * Orders spectrum lines by ascending position, so a sort puts the lowest position first; lines at
 * equal positions compare as equal.
 */
package beldetia.calculations.nmr;

import java.util.Comparator;

public class SpectrumLineComparator implements Comparator<SpectrumLine>
{
	public int compare(SpectrumLine l1, SpectrumLine l2)
	{
		if (l1.getPosition() > l2.getPosition())
			return 1;
		if (l1.getPosition() < l2.getPosition())
			return -1;
		return 0;
	}
}
