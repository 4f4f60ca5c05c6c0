/*
 * Splits a chemical name into a list of Token objects for the later structure-building stages. The
 * static parse method builds a lexer over a PreLexer-normalized copy of the name. It then runs the
 * recursive parseName(char), which consumes brackets, separators, locant lists, ratios, racemic
 * markers and dictionary text. Afterwards it numbers the tokens and passes them through
 * PostLexer.fix and a validity check. Locant parsing shares the mutable fields num, primes, locant
 * and ringNumbering across parseLocantList, parseOneLocant, parsePrimes and makeLocantObject, so
 * those calls must run in that order for each locant. The dataMining flag loosens several checks,
 * such as dash and bracket substitutes and stray closing brackets, and it turns off license
 * reporting.
 */
package beldetia.naming.n2s.lex;

import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.CisTrans;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.FusionDescriptor;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.IonNumber;
import beldetia.naming.n2s.lex.data.LambdaValence;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.NewStructureLexer;
import beldetia.naming.n2s.lex.data.NonStdValenceLocant;
import beldetia.naming.n2s.lex.data.PostLexer;
import beldetia.naming.n2s.lex.data.RatioToken;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SingleFusion;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.SpecialStr;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Token;

import java.io.Reader;
import java.util.ArrayList;

/**
 * Holds the read position and per-locant state for one name, so an instance is meant to lex a
 * single input.
 */
public class NameLexer extends Lexer {
    /**
     * Kept so alreadyLexed can map consumed normalized text back onto the text the caller passed
     * in.
     */
    private final String originalName;
    /**
     * When true, several characters are accepted as substitutes ('~' or '_' for a dash; ')', 'J',
     * 'j', 'l' for ']'), stray closers are tolerated, and license reporting is skipped.
     */
    private final boolean dataMining;

    /**
     * Entry point; any NameFormatException from lexing or from the post-lexing validity check
     * propagates to the caller.
     */
    public static ArrayList<Token> parse(String name, boolean dataMining) throws NameFormatException {
        return new NameLexer(name, dataMining).parseName();
    }

    /**
     * The source reads the PreLexer output, not the raw name, so every position inside the lexer
     * refers to the normalized text.
     */
    NameLexer(String name, boolean dataMining) {
        super(new StringSource(preParse(name)));
        this.dataMining = dataMining;
        originalName = name;
    }

    @Override
    String alreadyLexed() {
        // The superclass reports the consumed part of the normalized text; PreLexer.undo turns it
        // into the matching part of the original name, so error messages quote what the user
        // typed.
        String res = super.alreadyLexed();
        return PreLexer.undo(originalName, res);
    }

    /**
     * Read once from the global options; when set, running out of input inside an open bracket is
     * accepted at the end of parseName(char).
     */
    private final boolean casNames = N2S.getOptions().casNames;
    /**
     * num is the integer part of the locant being read, -1 when no number was read; primes counts
     * prime marks, with '"' worth 2 and '\'' worth 1.
     */
    int num, primes;
    /**
     * Locant built so far for the current position; parseOneLocant resets it first, and it stays
     * null when only a plain number was read, in which case makeLocantObject builds one from num.
     */
    Locant locant;
    /**
     * Set once a superscript, caret or dotted ring number appears in the current list; it lets '.'
     * act as a separator and enables readMessedUpVonBayer.
     */
    boolean ringNumbering;

    private static String preParse(String name) {
        name = PreLexer.preParseName(name);
        return name;
    }

    /**
     * The '\0' argument means no enclosing bracket, so the loop runs to end of input.
     */
    private ArrayList<Token> parseName() throws NameFormatException {
        ArrayList<Token> tokens = parseName('\0');
        // Positions are assigned before PostLexer.fix, so they reflect the order the tokens were
        // lexed in.
        savePositions(tokens);
        tokens = PostLexer.fix(tokens, dataMining);
        if (!PostLexer.canBeValidName(tokens, dataMining))
            throw new NameImportException("Invalid name: " + source.getReadText());
        return tokens;

    }

    /**
     * Positions are 1-based: the first token gets 1, the second 2, and so on.
     */
    private void savePositions(ArrayList<Token> tokens) {
        int position = 0;
        for (Token t : tokens) {
            ++position;
            t.setPosition(position);
        }
    }

