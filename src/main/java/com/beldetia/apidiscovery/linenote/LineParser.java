package com.beldetia.apidiscovery.linenote;

import com.google.common.base.CharMatcher;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses lines of the form "command, key: value, key" into a command and a map of parameters.
 */
final class LineParser  {

  // Fetches a nonempty span of chars, stops at first unmatched char, doesn't go over newline.
  static final String fetchString(PeekingIterator<Character> chars, CharMatcher matcher) {
    StringBuilder ret = new StringBuilder();
    while (chars.hasNext() && matcher.matches(chars.peek())) {
      ret.append(chars.next());
    }
    if (ret.length() == 0) throw new IllegalArgumentException();
    return ret.toString();
  }

  // Skips whitespace, consumes a single separator if present, then skips whitespace again.
  // Returns whether a separator was consumed.
  static boolean forward(PeekingIterator<Character> chars, CharMatcher ws, CharMatcher sep) {
    // skip whitespace before separator
    while (chars.hasNext() && ws.matches(chars.peek())) {
      chars.next();
    }
    if (!chars.hasNext()) return false;
    // match separator
    boolean ret = sep.matches(chars.peek());
    if (ret) chars.next();
    // eat whitespace after separator
    while (chars.hasNext() && ws.matches(chars.peek())) {
      chars.next();
    }
    return ret;
  }

  /**
   * Rejects input with IllegalArgumentException; for example "calc, unit: kJ/mol, fast" gives
   * command "calc" with unit mapped to "kJ/mol" and fast mapped to "".
   */
  public static ParseRes parse(String s) {
    // FIXME: look up table
    // Keys and values: ASCII letters, digits and "+-_.*?!/",
    // e.g. units like kJ/mol or file types like mol.gz
    CharMatcher key = CharMatcher.ASCII.and(CharMatcher.JAVA_LETTER_OR_DIGIT.or(CharMatcher.anyOf("+-_.*?!/")));
    CharMatcher value = key;
    CharMatcher gsep = CharMatcher.anyOf(",");
    CharMatcher kvsep = CharMatcher.anyOf(":");
    CharMatcher ws = CharMatcher.anyOf(" \t\n");
    PeekingIterator<Character> chars = Iterators.peekingIterator(Lists.charactersOf(s).iterator());
    // parse mandatory command
    String command = fetchString(chars, key);
    Map<String, String> params = new HashMap<String, String>();
    // After the command only a comma or the end of input may follow, so "calc x" fails while
    // "calc" alone yields an empty map.
    if (!forward(chars, ws, gsep) && chars.hasNext()) throw new IllegalArgumentException();
    while (chars.hasNext()) {
      String k = fetchString(chars, key);
      String v;
      if (forward(chars, ws, kvsep)) {
        v = fetchString(chars, value);
      } else {
        // A key without a colon gets an empty value, not null.
        v= "";
      }
      forward(chars, ws, gsep); // may be false, single parameter specification 
      // A repeated key keeps the last value seen.
      params.put(k, v);
    }
    return new ParseResImpl(command, params); 
  }

  private LineParser() {
  }

}
