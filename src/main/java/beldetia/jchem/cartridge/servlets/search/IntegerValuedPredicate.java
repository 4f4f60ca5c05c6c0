/*
 * Converts a numeric range predicate into match count options and into a decision on returning
 * non-hits; the predicate gives start and stop bounds, where NaN means unbounded, plus an operator
 * flag word. Both methods read the same PredicateInfo and neither changes it.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;
import beldetia.sss.search.MatchCountOptions;

/**
 * Maps a PredicateInfo structure to a MatchCountOptions object
 * use the getMatchCountOptions method to retrieve the match count options
 */
public class IntegerValuedPredicate {
    private PredicateInfo predInfo;

    public IntegerValuedPredicate(PredicateInfo predicateInfo) {
		this.predInfo = predicateInfo;
	}

    // op flags: 1 = exact match, 4 = include start, 8 = include stop
    public MatchCountOptions getMatchCountOptions() {
        if (predInfo == null || Double.isNaN(predInfo.getStart()) && Double.isNaN(predInfo.getStop())) {
            return new MatchCountOptions(0, false, 0, false);
        }
        int op = predInfo.getOpFlag();
        // Bounds are cut to int by truncation, so a stop of 5.9 becomes 5. In the one-sided cases
        // the flag is compared as a whole value: with no start, only op == 8 gives <= and any
        // other value gives <.
        if (Double.isNaN(predInfo.getStart())) {
            int stop = (int) predInfo.getStop();
            if (op == 8) {
                return new MatchCountOptions("<=", stop);
            } else {
                return new MatchCountOptions("<", stop);
            }
        } else if (Double.isNaN(predInfo.getStop())) {
            int strt = (int) predInfo.getStart();
            if (op == 4) {
                return new MatchCountOptions(">=", strt);
            } else {
                return new MatchCountOptions(">", strt);
            }
        } else {
            int strt = (int) predInfo.getStart();
            int stop = (int) predInfo.getStop();
            switch (op) {
            case 4:
                return new MatchCountOptions(strt, true, stop, false);
            case 8:
                return new MatchCountOptions(strt, false, stop, true);
            // 12 sets both include bits. 13 adds the exact match bit and becomes an equality test
            // on start alone, so start 3, stop 7, op 13 yields = 3.
            case 12:
                return new MatchCountOptions(strt, true, stop, true);
            case 13:
                return new MatchCountOptions("=", strt);
            default:
                return new MatchCountOptions(strt, false, stop, false);
            }
        }

    }
    /**
     * Returns true only when both include bits are set and start equals stop at 0.0. Returns false
     * for a null predicate, or for both bounds NaN with both include bits set. Every other input
     * throws. The checks run in order, and a later message overwrites an earlier one.
     */
    public boolean getReturnNonHits() {
        if (predInfo == null) {
            return false;
        }
        int op = predInfo.getOpFlag();
        String errMessage = null;
        if ((op & 1) != 1) {
            errMessage = "Not indexExactMatch";
        }
        if ((op & 4) == 4
                && (op & 8) != 8) {
            errMessage = "include start, but not include stop";
        }
        if ((op & 4) != 4
                && (op & 8) == 8) {
            errMessage = "include stop, but not include start";
        }
        if ((op & 4) == 4
                && (op & 8) == 8) {
            double start = predInfo.getStart();
            double stop = predInfo.getStop();
            if (Double.isNaN(start) && Double.isNaN(stop)) {
                return false;
            }
            if (start == stop) {
                return start == 0.0;
            } else {
                errMessage = "include stop and include start, but start and stop differ.";
            }
        }
        throw new IllegalArgumentException("Invalid predicate information: "
                + errMessage + " (" + predInfo.toString() + ")");
    }

}