    /**
     * Reads tokens until the closer close is consumed or input ends; nested brackets recurse
     * through parseBracket with their own closer. On each pass the alternatives are tried in a
     * fixed order: closer, spaces, fused locants, comma, racemic markers, dictionary text,
     * locants, ratios, then single characters. Anything unmatched raises an error.
     */
    private ArrayList<Token> parseName(char close) throws NameFormatException {
        ArrayList<Token> res = new ArrayList<Token>();
        while (source.hasMore()) {
            // Checked first on every pass so a bracket ends before any token parser can consume
            // its closer; a trailing space token is dropped so brackets carry no final separator.
            if (closeBracket(close, res)) {
                if (res.size() > 0 && res.get(res.size() - 1).is(" "))
                    res.remove(res.size() - 1);
                return res;
            }
            // A run of spaces becomes a single separator, and none is added if the spaces sit
            // directly before the closer.
            if (read(' ')) {
                skipSpaces();
                if (closeBracket(close, res))
                    return res;
                res.add(new Separator(' '));
            }
            // Tried before the comma and bracket cases because "[a,b]" and "/a,b/" start with
            // characters those cases would otherwise take.
            if (parseFusedLocants(res))
                continue;
            if (read(','))
                res.add(Separator.comma);
            else if (ignoreIrrelevantCharacters(res))
                ;
            else {
                // Letters go to the dictionary lookup first; a token whose value starts with
                // "!BREAK_" ends the current bracket. In data-mining mode an 'l' inside a bracket
                // ends it, matching isCloseSquareBracket.
                if (Character.isLetter(peek())) {
                    if (parseText(res)) {
                        if (close != '\0' && res.get(res.size() - 1).getValue().startsWith("!BREAK_"))
                            return res;
                        continue;
                    }
                    if (close != '\0' && dataMining && read('l'))
                        return res;
                }
                // These three all may start with '(' and must run before the generic '(' case so
                // "(1:1)", "(0)" and "(+2" style input are not taken as brackets.
                if (parseLocants(res, close) || parseRatio(res) || parseRomanNumeral(res)) {
                    // consumed by the parsers in the condition
                } else if (read('{'))
                    parseBracket(res, '{', '}');
                else if (read('(')) {
                    // (8CI), (9CI) and similar markers are skipped
                    if (read("8CI)") || read("VAN8CI)") || read("van 8CI)") || read("9CI)") || read("VAN9CI)") || read("van 9CI)") || read("8CI9CI)") || read("8CI 9CI)") || read("VAN8CI9CI)") || read("7CI,8CI)") || read("8CI,9CI)") || read("7CI,9CI)") || read("van,8CI,9CI)")) {
                        // The marker is dropped along with any space tokens in front of it, so it
                        // leaves no trace in the token list.
                        while (!res.isEmpty() && res.get(res.size() - 1).is(" "))
                            res.remove(res.size() - 1); //remove previous whitespace
                    } else
                        parseBracket(res, '(', ')');
                } else if (read('['))
                    parseBracket(res, '[', ']');
                else if (read('-') || dataMining && (read('~') || read('_'))) {
                    // Inside a bracket, a dash followed by a comma ends the bracket.
                    if (close != '\0' && read(','))
                        return res;
                    // prev() is the dash just consumed, so this swallows one repeated dash;
                    // "2--methyl" yields a single dash separator.
                    read(prev());
                    res.add(new Separator('-'));
                } else if (read("rel-")) {
                    // Sets a global state flag only; no token is emitted.
                    N2S.getState().rel = true;
                } else if (read("$l")) {
                    // "$l" is followed by a value that parseLambda reads, either as a plain number
                    // or as a bracketed one after '^'; the result is wrapped in a one-locant list
                    // so later stages see an ordinary locant token.
                    int valence = parseLambda();
                    LocantList l = new LocantList();
                    l.tryAddLocant(new LambdaValence(valence));
                    res.add(l);
                } else if (read('λ') || read("lambda")) {
                    skipSpaces();
                    int valence = readCodedInt();
                    LocantList l = new LocantList();
                    l.tryAddLocant(new LambdaValence(valence));
                    res.add(l);
                } else if (read('\u200B'))
                    res.add(new Separator('\u200B'));
                else if (read('/'))
                    res.add(new Separator('/'));
                else if (read('‾') || read('+'))
                    throw new NamePrefixException(source.getReadText());
                else if ("ja".equals(N2S.getState().language) && read('H'))
                    res.add(new SpecialStr("H"));
                else {
                    // The reported token runs up to the first offset where the dictionary
                    // recognizes text again; a token starting with a letter gives
                    // UnknownTokenException. Otherwise the whole remainder is reported. Both
                    // strings are checked for missing language licenses first.
                    String token = unknownToken();
                    checkMissingLanguageLicense(token);
                    char firstUnknown = token.charAt(0);
                    if (Character.isLetter(firstUnknown))
                        throw new UnknownTokenException(token, alreadyLexed());
                    String remainder = source.remainder();
                    checkMissingLanguageLicense(remainder);
                    throw new NameImportException("Unrecognized name format: '" + remainder + "'");
                }
            }
        }

        // Input ended inside a bracket. Unless CAS names are enabled, this is accepted only at end
        // of line when the read text contains a doubled opening bracket such as "(("; otherwise a
        // NamePrefixException is raised.
        if (close != '\0' && !casNames) {
            char open = correspondingOpeningBracket(close);
            if (!(eol() && source.getReadText().contains(open + "" + open)))
                throw new NamePrefixException(alreadyLexed());
        }


        return res;
    }


    /**
     * Longer numerals are tested before their prefixes, such as "(IV)" before "(I)" and "(VIII)"
     * before "(VII)", and each pattern must include the closing parenthesis. Only "(0)" yields a
     * RomanNumber token.
     */
    private boolean parseRomanNumeral(ArrayList<Token> res) throws NamePrefixException {
        if (peek() != '(')
            return false;
        int value;
        if (read("(IV)")) value = 4;
        else if (read("(III)")) value = 3;
        else if (read("(II)")) value = 2;
        else if (read("(I)")) value = 1;
        else if (read("(IX)")) value = 9;
        else if (read("(VIII)")) value = 8;
        else if (read("(VII)")) value = 7;
        else if (read("(VI)")) value = 6;
        else if (read("(V)")) value = 5;
        else if (read("(0)")) value = 0;
        else return false;
        // Any non-zero numeral ends lexing with a NamePrefixException carrying the text read so
        // far.
        if (value != 0) throw new NamePrefixException(alreadyLexed());
        res.add(new RomanNumber(value));
        return true;
    }

    /**
     * Returns true when the expected closer is read. A different closer is an error in strict
     * mode. In data-mining mode it ends any open bracket; at top level it is consumed and ignored,
     * unless the only token so far is a LocantList and a space follows.
     */
    private boolean closeBracket(char close, ArrayList<Token> res) {
        if (read(close))
            return true;
        if (read(')') || read('}') || read(']'))
            if (!dataMining) {
                if (close == '\0')
                    throw new NameImportException("Closing bracket with no corresponding opening bracket: " + prev());
                throw new NameImportException("Mismatched brackets: " + correspondingOpeningBracket(close) + "..." + prev());
            } else {
                if (close != '\0')
                    return true;
                if (res.size() == 1 && peek() == ' ') {
                    Token token = res.get(0);
                    if (token instanceof LocantList) {
                        throw new NameImportException("Missing opening bracket");
                    }
                }
            }
        return false;
    }

    /**
     * Accepts only the three closers used by parseBracket; any other character throws.
     */
    private char correspondingOpeningBracket(char close) {
        switch (close) {
            case '}':
                return '{';
            case ')':
                return '(';
            case ']':
                return '[';
        }
        throw new RuntimeException("Not a bracket: " + close);
    }

