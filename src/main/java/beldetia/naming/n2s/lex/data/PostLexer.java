/*
 * Rewrites a lexed token list in place, walking it once with a moving index and the previously
 * accepted token. Along the way it turns numbers into carbon chain tokens or locant lists, merges
 * and joins neighbouring locant lists, inserts or drops dash and space separators, attaches Roman
 * numerals to elements, and recurses into bracketed groups. Because tokens are removed and
 * inserted during the walk, many branches step the index back or skip ahead so the right token is
 * examined next. After the walk it may append an ion ending, and it rejects some inputs by
 * throwing RuntimeException.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.lex.RomanNumber;
import beldetia.naming.n2s.parse.ElementStr;
import beldetia.naming.n2s.parse.RevolutionParser;

import java.util.ArrayList;

public class PostLexer {

    /**
     * Mutates and returns the same list. prev is the last token that reached the end of the loop
     * body, so after a continue it can differ from tokens.get(i - 1).
     */
    public static ArrayList<Token> fix(ArrayList<Token> tokens, boolean dataMining) {
        Token prev = null;
        N2S.State state = N2S.getState();
        boolean casNames = N2S.getOptions().casNames;
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);

            // The nested list is changed in place, so the returned reference is not needed.
            if (t instanceof BracketToken)
                fix(((BracketToken) t).inside, dataMining);
            if (t instanceof Number) {
                Number n = (Number) t;
                // The number keeps its name, and its count becomes the chain length; for example,
                // a number of 6 followed by "an" becomes a six-carbon chain token.
                if (isAlkane(n, tokens, i)) {
                    tokens.set(i, makeChain(n.getName(), n.getData()));
                }
                // Japanese-language only. A bare non-Latin number between a start, dash or space
                // and a following dash, comma or " H" is read as a locant. For example, "1" ","
                // "3" "-" becomes one list {1,3} followed by "-", with last moving from i to i +
                // 2.
                if ("ja".equals(state.language) && i + 2 < tokens.size()) {
                    Token next = tokens.get(i + 1);
                    Token next2 = tokens.get(i + 2);
                    Token prev2 = i < 2 ? null : tokens.get(i - 2);
                    if (n.getNumberType() != Number.Type.LATIN && i + 1 < tokens.size() &&
                        !n.getName().endsWith("s") && (next.is("-") || next.is(",") || (next.is(" ") && next2.is("H"))) &&
                        (prev == null || prev.is("-") || prev.is(" ")) &&
                        (!(next2 instanceof SpecialStr) || next2.is("H")) && !(next2 instanceof LocantList) &&
                        !(prev2 instanceof LocantList)) {
                        LocantList locants = LocantList.simpleList(new int[]{n.getData()});
                        int last = i;
                        while (last + 2 < tokens.size() && tokens.get(last + 1).is(",") &&
                               tokens.get(last + 2) instanceof Number) {
                            last += 2;
                            locants.addLocant(new SimpleLocant(((Number) tokens.get(last)).getData()));
                        }
                        // The "H" and space sit beyond last and are removed from the higher index
                        // down, so last + 1 still points at the space.
                        if (next2.is("H")) {
                            tokens.set(i, new Hydro(locants));
                            tokens.remove(last + 2);
                            tokens.remove(last + 1);
                        } else {
                            tokens.set(i, locants);
                        }
                        // Drops the commas and numbers folded into the list; this range lies
                        // before the removed "H" and space, so it is unaffected by them.
                        tokens.subList(i + 1, last + 1).clear();
                        // Refreshes t so the checks below see the new locant or Hydro token.
                        t = tokens.get(i);
                    }
                }
            }
            // Marker tokens are dropped, except the final token of a list of more than one while
            // data mining. The i-- keeps the following token from being skipped.
            if (t.getValue().endsWith("IGNORE!")) {
                if (dataMining && i == tokens.size() - 1 && i > 0) {
                    continue;
                } else
                    tokens.remove(i--);
            }
            // Removes both the marker and its dash at the same index, since the list shifts left
            // after the first removal.
            if (t.isVal("!rac") && tokens.get(i + 1).is("-")) {
                tokens.remove(i);
                tokens.remove(i--);
                continue;
            }
            // Ensures a plain locant list is joined to what follows by a dash, unless a dash or
            // comma already follows.
            if (t instanceof LocantList && ((LocantList) t).getType() == LocantList.SIMPLE_LOCANTS &&
                i + 2 < tokens.size()) {
                Token next1 = tokens.get(i + 1);
                Token next2 = tokens.get(i + 2);
                if (next1.is("-") || next1.is(",")) {
                    // already separated
                } else if (next1.is(" ")) {
                    if (next2.is("-")) {
                        tokens.remove(i + 1);
                    } else if (next2 instanceof LocantList &&
                               ((LocantList) t).getType() == ((LocantList) next2).getType() &&
                               ((LocantList) t).isStereo() == ((LocantList) next2).isStereo()) {
                        // Two same-kind lists separated by a space are merged. The later list is
                        // removed before the space, and i-- revisits the merged list.
                        LocantList locants1 = (LocantList) t;
                        LocantList locants2 = (LocantList) next2;
                        locants1.tryAddLocant(locants2);
                        tokens.remove(i + 2);
                        tokens.remove(i + 1);
                        i--;
                        continue;
                    } else {
                        // Replaces the space with a dash. The continue leaves prev unchanged and
                        // moves on to the new dash.
                        tokens.set(i + 1, new Separator('-'));
                        continue;
                    }
                } else if (next1 instanceof Str || next1 instanceof Number) {
                    tokens.add(i + 1, new Separator('-'));
                    continue;
                }
            }
            // Swaps a Hydro ahead of the locant list before it. A dash is then added after the
            // list unless a separator or another Hydro already follows, and prev becomes the Hydro
            // now standing first.
            if (t instanceof Hydro && prev instanceof LocantList && i + 1 < tokens.size()) {
                tokens.set(i - 1, t);
                tokens.set(i, prev);
                Token next = tokens.get(i + 1);
                if (!next.is("-") && !next.is(",") && !next.is(" ") && !(next instanceof Hydro)) {
                    tokens.add(++i, new Separator('-'));
                }
                prev = t;
                i--;
                continue;
            }
            // A comma between two locant lists, optionally followed by a space, merges them. The
            // later list is removed before the comma, and i -= 2 makes the next pass land on the
            // merged list with prev cleared.
            if (t.is(",") && prev instanceof LocantList) {
                int nextIndex = i + 1;
                Token next = tokens.get(nextIndex);
                if (next.is(" ")) {
                    next = tokens.get(++nextIndex);
                }
                if (next instanceof LocantList) {
                    LocantList locants1 = (LocantList) prev;
                    LocantList locants2 = (LocantList) next;
                    locants1.tryAddLocant(locants2);

                    tokens.remove(nextIndex);
                    tokens.remove(i);

                    i -= 2;
                    prev = null;
                    continue;
                }
            }
            // A dash is inserted before a bracket that directly follows a non-fusion locant list;
            // i++ keeps i on the bracket.
            if ((t instanceof BracketToken) && prev instanceof LocantList && !(prev instanceof FusionDescriptor)) {
                tokens.add(i++, new Separator('-'));
            }
            if ("[ANNULENE]".equals(t.getValue()) && i >= 4 && tokens.get(i - 4).getName().equals("benz")) {
                tokens.set(i - 4, StructureToken.create("benzo", NewStructureLexer.getValue("benzo")));
            }
            // Handles two adjacent locant lists in one of three ways, tried in order: as an index
            // on an atom locant, as a reordering for stereo numbers, or as a bond pair.
            if (t instanceof LocantList && prev instanceof LocantList) {
                LocantList l1 = (LocantList) prev;
                LocantList l2 = (LocantList) t;

                Locant ll1 = l1.getLocant(l1.size() - 1);
                if (ll1 instanceof AtomLocant) {
                    AtomLocant al = (AtomLocant) ll1;
                    // The whole second list is absorbed by the atom locant when setLocantIndex
                    // accepts it.
                    if (al.setLocantIndex(l2)) {
                        tokens.remove(i);
                        i--;
                        continue;
                    }
                }
                if (l2.hasLocant()) {
                    // Produces the order second list, dash, first list. After i++, the next pass
                    // resumes after the first list.
                    if (l2.getLocant(0) instanceof StereoNumber) {
                        tokens.remove(i);
                        tokens.add(i - 1, l2);
                        tokens.add(i, new Separator('-'));
                        i++;
                        continue;
                    }
                }
                Locant ll2 = l2.getSingleLocant();
                // A single locant after a list ending in a simple locant forms a BondNumber, which
                // replaces that last locant; for example, 1 followed by 2 gives a bond between 1
                // and 2.
                if (ll2 != null && ll1 instanceof SimpleLocant) {
                    SimpleLocant locant = (SimpleLocant) ll1;
                    BondNumber bond = new BondNumber(locant, (SimpleLocant) ll2);

                    l1.changeLastLocant(bond);

                    tokens.remove(i);
                    i--;
                    continue;
                }
            }
            // Commas are accepted only when CAS names are enabled; any comma that survives the
            // merges above then fails the parse.
            if (!casNames && t.is(",")) {
                throw new RuntimeException("Comma found when cas names are disabled");
            }

            if (t instanceof RomanNumber && prev instanceof ElementStr) {
                ElementStr e = (ElementStr) prev;
                e.setOxidationState((RomanNumber) t);
                tokens.remove(i);
                i--;
            }

            // An ortho "o" becomes locant 2, built with the extra true flag.
            if (isOrtho(t, i, tokens)) {
                tokens.set(i, t = LocantList.create(new SimpleLocant(2, true)));
            }

            if (t.is("spiro") && i + 1 < tokens.size() && tokens.get(i + 1).is(" ")) {
                tokens.remove(i + 1);
                i--;
            }
            prev = t;
        }
        // A list ending in ion numbering, whether bare or inside brackets, gets a space and an
        // "ion" ending appended, provided it holds more than one token.
        Token last = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
        if (tokens.size() > 1 && isIonNumbering(last)) {
            tokens.add(new Separator(' '));
            tokens.add(new EndingToken("ion", "[ION]"));
        }
        if (last != null && last.is("carbon") && tokens.size() > 1 && tokens.get(tokens.size() - 2).is(" ")) {
            throw new RuntimeException("Not a name");
        }
        return tokens;
    }

    /**
     * True for "o" at the start of the list or right after a space or dash.
     */
    private static boolean isOrtho(Token t, int i, ArrayList<Token> tokens) {
        if (!t.is("o"))
            return false;
        if (i == 0)
            return true;
        if (i > 0) {
            Token before = tokens.get(i - 1);
            return before.is(" ") || before.is("-");
        }
        return false;
    }

    /**
     * Decides whether a multiplier number names a saturated chain. Values below 5, Latin numbers
     * and names ending in "kis" never do, a number at the end of the list always does, and
     * otherwise the following tokens decide.
     */
    private static boolean isAlkane(Number n, ArrayList<Token> tokens, int index) {
        if (n.getData() < 5) {
            return false;
        }

        if (n.getNumberType() == Number.Type.LATIN) {
            return false;
        }

        if (n.name.endsWith("kis")) {
            return false;
        }

        if (index == tokens.size() - 1) {
            return true;
        }

        Token nextToken = tokens.get(index + 1);
        Token nextToken2 = index + 2 < tokens.size() ? tokens.get(index + 2) : null;
        if (nextToken.is("an") || nextToken.is("ane")) {
            return true;
        }
        if (nextToken.is("cyclo")) {
            return false;
        }

        if (nextToken.is("hydro")) {
            return false;
        }
        if (nextToken.getValue().startsWith("!POLY_")) {
            return false;
        }

        if (nextToken instanceof FusionDescriptor)
            return true;

        // An ending after a dash-preceded number counts as a chain. The exception is when the
        // token two back is a locant list with five or more locants, a non-standard valence first
        // locant, or stereo locants.
        if (RevolutionParser.isEnding(nextToken) && index >= 1 && tokens.get(index - 1).is("-")) {
            Token prev = tokens.get(index - 2);
            if (prev instanceof LocantList) {
                LocantList locants = (LocantList) prev;
                if (locants.size() < 5 && !(locants.getLocant(0) instanceof NonStdValenceLocant) &&
                    !locants.isStereo()) {
                    return true;
                }
            } else {
                return true;
            }
        }
        if (nextToken.name == null || nextToken.name.length() == 0) {
            return false;
        }
        char next = nextToken.name.charAt(0);
        char last = n.name.charAt(n.name.length() - 1);
        // A name ending in 'a' followed by a token not starting with '-' is not a chain, unless
        // that token is a Number below 5, or a Number of 5 or more that is neither near the end
        // nor followed by "yl".
        if (last == 'a' &&
            next != '-' &&
            (!(nextToken instanceof Number) || (((Number) nextToken).getData() >= 5 &&
                                                (index >= tokens.size() - 2 || tokens.get(index + 2).is("yl"))))) {
            return false;
        }

        // A token starting with '-' confirms a chain only when locants or a number come after it.
        if (next == '-') {
            if (nextToken2 instanceof LocantList || nextToken2 instanceof Number) {
                return true;
            }
            return false;
        } else if (next == 'a' || next == 'o') {
            if (nextToken.is("al") || nextToken.is("aldehyde") || nextToken.is("amide") || nextToken.is("amino")) {
                return true;
            }
            if (nextToken.is("oxy") || nextToken.is("oic acid") || nextToken.is("oate") || nextToken.is("oyl")) {
                return true;
            }
            if (index >= 1) {
                Token before = tokens.get(index - 1);

                if (before.is("cyclo")) {
                    return true;
                }

                if (nextToken.is("-") || RevolutionParser.isEnding(nextToken) ||
                    ((nextToken instanceof Number) && RevolutionParser.isEnding(nextToken2))) {

                    if (before instanceof Number) {
                        return true;
                    }
                    if (before instanceof BracketToken) {
                        return true;
                    }
                    if ((nextToken.is("al") || nextToken.is("amine") || nextToken.is("ol")) &&
                        (RevolutionParser.cannotBeParent(before) || before instanceof EndingToken ||
                         before.getName().endsWith("o"))) {
                        return true;
                    }
                    if (before.is(" ") && nextToken.is("ol") && nextToken2 != null && nextToken2.is(" ") &&
                        index + 3 < tokens.size() && tokens.get(index + 3).is("ester")) {
                        return true;
                    }
                }
            }
            if (tokens.size() == 2 && RevolutionParser.isEnding(nextToken)) {
                return true;
            }
            return false;
        } else {
            // Any other first character of the next token is read as continuing a chain.
            return true;
        }
    }

    /**
     * Builds a chain structure string: len "C" characters, then the locant section 1 to len joined
     * by ';'. For example, len 5 gives "CCCCC |$loc1,1;2;3;4;5,defConA,loc2$|", where the defConA
     * part is added only for length 5.
     */
    private static Str makeChain(String name, int len) {
        StringBuilder struc = new StringBuilder();
        int i = len;
        while (--i >= 0) {
            struc.append("C");
        }
        struc.append(" |$loc1,");
        int i2 = 0;
        while (++i2 <= len) {
            if (i2 > 1) {
                struc.append(';');
            }
            struc.append(Integer.toString(i2));
        }
        if (len == 5) {
            struc.append(",defConA");
        }
        struc.append(",loc2$|");
        return StructureToken.create(name, struc.toString());
    }

    /**
     * False for an empty list. Otherwise it looks up the last token's name with "a" appended and
     * returns false only when that lookup yields a value ending in '*'.
     */
    public static boolean canBeValidName(ArrayList<Token> tokenList, boolean dataMining) throws NamePrefixException {
        if (tokenList.isEmpty())
            return false;
        Token lastToken = tokenList.get(tokenList.size() - 1);
        String name = lastToken.getName();
        String value = NewStructureLexer.getValue(name + "a");
        return value == null || !value.endsWith("*");
    }

    /**
     * Accepts a bare locant list or a bracket converted by toNumbering, and is true only for the
     * ION_NUMBERING type.
     */
    private static boolean isIonNumbering(Token token) {
        LocantList numbering = null;
        if (token instanceof LocantList) {
            numbering = (LocantList) token;
        }
        if (token instanceof BracketToken) {
            numbering = ((BracketToken) token).toNumbering();
        }
        return numbering != null && numbering.getType() == LocantList.ION_NUMBERING;
    }
}
