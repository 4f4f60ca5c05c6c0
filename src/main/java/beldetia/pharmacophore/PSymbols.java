/*
 * Holds pharmacophore symbols as a private copy sorted in natural String order, so a symbol's
 * index follows alphabetical order rather than the order it was given in; lookups go by that index
 * or by a linear search for the name.
 */
package beldetia.pharmacophore;

import java.util.Arrays;
import java.util.Collection;

/**
 * A set of pharmacophore symbols.
 *
 *
 * @see PMapper
 * @see PMap
 */
public class PSymbols {
  private String[] symbols;

  public PSymbols(String[] psymbols) {
    symbols = new String[psymbols.length];
    System.arraycopy(psymbols,0,symbols,0,psymbols.length);
    Arrays.sort(symbols);
  }

  public PSymbols(Collection psymbols) {
    symbols = new String[psymbols.size()];
    // Every element must be a String, or toArray fails with ArrayStoreException; duplicates are
    // kept.
    psymbols.toArray(symbols);
    Arrays.sort(symbols);
  }
  
  public int getSymbolCount() {
    return symbols.length;
  }

  public String getSymbol(int i) {
    if (i>=0 && i<symbols.length) {
      return symbols[i];
    } else {
      throw new IllegalArgumentException("Symbol index is out-of-range: "+i+" is not in [0,"+symbols.length+"].");
    }
  }

  public int getIndex(String symbol) {
    for (int i=0;i<symbols.length;i++) {
      if (symbols[i].equals(symbol)) {
        return i;
      }
    }
    throw new IllegalArgumentException("Symbol is not found: "+symbol);
  }

  @Override
  public String toString() {
    return Arrays.toString(symbols);
  }
  
}