    /**
     * In data-mining mode ')', 'J', 'j' and 'l' also count as the closer of a fused-letter
     * bracket.
     */
    private boolean isCloseSquareBracket(char c) {
        if (c == ']')
            return true;
        if (!dataMining)
            return false;
        return c == ')' || c == 'J' || c == 'j' || c == 'l';
    }

    /**
     * Consumes racemic or sign markers such as "(+)" or "(±)" without emitting a token.
     */
    private boolean ignoreIrrelevantCharacters(ArrayList<Token> tokens) {
        if (read("(+)")
                || read("(-)")
                || read("(+ )")
                || read("( +)")
                || read("(- )")
                || read("( -)")
                || read("(+/-)")
                || read("(+-)")
                || read("(+ -)")
                || read("(.+-.)")
                || read("(.+ -.)")
                || read("(±)")
            ) {
            // If no space follows the marker, a single dash is consumed instead, so "(±)-2-…"
            // continues at "2".
            if (!read(' '))
                if (read('-')) ;
            return true;
        }

        return false;
    }

    /**
     * Looks at the last token, or at the one before it when the last is a dash separator, so "D-"
     * style prefixes are also seen after "(R)-".
     */
    private boolean endsWithStereo(ArrayList<Token> tokens) {
        if (tokens.isEmpty())
            return false;
        Token last = tokens.get(tokens.size() - 1);
        if (last.is("-") && tokens.size() >= 2)
            last = tokens.get(tokens.size() - 2);
        return isStereo(last);

    }

    private boolean isStereo(Token token) {
        if (!(token instanceof LocantList))
            return false;
        LocantList l = (LocantList)token;
        return l.isStereo();
    }

    /**
     * The nested parse returns either when the closer was read or when input ran out; comparing
     * prev() with close tells which, and the BracketToken records it. Brackets that closed with
     * nothing inside throw.
     */
    private void parseBracket(ArrayList<Token> res, char open, char close)
            throws NameFormatException {
        skipSpaces();
        ArrayList<Token> inside = parseName(close);
        if (avoidBrackets(inside, res, open, close)) {
            res.addAll(inside);
        } else {
            boolean closed = prev() == close;
            if (inside.isEmpty() && closed)
                throw new RuntimeException("Empty brackets");
            res.add(new BracketToken(open, close, inside, closed));
        }
    }

    /**
     * Decides whether bracket contents are spliced straight into the outer list. This happens for
     * locant-separator-locant, for all-Hydro contents, and for a lone FusionDescriptor, type-12
     * token (not in square brackets) or Hydro. It also happens for a lone type-0 token whose
     * preceding token is neither an EndingToken nor a Separator.
     */
    private boolean avoidBrackets(ArrayList<Token> inside,
                                  ArrayList<Token> res, char open, char close) {
        if (inside.size() == 3 &&
                inside.get(0) instanceof LocantList &&
                inside.get(1) instanceof Separator &&
                inside.get(2) instanceof LocantList)
            return true;
        if (allHydro(inside))
            return true;
        if (inside.size() != 1)
            return false;
        Token t = inside.get(0);
        if (t instanceof FusionDescriptor)
            return true;
        // The token is cast to LocantList; a single locant is replaced by its StereoNumber form
        // when one exists, and the bracket characters are stored on the list since no BracketToken
        // will wrap it.
        if (t.getType() == 12 && open != '[') {
            LocantList ll = (LocantList)t;
            if (ll.size() == 1) {
                Locant l = ll.getLocant(0);
                StereoNumber sn = l.toStereoNumber();
                if (sn != null)
                    ll.getLocantsList().set(0, sn);
            }
            ll.setBrackets(open, close);
            return true;
        }
        if (t instanceof Hydro)
            return true;
        // For example, a lone type-0 token in "(…)" right after a dash separator keeps its
        // brackets, while the same token at the start of the name is spliced in.
        return (res.size() == 0 ||
                    !(res.get(res.size() - 1) instanceof EndingToken) &&
                    !(res.get(res.size() - 1) instanceof Separator)
                ) &&
                t.getType() == 0;
    }

    /**
     * An empty list returns false, so empty brackets are not spliced through this rule.
     */
    private boolean allHydro(ArrayList<Token> tokens) {
        if (tokens.isEmpty())
            return false;
        for (Token inside : tokens) {
            if (!(inside instanceof Hydro))
                return false;
        }
        return true;
    }

    /**
     * Word-style locants are tried before numeric ones. Locant.ignoredLocant means the text was
     * consumed but produces no token.
     */
    private boolean parseLocants(ArrayList<Token> res, char close) {
        Locant specialLocant = parseSpecialLocant(res);
        if (specialLocant == Locant.ignoredLocant)
            return true;
        if (specialLocant == null)
            return parseLocantList(res, close);
        LocantList l = new LocantList();
        l.tryAddLocant(specialLocant);
        res.add(l);
        // Patterns such as "sym-" consume their dash; stepping back lets the main loop emit it as
        // a separator token.
        if (prev() == '-')
            source.move(-1);
        return true;
    }

