package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.search.Screener;

public interface ScreenerCache<T> extends Screener {
    /**
     * Set the length of the 2D descriptor in # of columns
     *
     * @param count number of columns
     */
    void setFpColumnCount(int count);

}
