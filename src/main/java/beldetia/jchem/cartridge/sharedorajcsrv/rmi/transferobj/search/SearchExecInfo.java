/*
 * Reports screening counts from a search as two public fields, a unique count and a total; the
 * constructor sets them, but any code can overwrite them.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

public class SearchExecInfo implements Serializable {
    public int screenedCountUnique;
    public int screenedCountTotal;

    public SearchExecInfo(final int screenedCountUnique, final int screenedCountTotal) {
        this.screenedCountUnique = screenedCountUnique;
        this.screenedCountTotal = screenedCountTotal;
    }
}