    /**
     * Builds one LocantList from comma-separated locants, also accepting '.' once ring numbering
     * started and ':' after an even, non-zero count. It resets the shared fields first.
     * parseOneLocant returns true only after consuming a percentage; otherwise the num and locant
     * fields show whether a locant was read.
     */
    boolean parseLocantList(ArrayList<Token> res, char close) {
        boolean foundSomething = false;
        ringNumbering = false;
        boolean complexLocant = false;
        LocantList l = new LocantList();
        locant = null;
        while (source.hasMore()) {
            if (parseOneLocant(res, close, l)) {
                foundSomething = true;
                continue;
            }
            // Inside a bracket, a second locant followed by "-<letter><closer>" is a fusion. For
            // "[1,2-b]" the list holds 1, the current locant is 2, and the result is a
            // FusionDescriptor with SingleFusion(1, 2, 'b').
            if (num != -1 || locant != null) {
                makeLocantObject();
                // 3-1,1:1-...
                if (peek() == '-' &&
                        l.getLocantsList().size() == 1 &&
                        lookaheadFusion(close)) {
                    read();
                    skipSpaces();
                    char letter = read();
                    int locant1 = l.getLocant(0).getValue();
                    int locant2 = locant.getValue();
                    res.add(new FusionDescriptor(new SingleFusion(
                            locant1, locant2, letter)));
                    return true;
                }
                addLocant(l, locant);
            } else if (!(read(',') || ringNumbering && read('.')))
                if (l.getLocantsList().size() > 0 &&
                        l.getLocantsList().size() % 2 == 0 &&
                        read(':')) {
                    // Locants are later paired by position, so "1,2:3,4" becomes
                    // ComplexLocant(1,2) and ComplexLocant(3,4).
                    complexLocant = true;
                } else break;
            else {
                skipSpaces();
            }
        }
        if (complexLocant) { // 6:6
            l = makeComplexLocant(l);
        }

        // A single locant directly followed by H, h, "(H)" or "-H" (as in "2H") becomes a Hydro
        // token; a following comma and spaces are consumed with it.
        if (l.size() == 1 &&
                (read('H') || read('h') || read("(H)") || read("-H"))) {
            Hydro h = new Hydro(l);
            res.add(h);
            read(',');
            skipSpaces();
            return true;
        }

        if (l.hasLocant()) {
            res.add(l);
            return true;
        }

        // Reaching here with no locants means only a percentage was consumed, or nothing at all.
        return foundSomething;
    }

    /**
     * peek(0) is the dash; the fused letter sits at offset 1, or 2 after one space, and the closer
     * must follow it, optionally after one more space.
     */
    private boolean lookaheadFusion(char close) {
        int next = 1;
        if (peek(next) == ' ')
            ++next;
        return isFusedLetter(peek(next)) && peekAllowingSpace(next + 1, close);
    }

    private boolean peekAllowingSpace(int i, char expected) {
        char c = peek(i);
        if (c == expected)
            return true;
        if (c == ' ' && peek(i + 1) == expected)
            return true;
        return false;
    }

    private void addLocant(LocantList list, Locant locant) {
        list.addLocant(locant);
    }

    /**
     * With an already-built locant the primes are passed to setParent; otherwise num and primes
     * produce a RingNumber under ring numbering or a SimpleLocant.
     */
    private void makeLocantObject() {
        if (locant != null) {
            locant.setParent(primes);
        } else {
            if (ringNumbering)
                locant = new RingNumber(num);
            else
                locant = new SimpleLocant(num, primes);
        }
    }

    /**
     * Reads one locant outside any list or bracket, with no token list or previous locants
     * supplied, and builds it regardless of whether a number was found.
     */
    Locant parseLocant() {
        parseOneLocant(null, '\0', null);
        makeLocantObject();
        return locant;
    }

    /**
     * Tries, in order: Greek letter, signed charge after '(', inline ring numbers, number with
     * superscripts, percentage, alkyl range, o/m/p, atom locant, letter suffix, caret ring number,
     * stereo letter, then number suffixes. Early alternatives return as soon as they set locant.
     */
    @SuppressWarnings("null")
    private boolean parseOneLocant(ArrayList<Token> res, final char close, LocantList previousLocants) {
        // A Greek letter completes the locant apart from any primes that follow it.
        locant = parseGreekLetter();
        if (locant != null) {
            primes = parsePrimes();
            if (primes != 0)
                locant.setPrimes(primes);
            return false;
        }
        // Only directly after '(' does a sign start a charge, so "(+2" gives IonNumber(2) and
        // "(-1" gives IonNumber(-1).
        if (prev() == '(' && read('+')) {
            int charge = readInt();
            skipSpaces();
            locant = new IonNumber(charge);
            return false;
        }
        if (prev() == '(' && read('-')) {
            int charge = readInt();
            skipSpaces();
            locant = new IonNumber(-charge);
            return false;
        }
        if (readMessedUpVonBayer())
            return false;
        // Under ring numbering, a number starting with '0' that reads as positive becomes
        // RingNumber(0, num); a value of 0 falls through with num = 0.
        if (ringNumbering && peek() == '0') {
            num = readOptionalInt();
            if (num > 0) {
                locant = new RingNumber(0, num);
                return false;
            }
        } else
            num = readOptionalInt();
        // Superscript digits right after the number form a ring number: one superscript gives
        // RingNumber(num, sup), and a comma plus a second superscript gives RingNumber(num, sup,
        // sup2).
        if (num != -1) {
            int sup = readOptionalSuperscriptInt();
            if (sup != -1) {
                if (read(',')) {
                    int sup2 = readOptionalSuperscriptInt();
                    if (sup2 == -1)
                        throw new NameImportException("Expected second superscript number");
                    locant = new RingNumber(num, sup, sup2);
                    return false;
                } else {
                    locant = new RingNumber(num, sup);
                    return false;
                }
            }
        }

        if (num != -1) {
            skipSpaces();
            // In strict mode a percentage must end the input; preceding space and comma tokens are
            // removed, and returning true drops the number without a locant.
            if (!dataMining && (read('%') || read("+%"))) {
                if (!eol())
                    throw new RuntimeException("Percentage");
                while (!res.isEmpty()) {
                    Token last = res.get(res.size() - 1);
                    if (!last.is(" ") && !last.is(","))
                        break;
                    res.remove(res.size() - 1);
                }
                return true;
            }
        }

        readNMCAlkylRange(res);

        // Only when no number was read: ortho/o maps to 2, meta/m to 3 and para/p to 4, each as a
        // SimpleLocant built with the true flag.
        if (num == -1)
            if (
                    read("ortho", "-", ",", " ") ||
                            read("o", "-", ",", "'", " ") ||
                            readToEnd("o")
                    )
                locant = new SimpleLocant(2, true);
            else if (
                    read("meta", "-", ",", " ") ||
                            read("m", "-", ",", "'", " ") ||
                            readToEnd("m")
                    )
                locant = new SimpleLocant(3, true);
            else if (
                    read("para", "-", ",", " ") ||
                            read("p", "-", ",", "'", " ") ||
                            readToEnd("p")
                    )
                locant = new SimpleLocant(4, true);
        // Atom locant: the letter must be one of CNOPS (or c/n), followed by a character
        // isAtomLocant accepts; lowercase n and c are normalized to uppercase.
        if (num == -1 && locant == null && isAtomLocant(peek(), 1, true)) {
            char atom = read();
            if (atom == 'n') atom = 'N';
            else if (atom == 'c') atom = 'C';
            skipSpaces();
            num = readOptionalInt();
            // "Ci-" is read as carbon 1: the 'i' is consumed and num becomes 1.
            if (num == -1 && isDashOCR(peek(1)) && read('i')) {
                num = 1;
            }
            // Also accepts "(sup 2)" and numbers wrapped in '*' or '~', such as "*2*", as the atom
            // number.
            if (num == -1 && read("(sup")) {
                skipSpaces();
                num = readInt();
                mustRead(')');
            }
            if (num == -1 && (lookahead('*') || lookahead('~'))) {
                char separator = read();
                num = readInt();
                mustRead(separator);
            }
            // A range: a carbon number followed by a dash (with optional spaces) and a non-zero
            // digit, or, by operator precedence, " to " and a digit after any atom. For "C1-4" the
            // tokens [C1] and a dash are emitted, and num becomes 4, which then yields locant C4
            // below.
            if (atom == 'C' && num != -1 && (isDashOCR(peek()) && isNumOCR(peek(1)) && peek(1) != '0'
                || (peek("- ") || peek("_ ")) && isNumOCR(peek(2)) && peek(2) != '0'
                || (peek(" - ") || peek(" _ ")) && isNumOCR(peek(3)) && peek(3) != '0')
                || peek(" to ") && isNumOCR(peek(4))
            ) {
                res.add(LocantList.create(AtomLocant.create(num, atom)));
                if (!read(" to ")) {
                    skipSpaces();
                    char sep = read();
                    assert isDashOCR(sep);
                }
                res.add(Separator.dash());
                skipSpaces();
                num = readIntOCR();
            }

            if (atom == 'C' && num != -1)
                optional(read("的"));

            // With no number, a Greek letter after the atom wraps into AtomLocant, "S(-)" or
            // "S(+)" yields StereoNumber.S, and otherwise a bare atom locant is built.
            if (num == -1)
                locant = parseGreekLetter();
            if (locant != null)
                locant = new AtomLocant(locant, atom);
            else if (num == -1)
                if (atom == 'S' && (read("(-)") || read("(+)")))
                        locant = StereoNumber.S;
                else locant = AtomLocant.create(atom);
            else
                locant = AtomLocant.create(num, atom);
        }
        primes = parsePrimes();
        // A letter a–g after the number (not 'e', which stereoLetter accepts in lowercase) becomes
        // part of the value when the next char is not a lowercase letter, or is r or s. "1a" gives
        // 101 and "2b" gives 202.
        if (num != -1 && peek() >= 'a' && peek() < 'h' && peek() != 'e') {
            char next = peek(1);
            if (!isLatinLowerCase(next) || next == 'r' || next == 's') {
                num *= 100;
                num += read() - 'a' + 1; // 1a, 1b, ...
            }
        }
        // Primes may come before or after the letter suffix, as in "1'a" or "1a'".
        if (primes == 0) { // primes after the letter suffix, e.g. 1a'
            primes = parsePrimes();
        }
        // A caret starts ring numbering, so later '.' separators and inline forms are accepted in
        // this list.
        if (read('^')) {
            ringNumbering = true;
            if (num == -1)
                throw new NameImportException("Unexpected superscript");
            locant = parseRingNumbering(num);
        }

        // With no number, "S" followed by another stereo letter is read as a pair: for "SR",
        // stereo2 is 'R', num becomes 5 and stereo becomes 'R'.
        char stereo = stereoLetter(num > 0);
        // 3SR
        if (num == -1 && stereo == 'S') {
            char stereo2 = stereoLetter(true);
            if (stereo2 != '\0') {
                num = 5;
                stereo = stereo2;
            }
        }
        // A number followed by "(R)" or "(S)" produces its stereo locant as a separate list token;
        // locant is then cleared so the number itself continues as a plain locant.
        boolean duplicateLocant = false;
        if (num != -1 && stereo == '\0') {
            if (read("(R)"))
                stereo = 'R';
            else if (read("(S)"))
                stereo = 'S';
            duplicateLocant = true;
        }
        // R, S, r and s may carry a '*' marking relative configuration. With no number the
        // StereoNumber gets num 1 and the empty flag, and with a locant already built it wraps
        // that locant.
        if (stereo > '\0') {
            skipSpaces();
            boolean relative = false;
            if ("RSrs".indexOf(stereo) != -1)
                if (read('*'))
                    relative = true;
            if (locant != null)
                locant = new StereoNumber(locant, stereo, relative);
            else {
                boolean empty = num == -1;
                if (num == -1)
                    num = 1;
                locant = new StereoNumber(num, stereo, relative, empty);
            }
            if (read("-cis"))
                ((StereoNumber) (locant)).setExtraCis();
            else if (read("-trans"))
                ((StereoNumber) (locant)).setExtraTrans();
            if (duplicateLocant) {
                res.add(LocantList.simpleList(locant));
                locant = null;
            }
        }
        // Suffixes on a plain number: '+' gives a positive charge and '-' before ')' a negative
        // one, as in "(2-)". A dash plus atom letter makes an atom locant and applies the same
        // atom to earlier simple locants, so "1,2-O-" turns both into O-locants.
        if (locant == null && num != -1) {
            if (read('+'))
                locant = new IonNumber(num);
            else if (peek(1) == ')' && read('-'))
                locant = new IonNumber(-num);
            else if (isAtomLocant(peek(1), 2, false) && read('-')) {
                char atom = read();
                locant = AtomLocant.create(num, primes, atom);
                addAtomToPreviousLocants(atom, previousLocants);
            } else if (read("$l")) {
                int valence = parseLambda();
                locant = new NonStdValenceLocant(num, 0, valence);
            } else if (read('λ') || read("lambda") || read("-lambda")) {
                skipSpaces();
                int valence = readCodedInt();
                locant = new NonStdValenceLocant(num, 0, valence);
            } else if (read('α') || peek("-α)") && read("-α"))
                locant = new SimpleLocant(num, 'a');
            else if (read('β') || peek("-β)") && read("-β"))
                locant = new SimpleLocant(num, 'b');
            else if (read("-cis"))
                locant = addCisTrans(previousLocants, true);
            else if (read("-trans"))
                locant = addCisTrans(previousLocants, false);
            else if (read("-exo"))
                locant = new StereoNumber(num, "exo");
            else if (read("-endo"))
                locant = new StereoNumber(num, "endo");
            else if (peek() == '.' && close != '\0' && locant == null) {
                // Inside brackets, a number followed by '.' starts dotted ring numbering.
                locant = new RingNumber(num);
                ringNumbering = true;
            }
        }
        return false;
    }

    /**
     * Handles "<n>-<m>C": when the two previous tokens are a simple LocantList and a dash, both
     * numbers become carbon locants. The 'C' is read before the token checks, so it is consumed
     * even when they fail.
     */
    private void readNMCAlkylRange(ArrayList<Token> res) {
        if (num == -1 || res.size() < 2)
            return;
        if (peek() != 'C')
            return;
        char c = read();
        assert c == 'C';
        if (!res.get(res.size() - 1).is("-"))
            return;
        if (!(res.get(res.size() - 2) instanceof LocantList))
            return;
        int previous = ((LocantList)res.get(res.size() - 2)).getSimpleLocantValue();
        if (previous < 0)
            return;
        res.set(res.size() - 2, LocantList.create(AtomLocant.create(previous, c)));
        locant = AtomLocant.create(num, c);
    }

    /**
     * If the list so far holds exactly one non-stereo locant, that locant and the current number
     * become one CisTrans. For "2,3-cis", 2 and 3 are paired, and num is reset so no extra locant
     * is added. Otherwise a StereoNumber tagged "cis" or "trans" is returned.
     */
    private Locant addCisTrans(LocantList previousLocants, boolean isCis) {
        if (previousLocants.size() == 1) {
            Locant locant1 = previousLocants.getLocant(0);
            if (!locant1.isStereo()) {
                Locant locant2 = new SimpleLocant(num);
                CisTrans cisTrans = new CisTrans(isCis, locant1, locant2);
                previousLocants.getLocantsList().set(0, cisTrans);
                num = -1;
                return null;
            }
        }
        if (isCis)
            return new StereoNumber(num, "cis");
        else
            return new StereoNumber(num, "trans");
    }

    /**
     * Only SimpleLocant entries are rewrapped; entries of other locant types keep their type.
     */
    private void addAtomToPreviousLocants(char atom, LocantList previousLocants) {
        if (previousLocants == null)
            return;
        ArrayList<Locant> locants = previousLocants.getLocantsList();
        for (int i = 0; i < locants.size(); ++i) {
            Locant locant = locants.get(i);
            if (locant instanceof SimpleLocant) {
                locants.set(i, new AtomLocant(locant, atom));
            }
        }
    }


    private boolean isDashOCR(char c) {
        return c == '-' || c == '_';
    }

    private boolean isNumOCR(char peek) {
        if (peek >= '0' && peek <= '9') return true;
        if (peek >= '\u2080' && peek <= '\u2089') return true; // subscript
        if (ocrDigit(peek) >= 0) return true; // characters misread for digits
        return false;
    }

    // ring numbers written inline without superscripts, e.g. 12,3 or 1 2 3]
    private boolean readMessedUpVonBayer() {
        // Only active under ring numbering. "12,3" gives RingNumber(1,2,3) and "123,4" gives
        // RingNumber(1,23,4); a space after the separator is skipped. Three digits before ']' give
        // one digit each, and the bracket is left unread.
        if (!ringNumbering)
            return false;
        char c0 = peek(0);
        char c1 = peek(1);
        char c2 = peek(2);
        char c3 = peek(3);
        if (c3 == ' ') c3 = peek(4);
        if (Util.isDigit(c0) && Util.isDigit(c1)) {
            if ((isCommaLike(c2) && Util.isDigit(c3)) ||
                    (Util.isDigit(c2) && isCommaLike(c3))
                    ) {
                char c = read();
                assert c == c0;
                int n0 = c - '0';
                int n1 = readInt();
                c = read();
                assert isCommaLike(c);
                skipSpaces();
                int n2 = readInt();
                locant = new RingNumber(n0, n1, n2);
                return true;
            } else if (Util.isDigit(c2) && c3 == ']') {
                char c = read();
                assert c == c0;
                read();
                read();
                int n0 = c0 - '0';
                int n1 = c1 - '0';
                int n2 = c2 - '0';
                locant = new RingNumber(n0, n1, n2);
                return true;
            }
        }
        return false;
    }

    private boolean isCommaLike(char c) {
        return c == ',' || c == '\'';
    }

    /**
     * Greek letters map to the top of the int range: ω is Integer.MAX_VALUE, then γ, β and α count
     * down by one. A Latin a/A or c followed by a dash stands for α or γ, but b/B with a dash
     * gives AtomLocant.B.
     */
    private Locant parseGreekLetter() {
        if (read('α') ||
                peek(1) == '-' && !eol(2) && (read('a') || read('A'))) {
            return new SimpleLocant(Integer.MAX_VALUE - 3);
        }
        if (read('β'))
            return new SimpleLocant(Integer.MAX_VALUE - 2);
        if (peek(1) == '-' && !eol(2) && (read('b') || read('B')))
            return AtomLocant.B;
        if (read('γ') ||
                readBeforeSymbol("gamma") ||
                peek(1) == '-' && !eol(2) && read('c')
                )
            return new SimpleLocant(Integer.MAX_VALUE - 1);
        if (read("ω"))
            return new SimpleLocant(Integer.MAX_VALUE);
        return null;
    }

    /**
     * Persists for the whole lexer: once an "RS" pair was read, a later "SR" or "S/R" is also read
     * as '?'.
     */
    private boolean hadRS = false;

    /**
     * Returns '?' for combined R/S and '‽' for E/Z, and 0 when no stereo letter is present. A
     * lowercase letter is accepted only when no letter follows, and, without a number, only when
     * no letter precedes it.
     */
    private char stereoLetter(boolean hasNumber) {
        if ("EZRS".indexOf(peek()) != -1) {
            char res = read();
            // RS, R/S and (without a number) R,S
            if (res == 'R' &&
                    (read('S') ||
                            read("/S") ||
                            !hasNumber && read(",S"))) {
                res = '?';
                hadRS = true;
            }
            if (hadRS && res == 'S' &&
                    (read('R') ||
                            read("/R")))
                res = '?';
            // E/Z
            if (res == 'E' && (read('Z') || read("/Z")))
                res = '‽';
            return res;
        }
        // lowercase allowed only when followed by non-letter
        if ("ezrs".indexOf(peek()) != -1 &&
                !Character.isLetter(peek(1)))
            if (hasNumber || !Character.isLetter(peek(-1)))
                return read();
        if (peek("all-")) {
            if (read("all-E"))
                return 'E';
            if (read("all-Z"))
                return 'Z';
            if (read("all-R"))
                return 'R';
            if (read("all-S"))
                return 'S';
        }
        return 0;
    }

    /**
     * Counts only after a number or locant; double quotes are read before apostrophes, so "\"'"
     * gives 3.
     */
    private int parsePrimes() {
        int primes = 0;
        if (num != -1 || locant != null) {
            while (read('"')) primes += 2;
            while (read('\'')) ++primes;
        }
        if (primes != 0)
            skipSpaces();
        return primes;
    }

    private static boolean isLatinLowerCase(char c) {
        return c >= 'a' && c <= 'z';
    }

    /**
     * Every pattern ending in '-' goes through readDashed, so "cis -" also matches. "D-" cannot
     * match the start of "DL-" because the dash must follow directly (or after one space).
     */
    private Locant parseSpecialLocant(ArrayList<Token> tokens) {
        if (read("cis-") || read("cis ") || read("cis(±)") || read("(cis)-"))
            return StereoNumber.cis;
        if (read("trans-") || read("trans ") || read("trans(±)") || read("(trans)-"))
            return StereoNumber.trans;
        if (read("s-") || read("sym-"))
            return SpecialLocant.sym;
        if (read("as-") || read("asym-"))
            return SpecialLocant.asym;
        if (read("v-") || read("vic-"))
            return SpecialLocant.vicinal;
        if (read("n-"))
            return SpecialLocant.n;
        if (read("D-") || read("(D)"))
            return new StereoNumber(4);
        if (read("L-") || read("(L)"))
            return new StereoNumber(3);
        if (read("DL-") || read("(DL)"))
            return new StereoNumber(5);
        if (read("d-") || read("(d)"))
            return lowercaseDL("d", 4, tokens);
        if (read("l-") || read("(l)"))
            return lowercaseDL("l", 3, tokens);
        if (read("dl-") || read("(dl)"))
            return lowercaseDL("dl", 5, tokens);
        if (read("all-(E)"))
            return new StereoNumber(null, 'E');
        if (read("all-(Z)"))
            return new StereoNumber(null, 'Z');
        if (read("all-cis"))
            return StereoNumber.cis;
        if (read("all-trans"))
            return StereoNumber.trans;
        if (read("(P)"))
            return StereoNumber.P;
        if (read("(M)"))
            return StereoNumber.M;
        return null;
    }

    /**
     * A lowercase d/l right after a stereo descriptor is consumed silently; otherwise it is an
     * error unless stereochemistry ambiguity is allowed.
     */
    private Locant lowercaseDL(String locant, int stereo, ArrayList<Token> tokens) {
        // ignored when it follows a stereo descriptor
        if (endsWithStereo(tokens))
            return Locant.ignoredLocant;
        if (!Ambiguity.stereochemistry.allow())
            throw new RuntimeException("Lowercase dextrorotary (d-)" +
                    " and lextrorotary (l-) prefixes denote optical" +
                    " activity.\nThey cannot be systematically used" +
                    " to determine stereochemical configuration.\n" +
                    "If the \u1d05- or \u029f- configuration is intended please " +
                    "use capital letters.");
        return new StereoNumber(stereo);
    }

    /**
     * After '^' either a bare number or a bracketed list follows: "1^3" gives RingNumber(1,3), and
     * "1^(3,5)" gives RingNumber(1,3,5). '~' closes itself, and a mismatched closer throws.
     */
    private Locant parseRingNumbering(int num) {
        char open = peek();
        char close = closingBracket(open);
        if (close != '\0')
            move(1);
        int first = readInt();
        if (close == '\0') {
            return new RingNumber(num, first);
        }
        char c = read();
        if (c == close) {
            return new RingNumber(num, first);
        }
        if (c != ',')
            throw new NameImportException("Comma or bracket expected in ring number");
        skipSpaces();
        int second = readInt();
        char closeBracket = read();
        if (closeBracket != closingBracket(open))
            throw new NameImportException(closingBracket(open) + " expected, " + closeBracket + " found");
        return new RingNumber(num, first, second);
    }

    @SuppressWarnings("deprecation")
    private static LocantList makeComplexLocant(LocantList l) {
        ArrayList<Locant> locants = l.getLocantsList();
        if (locants.size() % 2 != 0)
            throw new NameImportException("Invalid locant format");
        l = new LocantList();
        for (int i = 0; i < locants.size(); ) {
            SimpleLocant l1 = (SimpleLocant) locants.get(i++);
            SimpleLocant l2 = (SimpleLocant) locants.get(i++);
            ComplexLocant c = new ComplexLocant(l1, l2);
            l.tryAddLocant(c);
        }
        return l;
    }

    private static boolean isAtomLocantStart(char c) {
        return "CNOPScn".indexOf(c) != -1;
    }
    /**
     * The character at offset must end the input or be one of the listed followers, '*' or '~'
     * followed by a digit, or, for C or c, an 'i' followed by a dash.
     */
    private boolean isAtomLocant(char c, int offset, boolean acceptLowerCase) {
        if (!isAtomLocantStart(c))
            return false;
        if (!acceptLowerCase && Character.isLowerCase(c))
            return false;
        char next = peek(offset);
        if (next == '\0')
            return true; //eol
        if (" '\"-,EZ0123456789⁰¹²³⁴⁵⁶⁷⁸⁹₀₁₂₃₄₅₆₇₈₉(αβγδω".indexOf(next) == -1
                && !((next == '*' || next == '~') && Character.isDigit(peek(offset + 1)))
                && !((c == 'c' || c == 'C') && next == 'i' && isDashOCR(peek(offset + 1)))
            )
            return false;
        return true;

    }

    /**
     * The first letter must be followed by a comma or a closer; each letter becomes
     * SingleFusion(1, 2, letter), so "[b,c]" yields two fusions. In data-mining mode "[fluor" is
     * pushed back.
     */
    private boolean parseFusedLocants(ArrayList<Token> res) {
        // [a,b]
        // /a,b/
        if (!(lookahead('[') || lookahead('/')))
            return false;
        if (!isFusedLetter(peek(1)) || !(peek(2) == ',' || isCloseSquareBracket(peek(2))))
            return false;
        char open = read();
        if (dataMining && peek("fluor"))
        {
            source.move(-1); // rewind
            return false;
        }

        char close = ((open == '[') ? ']' : '/');
        FusionDescriptor fd = new FusionDescriptor();
        while (true) {
            char c = read();
            if (!isFusedLetter(c))
                throw new RuntimeException("Wrong fused locant:" + c);
            SingleFusion f = new SingleFusion(1, 2, c);
            fd.add(f);
            c = read();
            if (c == close || isCloseSquareBracket(c))
                break;
            if (c != ',')
                throw new RuntimeException("Unexpected fused locant: " + c);
            skipSpaces();
        }
        res.add(fd);
        return true;
    }

    /**
     * Accepts a–l, A–L, α and β.
     */
    private boolean isFusedLetter(char c) {
        if (c >= 'a' && c <= 'l')
            return true;
        if (c >= 'A' && c <= 'L')
            return true;
        if (c == 'α' || c == 'β')
            return true;
        return false;
    }

    /**
     * Either a plain number or '^' plus a bracketed value such as "^{5}"; non-digit text inside
     * the brackets makes Integer.parseInt throw NumberFormatException.
     */
    private int parseLambda() {
        int res = readOptionalInt();
        if (res != -1)
            return res;
        mustRead('^');
        char open = read();
        char close = closingBracket(open);
        if (close == '\0')
            throw new NameImportException("Bracket expected");
        String value = readUntil(close);
        if (value == null)
            throw new NameImportException("Missing closing bracket");
        return Integer.parseInt(value);
    }

    /**
     * Matches exactly five characters "(d:d)", where the second digit may be '?' (stored as -1);
     * "(1:1)" gives RatioToken(1,1) named "(1:1)". Nothing is consumed when parsing fails.
     */
    private boolean parseRatio(ArrayList<Token> res) {
        if (!(peek(0) == '(' && peek(2) == ':' && peek(4) == ')'))
            return false;
        char c1 = peek(1);
        char c2 = peek(3);

        try {
            int mix1 = Integer.parseInt(c1 + "");
            int mix2 = (c2 == '?') ? -1 : Integer.parseInt(c2 + "");
            String text = source.remainder().substring(0, 5);
            source.move(5);
            Token t = new RatioToken(mix1, mix2);
            t.setName(text);
            res.add(t);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    private boolean parseText(ArrayList<Token> res) throws UnknownTokenException, NamePrefixException {
        Reader r = source.getReader();
        try {
            // The dictionary reads ahead through its own reader and returns how many characters it
            // matched; the source is advanced by that count.
            int read = NewStructureLexer.addStructures(r, res);
            if (read == 0)
                return false;
            source.move(read);
            char next = peek();
            // When the match ends between two letters, the shared addedSpace separator marks the
            // boundary.
            if (Character.isLetter(next) && Character.isLetter(peek(-1)))
                res.add(addedSpace);
            return true;
        } catch (NamePrefixException e) {
            String prefix = alreadyLexed();
            // The prefix from the dictionary is relative to where it started, so the already-lexed
            // original text is prepended.
            throw new NamePrefixException(prefix + e.getPrefix(), e.token);
        }
    }

    private void checkMissingLanguageLicense(String token) {
        if (dataMining)
            return;
        LanguageRewriter.reportMissingLicense(token);
    }

    /**
     * One shared instance is added each time parseText inserts a boundary.
     */
    private static final Separator addedSpace = new Separator(' ');
    /**
     * The zero-width space that parseName turns into a Separator.
     */
    public static final char tokenSeparator = '\u200B';

    private String unknownToken() {
        // Tries each start offset from 1; the first offset at which the dictionary matches text
        // ends the unknown token.
        for (int skip = 1; skip < source.remaining(); ++skip) {
        Reader r = source.getReader(skip);
        int read;
        try {
            read = NewStructureLexer.addStructures(r, new ArrayList<Token>());
        } catch (NamePrefixException e) {
            continue;
        }
        if (read> 0)
            return source.remainder(skip);
        }
        return source.remainder();
    }


    /**
     * Returns '\0' for anything that is not an opening bracket or '~'.
     */
    private char closingBracket(char open) {
        switch (open) {
            case '{':
                return '}';
            case '[':
                return ']';
            case '(':
                return ')';
            case '~':
                return '~';
        }
        return '\0';

    }


    @Override
    boolean read(String s) {
        // Every dash-ended literal read in this class, such as "rel-", "cis-" or "D-", tolerates
        // one space before the dash.
        if (s.endsWith("-"))
            return readDashed(s.substring(0, s.length() - 1));
        return super.read(s);
    }

    // 2,4,6 -trimethyl... = 2,4,6-trimethyl...
    private boolean readDashed(String s) {
        // "cis -" moves 5 characters: the word, the space and the dash.
        if (!peek(s))
            return false;
        int dist = s.length();
        if (peek(dist) == ' ')
            ++dist;
        if (peek(dist) != '-')
            return false;
        move(dist + 1);
        return true;
    }

}
