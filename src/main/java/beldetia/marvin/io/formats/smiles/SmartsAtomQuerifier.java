/*
 * Turns one SMARTS atom expression into properties of a MolAtom and returns whatever part of the
 * expression could not be turned into properties. querify parses the text into a SimpleNode tree.
 * processNode then runs a fixed sequence of passes over that tree. Each pass writes what it
 * recognises into the initValues slots, or into the shared listArray/listAtoms buffers, and marks
 * consumed nodes JJTREMOVED. initialize copies the slots onto the atom, and toSmartsAtom writes
 * the leftover tree back as the atom's query string. clearInitValues must run before the passes
 * and initialize after them. A new instance is made per setQuerystr call, so this state starts
 * fresh each time.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.marvin.modules.smarts.TokenMgrError;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.ExtraAtomProperties;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.util.atomutil.AromaticUtil;
import beldetia.struc.util.atomutil.QueryUtil;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Vector;

/**
 * Implementing the tree-constants interface lets the JJT node ids be used unqualified in the
 * switch statements.
 */
public class SmartsAtomQuerifier implements SmartsAtomTreeParserTreeConstants {

    /**
     * Integer buffer shared by the not-list and generic passes, and replaced wholesale by an atom
     * list in processAtomList. initialize hands it to setList together with listArrayLength.
     */
    private int[] listArray;
    /**
     * String entries collected from an OR by collectGenericListAtoms. They are joined with commas
     * and compared with the pseudo atom patterns.
     */
    private String[] listAtoms;
    /**
     * Count of valid entries in listArray or listAtoms, whichever the current pass uses. Passes
     * reset it to 0 before collecting.
     */
    private int listArrayLength;
    /**
     * Aromaticity flag agreed on so far by getAtomList across the members of an OR list. It starts
     * at -1, meaning nothing seen yet.
     */
    private int listAliphaticFlagCandidate = -1;

    /**
     * Cap on collected entries; further negated atoms beyond it are left in the tree.
     */
    private static final int MAX_NOTLISTARRAY_LENGTH = 256;

    /**
     * One slot per property, indexed by the I_ constants. UNDEF means nothing has been recorded
     * yet.
     */
    private int[] initValues;
    /**
     * Alias text stored by transformPseudoAtom and written to the atom only when the atom symbol
     * slot ends up as 136.
     */
    private String initAliasStr;


    /**
     * Sentinel for an empty slot, chosen outside the range of any recorded value.
     */
    private static final int UNDEF = -10000;
    /**
     * Must equal the number of I_ slot indices, 0 through 12.
     */
    private static final int INITIALIZEDLENGTH = 13;
    private static final int I_ATOMSYMBOL = 0;
    private static final int I_CHARGE = 1;
    private static final int I_MAP = 2;
    private static final int I_MASS = 3;
    private static final int I_A = 4;
    private static final int I_HCAPITAL = 5;
    private static final int I_RCAPITAL = 6;
    private static final int I_RSMALL = 7;
    private static final int I_V = 8;
    private static final int I_X = 9;
    private static final int I_D = 10;
    private static final int I_HSMALL = 11;
    private static final int I_ALIASSTRING = 12;


    //process highly ambiguous cases in marvin compatible or general form.
    private boolean marvinCompMode = true;

    // the whole query string being processed, used in warning messages
    private String fullQueryString = null;


    /**
     * Returns true if this query parsed in marvin compatible mode.
     */
    public boolean isMarvinCompMode() {
        return marvinCompMode;
    }


    /**
     * The atom is changed only in initialize, after the whole tree has been processed. The
     * returned string is the part of the expression left unconsumed.
     */
    private static String querify(SmartsAtomQuerifier smartsAtomQuerifier, MolAtom ma, String qs)
        throws ParseException {

        // A null query leaves the atom untouched.
        if (qs == null) {
            return null;
        }

        StringReader reader = new StringReader(qs);
        SmartsAtomTreeParser parser = new SmartsAtomTreeParser(reader);
        // Parsing happens before any state is reset, so a syntax error leaves the querifier and
        // the atom unchanged.
        SimpleNode node = parser.parseSmartsAtomExpression();

        // Kept so that printHWarning can quote the whole expression.
        smartsAtomQuerifier.fullQueryString = qs;
        // Seeds the atom symbol slot from the atom's current element. Passes that require an unset
        // symbol then do nothing for atoms that already have a valid element.
        smartsAtomQuerifier.clearInitValues(ma.getAtno());
        smartsAtomQuerifier.processNode(node, ma);
        smartsAtomQuerifier.initialize(ma);

        // Nodes marked JJTREMOVED during the passes have been applied to the atom. The serialised
        // remainder becomes the atom's query string in setQuerystr.
        String newQS = node.toSmartsAtom();
        return newQS;
    }


    /**
     * Also called on subtrees by processOrBacktrack and processRecursive, which share the same
     * initValues. Hydrogens are resolved first so later passes never see the ambiguous "H". Each
     * pass dispatches on node ids, so nodes removed by an earlier pass are skipped by later ones.
     */
    private void processNode(SimpleNode node, MolAtom ma) throws ParseException {
        transformAmbiguousHydrogens(node, false);
        transformGenericAtoms(node);
        processAtomSymbol(node, ma);
        processAtomNotList(node, ma);
        processQueryFeatures(node, ma);
        processAromaticAliphaticPair(node, ma);
        processOrExpressions(node, ma);
        processSameAtomTypes(node, ma);
        
    }


    // an OR list of the same element (e.g. [C,c]) sets the atom type and aromaticity
    private void processSameAtomTypes(SimpleNode node, MolAtom ma) {

        // Once an element is known, an OR of element symbols adds nothing.
        if(isInitialized(I_ATOMSYMBOL)) {     
            return;
        }

        switch (node.getId()) {
            case JJTAND:
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    SimpleNode child = node.jjtGetChild(i);
                    processSameAtomTypes(child, ma);
                }
                break;

            case JJTOR: {
                boolean isSameAtomType = true;
                int atomType = -1;
                boolean hadArom = false;
                boolean hadAliph = false;
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    SimpleNode child = node.jjtGetChild(i);

                    if (child.getId() != JJTATOM) {
                        isSameAtomType = false;
                        break;
                    }

                    String value = child.getValue();
                    int childAtomType;

                    // "*" maps to 131, the same value processAtomSymbolNode records for "*". Hence
                    // [*,*] counts as one atom type.
                    if ("*".equals(value)) {
                        childAtomType = 131;
                    }
                    else if (value.charAt(0) == '#') {
                        hadArom = true;
                        hadAliph = true;
                        childAtomType = Integer.parseInt(value.substring(1));
                    }
                    else {
                        childAtomType = PeriodicSystem.getAtomicNumber(value);

                        if (Character.isUpperCase(value.charAt(0))) {
                            hadAliph = true;
                        } else if (Character.isLowerCase(value.charAt(0))) {
                            hadArom = true;
                        }
                    }

                    // Example: [C,c] gives 6 and 6, so the type stays the same. [C,N] gives 6 then
                    // 7 and stops.
                    if (atomType == -1) {
                        atomType = childAtomType;
                    } else if (atomType == childAtomType) {
                    } else {
                        isSameAtomType = false;
                        break;
                    }

                }

                if (isSameAtomType) {
                    recordInitialization(I_ATOMSYMBOL, atomType);
                    boolean wasSet = false;
                    // For [C,c] both flags are set, so the aromaticity slot gets UNDEF, which
                    // matches either. [c,c] records 1 and [C,C] records 2.
                    if (hadArom && hadAliph) {
                        wasSet = recordInitialization(I_A, UNDEF);
                    } else if (hadArom) {
                        wasSet = recordInitialization(I_A, 1);
                    } else if (hadAliph) {
                        wasSet = recordInitialization(I_A, 2);
                    }
                    // The OR is dropped only if the aromaticity slot was free. Otherwise the tree
                    // keeps it so nothing is lost.
                    if (wasSet) {
                        node.setId(JJTREMOVED);
                    }
                }
                break;
            }
            default:
                break;
        }
    }



    private void processOrExpressions(SimpleNode node, MolAtom ma) throws ParseException {
        if (node.getId() == JJTAND) {
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                SimpleNode child = node.jjtGetChild(i);
                processOrExpressions(child, ma);
            }
        }
        else if (node.getId() == JJTOR) {
            processOrBacktrack(node, ma);
        }
    }


    /**
     * Steps through every combination of the AND grandchildren of the OR children
     * and processes a combination whose members are all equal.
     */
    private void processOrBacktrack(SimpleNode node, MolAtom ma) throws ParseException {
        // Each OR child is one branch. An AND branch contributes each of its children, and any
        // other branch contributes itself as its single candidate.
        SimpleNode[] grandChildren = new SimpleNode[node.jjtGetNumChildren()];
        int[] grandChildIndex = new int[grandChildren.length];
        int[] grandChildCount = new int[grandChildIndex.length];

        for (int i = 0; i < grandChildren.length; i++) {
            grandChildIndex[i] = 0;
            SimpleNode child = node.jjtGetChild(i);
            if (child.getId() == JJTAND) {
                grandChildCount[i] = child.jjtGetNumChildren();
            }
            else {
                grandChildCount[i] = 1;
            }
            grandChildren[i] = node.getANDGrandChild(i, 0);
        }

        boolean overflow = false;
        // Works like an odometer over the branches, with the last branch turning fastest. Children
        // counts 2 and 3 give 6 combinations before the carry runs past branch 0.
        while (!overflow) {
            boolean areAllEqual = true;
            for (int i = 0; i < grandChildren.length - 1; i++) {
                if (!grandChildren[i].equals(grandChildren[i + 1])) {
                    areAllEqual = false;
                    break;
                }
            }

            // A term that appears in every branch holds whichever branch matches. It is processed
            // once, and if it was consumed, its copy in every branch is removed too.
            if (areAllEqual) {
                processNode(grandChildren[0], ma);
                if (grandChildren[0].getId() == JJTREMOVED) {
                    for (int i = 0; i < grandChildren.length; i++) {
                        grandChildren[i].setId(JJTREMOVED);
                    }
                }
            }

            // step
            int stepPos = grandChildren.length - 1;
            // Advance the last branch. Any branch that reaches its count wraps to its first
            // candidate and carries one into the branch before it.
            grandChildIndex[stepPos] += 1;
            while (stepPos >= 0 && (grandChildIndex[stepPos]) == grandChildCount[stepPos]) {
                grandChildIndex[stepPos] = 0;
                grandChildren[stepPos] = node.getANDGrandChild(stepPos, 0);
                stepPos -= 1;

                if (stepPos >= 0) {
                    grandChildIndex[stepPos]++;
                }
            }

            // stepPos reaches -1 only when branch 0 itself wrapped, meaning every combination has
            // been visited.
            overflow = (stepPos == -1);

            if (!overflow) {
                // Only the branch that was actually advanced needs its current candidate
                // refreshed. The wrapped ones were reset inside the carry loop.
                grandChildren[stepPos] = node.getANDGrandChild(stepPos, grandChildIndex[stepPos]);
            }
        }
    }


    // negated atomic numbers become a not-list
    private void processAtomNotList(SimpleNode node, MolAtom ma) {
        
        // An atom with an element already fixed cannot also take a not-list.
        if(isInitialized(I_ATOMSYMBOL)) {
            return;
        }

        // Resets the shared buffer length; the array itself is reused.
        listArrayLength = 0;
        collectNotListAtoms(node);

        if (listArrayLength != 0) {
            removeArrayDuplicates();
            // Exactly the two atomic numbers 1 and 6, in either order, record 132. Any other
            // non-empty set records 129, and initialize then passes the list to setList.
            if (listArrayLength == 2 && ((listArray[0] == 1 && listArray[1] == 6) ||
                                         (listArray[0] == 6 && listArray[1] == 1))) {
                recordInitialization(I_ATOMSYMBOL, 132);
            }
            else {
                recordInitialization(I_ATOMSYMBOL, 129);
            }
        }
    }

    /*
     * Collects the atomic numbers of negated atoms (!#n, and !H in marvin compatible mode)
     */
    private void collectNotListAtoms(SimpleNode node) {
        
        // The walk only descends through AND nodes. Negations inside an OR are not collected here.
        if (isInitialized(I_ATOMSYMBOL)) {
            return;
        }

        if(node.getId() == JJTNOT) {
            SimpleNode child = node.jjtGetChild(0);

            if (child.getId() == JJTATOM) {
                String qAtom = child.getValue();
                if (qAtom.charAt(0) == '#') {
                    // At the cap the negation stays in the tree instead of being lost.
                    if (listArrayLength >= MAX_NOTLISTARRAY_LENGTH) {
                        return;
                    }
                    int qAtomNo = Integer.parseInt(qAtom.substring(1));
                    // The node is consumed as soon as its number is buffered. The atom symbol
                    // value is recorded afterwards by processAtomNotList.
                    node.setId(JJTREMOVED);
                    if (listArray == null) {
                        listArray = new int[MAX_NOTLISTARRAY_LENGTH];
                    }
                    listArray[listArrayLength] = qAtomNo;
                    listArrayLength += 1;
                }
            }
            else if (marvinCompMode && child.getId() == JJTQUERY &&
                     "H".equals(child.getValue())) {
                if (listArrayLength >= MAX_NOTLISTARRAY_LENGTH) {
                    return;
                }
                node.setId(JJTREMOVED);
                printHWarning();
                if (listArray == null) {
                    listArray = new int[MAX_NOTLISTARRAY_LENGTH];
                }
                listArray[listArrayLength] = 1;
                listArrayLength += 1;
            }
        }
        else if(node.getId() == JJTAND) {
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                SimpleNode child = node.jjtGetChild(i);
                collectNotListAtoms(child);
            }
        }
    }

    /*
     * Collects atoms of expression (C,#1)
     */
    private void collectGenericListAtoms(SimpleNode node) {

        if (isInitialized(I_ATOMSYMBOL)) {
            return;
        }

        // Only "#n" negations are kept, stored with their "!" prefix. Other negations are skipped
        // without ending the walk.
        if(node.getId() == JJTNOT) {
            SimpleNode child = node.jjtGetChild(0);

            if (child.getId() == JJTATOM) {
                String qAtom = child.getValue();
                if (qAtom.charAt(0) == '#') {
                    if (listArrayLength >= MAX_NOTLISTARRAY_LENGTH) {
                        return;
                    }
                    if (listAtoms == null) {
                        listAtoms = new String[MAX_NOTLISTARRAY_LENGTH];
                    }
                    // Each entry keeps its original text, e.g. "!#6", so the joined string can be
                    // compared with patterns such as "#1,!#6".
                    listAtoms[listArrayLength] = "!" + child.getValue();
                    listArrayLength += 1;
                }
            }
        }
        else if(node.getId() == JJTATOM) {
            if (listAtoms == null) {
                listAtoms = new String[MAX_NOTLISTARRAY_LENGTH];
            }
            listAtoms[listArrayLength] = node.getValue();
            listArrayLength += 1;
        }
        else if(node.getId() == JJTOR) {
            for (int childIndex = 0; childIndex < node.jjtGetNumChildren(); childIndex++) {
                SimpleNode child = node.jjtGetChild(childIndex);
                collectGenericListAtoms(child);
            }
        }
    }


    /*
     * Returns topmost Node which contains only generic atoms
     */
    private SimpleNode collectGenericNotListAtoms(SimpleNode node) {
        
        if (isInitialized(I_ATOMSYMBOL)) {
            return null;
        }

        // A negated "#n" qualifies and returns its child.
        if(node.getId() == JJTNOT) {
            SimpleNode child = node.jjtGetChild(0);

            if (child.getId() == JJTATOM) {
                String qAtom = child.getValue();
                if (qAtom.charAt(0) == '#' && listArrayLength < MAX_NOTLISTARRAY_LENGTH) {
                    int qAtomNo = Integer.parseInt(qAtom.substring(1));
                    if (listArray == null) {
                        listArray = new int[MAX_NOTLISTARRAY_LENGTH];
                    }
                    listArray[listArrayLength] = qAtomNo;
                    listArrayLength += 1;
                    return child;
                }
                else {
                    listArray = null;
                    listArrayLength = 0;
                    return null;
                }
            }
            else if (marvinCompMode && child.getId() == JJTQUERY &&
                     "H".equals(child.getValue())) {
                if (listArrayLength >= MAX_NOTLISTARRAY_LENGTH) {
                    return null;
                }
                if (listArray == null) {
                    listArray = new int[MAX_NOTLISTARRAY_LENGTH];
                }
                listArray[listArrayLength] = 1;
                listArrayLength += 1;
                return child;
            }
        }
        else if(node.getId() == JJTAND) {
            // Qualifying children are walked in order. If all of them qualify, the AND itself is
            // returned.
            SimpleNode topNode = null;
            for(int i = 0; i < node.jjtGetNumChildren(); i++) {
                SimpleNode childNode = collectGenericNotListAtoms(node.jjtGetChild(i));
                if(childNode != null) {
                    topNode = node.jjtGetChild(i);
                    if(i == node.jjtGetNumChildren() - 1) {
                        return node;
                    }
                }
                else {
                    // At the first child that does not qualify, the walk stops and returns the
                    // last qualifying child before it, or null if that was the first child.
                    return topNode;
                }
            }
        }

        return null;
    }
    

    //$*, $(*=O)
    private void processRecursive(SimpleNode node, MolAtom ma) throws ParseException {
        // Only the first atom of the recursive expression is analysed, and its properties are
        // recorded for this atom as well. The recursive node itself stays in the tree.
        String atomExpr = getFirstSmartsAtom(node.getValue());

        StringReader reader = new StringReader(atomExpr);
        SmartsAtomTreeParser parser = new SmartsAtomTreeParser(reader);
        SimpleNode nodeRec = parser.parseSmartsAtomExpression();
        processNode(nodeRec, ma);
    }

    /**
     * Two-letter symbols come before their one-letter prefixes, so "Br" is matched as bromine
     * before "B" could match.
     */
    private static String[] bracketlessSymbols = { "Cl", "cl", "Br", "br", "*", "B", "b", "C", "c", "N", "n",
                                                   "O", "o", "P", "p", "S", "s", "F", "f", "I", "i" };

    /**
     * Tried only after every element symbol failed, so "a" here can never shadow an element.
     */
    private static String[] bracketlessQueries = { "a", "A", "r", "R", "H", "h" };


    private String getFirstSmartsAtom(String smartsExpr) {
        int i = 0;
        // Skips the opening parentheses. For example, "(*=O)" becomes "*=O)", which then matches
        // "*" and returns "[*]".
        while(smartsExpr.charAt(i) == '(' && i < smartsExpr.length())
        i++;
        String s;
        if(i > 0 && i < smartsExpr.length()) {
            s = smartsExpr.substring(i);
        }
        else {
            s = smartsExpr;
        }

        // A bracketed atom is returned with everything after it. The parser is left to stop at the
        // closing bracket.
        if(s.startsWith("[")) {
            return s;
        }

        // Two-letter symbols are listed before their one-letter prefixes in the table, so
        // "Cl..." yields [Cl].
        for (int j = 0; j < bracketlessSymbols.length; j++) {
            if (s.startsWith(bracketlessSymbols[j])) {
                return "[" + bracketlessSymbols[j] + "]";
            }
        }
        for (int j = 0; j < bracketlessQueries.length; j++) {
            if (s.startsWith(bracketlessQueries[j])) {
                return "[" + bracketlessQueries[j] + "]";
            }
        }
        
        // Nothing matched, so the original text is returned, parentheses included.
        return smartsExpr;
    }


    private void processQueryFeatures(SimpleNode node, MolAtom ma) throws ParseException {
        switch (node.getId()) {
        case JJTAND:
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                SimpleNode child = node.jjtGetChild(i);
                processQueryFeatures(child, ma);
            }
            break;

        case JJTQUERY:
            processQuery(node, ma);
            break;

        case JJTRECURSIVE:
            processRecursive(node, ma);
            break;

        case JJTMAP: {
            // Map 0 is ignored. A positive map removes the node only if the map slot was still
            // free.
            int map = Integer.parseInt(node.getValue());
            if (map > 0) {
                if (recordInitialization(I_MAP, map)) {
                    node.setId(JJTREMOVED);
                }
            }
            break;
        }
        default:
            break;
        }
    }


    /**
     * Records charge, mass, aromaticity and the D, H, R, X, h, r, v query properties.
     */
    private void processQuery(SimpleNode node, MolAtom ma) {
        int sign = +1;

        String value = node.getValue();
        char label = value.charAt(0);
        switch (label) {
        // The missing break is deliberate: '-' sets sign -1 and then shares the '+' parsing.
        case '-':
            sign = -1;
        case '+':
            int qCharge = sign;
            // A lone sign means a charge of one in that direction.
            if (node.getValue().length() == 1) {
            }
            else {
                // A digit gives the magnitude, so "-3" becomes -3. Repeated signs count their
                // length, so "--" becomes -1 × 2 = -2 and "+++" becomes 3.
                if ("+-".indexOf(node.getValue().charAt(1)) == -1) {
                    qCharge *= Integer.parseInt(node.getValue().substring(1));
                }
                else {
                    qCharge *= node.getValue().length();
                }
            }
            // A zero charge such as "+0" records nothing and leaves the node in the query.
            if (qCharge != 0) {
                recordInitialization(I_CHARGE, qCharge);
                node.setId(JJTREMOVED);
            }
            break;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
            // A leading digit is an isotope mass. For example, "13" records mass 13.
            int qMass = Integer.parseInt(node.getValue());
            recordInitialization(I_MASS, qMass);
            node.setId(JJTREMOVED);
            break;
        case 'A':
            recordInitialization(I_A, 2);
            node.setId(JJTREMOVED);
            break;
        case 'D':
            int qD;
            if (node.getValue().length() == 1) {
                qD = 1;
            }
            else {
                qD = Integer.parseInt(node.getValue().substring(1));
            }
            recordInitialization(I_D, qD);
            node.setId(JJTREMOVED);
            break;
        case 'H':
            // Only reachable with a bare "H", no element known yet, and marvin compatible mode on.
            // That "H" becomes the element with number 1.
            if (marvinCompMode && "H".equals(value) && !isInitialized(I_ATOMSYMBOL)) {
                recordInitialization(I_ATOMSYMBOL, 1);
                node.setId(JJTREMOVED);
                printHWarning();
            }
            else {
                int qHCount;
                // "H" alone means a count of 1; otherwise the digits after the letter give the
                // count.
                if (node.getValue().length() == 1) {
                    qHCount = 1;
                }
                else {
                    qHCount = Integer.parseInt(node.getValue().substring(1));
                }
                recordInitialization(I_HCAPITAL, qHCount);
                node.setId(JJTREMOVED);
            }
            break;
        case 'R':
            // A bare "R" stores 256 in the R slot, while "R2" stores 2 there.
            if (node.getValue().length() == 1) {
                recordInitialization(I_RCAPITAL, 256);
            }
            else {
                int qRcount = Integer.parseInt(node.getValue().substring(1));
                recordInitialization(I_RCAPITAL, qRcount);
            }
            node.setId(JJTREMOVED);
            break;
        case 'X':
            int qX;
            if (node.getValue().length() == 1) {
                qX = 1;
            }
            else {
                qX = Integer.parseInt(node.getValue().substring(1));
            }
            recordInitialization(I_X, qX);
            node.setId(JJTREMOVED);
            break;
        case 'a':
            recordInitialization(I_A, 1);
            node.setId(JJTREMOVED);
            break;
        case 'h':
            int qHCount;
            if (node.getValue().length() == 1) {
                qHCount = 1;
            }
            else {
                qHCount = Integer.parseInt(node.getValue().substring(1));
            }
            recordInitialization(I_HSMALL, qHCount);
            node.setId(JJTREMOVED);
            break;
        case 'r':
            // A bare "r" is stored the same way as a bare "R", in the R slot with 256. Only "r"
            // with digits uses the r slot, e.g. "r6" stores 6.
            if (node.getValue().length() == 1) {
                recordInitialization(I_RCAPITAL, 256);
            }
            else {
                int qRSize = Integer.parseInt(node.getValue().substring(1));
                recordInitialization(I_RSMALL, qRSize);
            }
            node.setId(JJTREMOVED);
            break;
        case 'v':
            int qV;
            // As with D, X and h, the letter alone stands for 1.
            if (node.getValue().length() == 1) {
                qV = 1;
            }
            else {
                qV = Integer.parseInt(node.getValue().substring(1));
            }
            recordInitialization(I_V, qV);
            node.setId(JJTREMOVED);
            break;
        }
    }


    private void printHWarning() {
        // Goes to the standard error stream and quotes fullQueryString, so querify must have set
        // it first.
        System.err.println("WARNING: smarts import: ambiguous meaning of \"H\" in " + fullQueryString + ". \n" +
                           "\"H\" is now interpreted as Hydrogen atom, not total H count!" +
                           "\nTo avoid this warning message, please use \"H1\" for hydrogen count and" + 
                           "\n\"#1\" for H atom. Or to force H count in this situation, " +
                           "please use import option \"d\".");
    }

    private void processAtomSymbol(SimpleNode node, MolAtom ma) {
        switch (node.getId()) {
        case JJTAND:
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                SimpleNode child = node.jjtGetChild(i);
                processAtomSymbol(child, ma);
            }
            break;
        case JJTOR: {
            processAtomList(node, ma);
            break;
        }
        case JJTATOM:
            processAtomSymbolNode(node, ma);
            break;
        default:
            break;
        }
    }

    private void processAtomSymbolNode(SimpleNode node, MolAtom ma) {
        String qAtom = node.getValue();

        // "*" is consumed only in marvin compatible mode. Otherwise it stays in the query string.
        if ("*".equals(qAtom)) {
            if (marvinCompMode) {
                if (recordInitialization(I_ATOMSYMBOL, 131)) {
                    node.setId(JJTREMOVED);
                }
            }
            return;
        }

        int qAtomNo;
        int aromFlag;

        // "#n" carries no aromaticity. A lowercase symbol records 1. An uppercase symbol records 2
        // only if AromaticUtil says the element can be aromatic, and otherwise leaves aromaticity
        // open.
        if (qAtom.charAt(0) == '#') {
            qAtomNo = Integer.parseInt(qAtom.substring(1));
            aromFlag = UNDEF;
        }
        else {
            qAtomNo = PeriodicSystem.getAtomicNumber(qAtom);
            if (Character.isLowerCase(qAtom.charAt(0))) {
                aromFlag = 1;
            }
            else {
                if (AromaticUtil.canBeAromatic(qAtomNo)) {
                    aromFlag = 2;
                }
                else {
                    aromFlag = UNDEF;
                }
            }
        }
        // Symbols that PeriodicSystem does not resolve to a positive number are left untouched in
        // the tree.
        if (qAtomNo <= 0) {
            return;
        }
        int setCount = 0;

        // Agreement with an already recorded element also counts. An atom seeded with atomic
        // number 6 and the query "C" therefore still consumes the C, while "N" on that atom stays
        // in the query string.
        if (recordInitialization(I_ATOMSYMBOL, qAtomNo) ||
            ((Integer) initValues[I_ATOMSYMBOL]).intValue() == qAtomNo) {
            setCount += 1;
        }

        if (recordInitialization(I_A, aromFlag)) {
            setCount += 1;
        }

        // The node is removed only when both element and aromaticity are accounted for. Otherwise
        // the remaining information would be lost.
        if (setCount == 2) {
            node.setId(JJTREMOVED);
        }
    }

    // an OR list of atoms with compatible aromaticity becomes an atom or an atom list
    private boolean processAtomList(SimpleNode node, MolAtom ma) {
        int[] list = getAtomList(node, ma);
        if (list == null) {
            return false;
        }
        int setCount = 0;
        // A single distinct member is set as a plain element. For example, [C,C] deduplicates to
        // [6].
        if (list.length == 1) {
            if (recordInitialization(I_ATOMSYMBOL, list[0])) {
                setCount += 1;
            }
        }
        else {
            // The list is installed only if 128 was accepted, so an earlier symbol is never paired
            // with this list.
            if (recordInitialization(I_ATOMSYMBOL, 128)) {
                listArray = list;
                listArrayLength = list.length;
                setCount += 1;
            }
        }
        // Uses the flag agreed by getAtomList across all members.
        if (recordInitialization(I_A, listAliphaticFlagCandidate)) {
            setCount += 1;
        }
        if (setCount == 2) {
            node.setId(JJTREMOVED);
        }
        // Reports partial success, i.e. element or aromaticity recorded.
        return setCount > 0;
    }


    /**
     *
     * @param node
     * @return null if the node is not an atom list expression
     */
    private int[] getAtomList(SimpleNode node, MolAtom ma) {
        Vector<Integer> atoms = null;
        int nextAliphaticFlag = -1;
        int nextAtom = -1;
        boolean needHWarning = false;
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            SimpleNode child = node.jjtGetChild(i);
            switch (child.getId()) {
            case JJTAND: {
                // An AND member is accepted only as "#1" together with "a" or "A", in either
                // order. Anything else makes the whole OR unusable as a list.
                if (child.jjtGetNumChildren() != 2) {
                    return null;
                }
                SimpleNode gc1 = child.jjtGetChild(0);
                SimpleNode gc2 = child.jjtGetChild(1);
                if (gc1.getId() != JJTATOM) {
                    SimpleNode tmp = gc1;
                    gc1 = gc2;
                    gc2 = tmp;
                }
                if (gc1.getId() != JJTATOM || !"#1".equals(gc1.getValue())) {
                    return null;
                }
                if (gc2.getId() != JJTQUERY) {
                    return null;
                }
                nextAtom = 1;
                if ("a".equals(gc2.getValue())) {
                    nextAliphaticFlag = 1;
                }
                else if ("A".equals(gc2.getValue())) {
                    nextAliphaticFlag = 2;
                }
                else {
                    return null;
                }
                break;
            }
            case JJTQUERY: {
                // A bare "H" query counts as the number 1, treated as aliphatic. The warning is
                // delayed until the whole list has been accepted.
                if ("H".equals(child.getValue()) && marvinCompMode) {
                    nextAtom = 1;
                    nextAliphaticFlag = 2;
                    needHWarning = true;
                    break;
                }
                else {
                    return null;
                }
            }
            case JJTATOM: {
                String qAtom = child.getValue();
                if ("*".equals(qAtom)) {
                    return null;
                }
                // "#1" gets the flag 100, which can merge with other flags. Any other "#n" leaves
                // aromaticity undefined.
                if (qAtom.charAt(0) == '#') {
                    if (qAtom.equals("#1")) {
                        nextAtom = 1;
                        nextAliphaticFlag = 100;
                    }
                    else {
                        nextAliphaticFlag = UNDEF;
                        nextAtom = Integer.parseInt(qAtom.substring(1));
                    }
                }
                else if (Character.isLowerCase(qAtom.charAt(0))) {
                    nextAliphaticFlag = 1;
                    nextAtom = PeriodicSystem.getAtomicNumber(qAtom);
                }
                else {
                    nextAliphaticFlag = 2;
                    nextAtom = PeriodicSystem.getAtomicNumber(qAtom);
                    break;
                }
                break;
            }
            default:
                return null;
            }

            // Differing flags merge only if one side is 100 and neither side is 1, and the smaller
            // value is kept. [#1,C] gives min(100, 2) = 2, while [#1,c] returns null.
            if (listAliphaticFlagCandidate == -1) {
                listAliphaticFlagCandidate = nextAliphaticFlag;
            }
            else if (listAliphaticFlagCandidate == nextAliphaticFlag) {
            }
            else {
                if (listAliphaticFlagCandidate != 100 && nextAliphaticFlag != 100) {
                    return null;
                }
                if (listAliphaticFlagCandidate == 1 || nextAliphaticFlag == 1) {
                    return null;
                }
                listAliphaticFlagCandidate = Math.min(listAliphaticFlagCandidate, nextAliphaticFlag);
            }
            if (atoms == null) {
                atoms = new Vector<Integer>();
            }
            atoms.addElement(new Integer(nextAtom));
        }

        if (needHWarning) {            
            printHWarning();
        }


        // Duplicates are removed by dropping the earlier copy, so the last occurrence keeps its
        // place. [C,N,C] gives 6,7,6 and then 7,6.
        if (atoms != null) {
            for (int i = 0; i < atoms.size(); i++) {
                Integer atomI = atoms.elementAt(i);
                if (atoms.indexOf(atomI, i + 1) != -1) {
                    atoms.removeElementAt(i);
                    i -= 1;
                }
            }
            int[] array = new int[atoms.size()];
            for (int i = 0; i < atoms.size(); i++)
                array[i] = atoms.elementAt(i).intValue();
            return array;
        }
        return null;
    }


    // [a,A] matches any aromaticity
    private void processAromaticAliphaticPair(SimpleNode node, MolAtom ma) {
        // Only an OR of exactly the two queries "a" and "A" is recognised. Deeper nesting is
        // reached only through AND nodes.
        if (node.getId() == JJTOR && node.jjtGetNumChildren() == 2) {
            SimpleNode first = node.jjtGetChild(0);
            SimpleNode second = node.jjtGetChild(1);
            if (first.getId() != JJTQUERY || second.getId() != JJTQUERY) {
                return;
            }
            String value1 = first.getValue();
            String value2 = second.getValue();

            if (("a".equals(value1) && "A".equals(value2)) || ("a".equals(value2) && "A".equals(value1))) {
                node.setId(JJTREMOVED);
                // UNDEF in the aromaticity slot means either aromatic or aliphatic.
                recordInitialization(I_A, UNDEF);
            }
        }
        else if (node.getId() == JJTAND) {
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                SimpleNode child = node.jjtGetChild(i);
                processAromaticAliphaticPair(child, ma);
            }
        }
    }



    // recognizes the generic pseudo atoms M, MH, AH, QH and XH
    private void transformGenericAtoms(SimpleNode node) {
        if(isInitialized(I_ATOMSYMBOL)) {
            return;
        }

        switch(node.getId()) {
        case JJTAND:
            // Negated atomic numbers are sorted and deduplicated, then written as "!#n" in
            // ascending order. Matching then depends on the set of numbers, not their order in the
            // query.
            listArrayLength = 0;
            SimpleNode topGenericNode = collectGenericNotListAtoms(node);
            removeArrayDuplicates();
            if(listArrayLength > 0) {
                Arrays.sort(listArray, 0, listArrayLength);
                StringBuffer sb = new StringBuffer();
                for(int atomIndex = 0; atomIndex < listArrayLength; atomIndex++) {
                    sb.append("!#");
                    sb.append(listArray[atomIndex]);
                }

                String genericAtom = sb.toString();

                // "M" is tried first. Its pattern is the "MH" pattern plus "!#1", so an exact
                // match on one excludes the other.
                if(!transformPseudoAtom(topGenericNode, "M",
                        "!#1!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86",
                        genericAtom)) {
                    transformPseudoAtom(topGenericNode, "MH",
                        "!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86",
                        genericAtom);
                }
            }
            break;
        case JJTOR:
            // Unlike the AND case, the entries are joined in query order without sorting, so
            // [*,#1] matches "AH" but [#1,*] does not.
            listArrayLength = 0;
            collectGenericListAtoms(node);

            StringBuffer sb = new StringBuffer();
            for(int atomIndex = 0; atomIndex < listArrayLength; atomIndex++) {
                if(atomIndex > 0) {
                    sb.append(",");
                }
                sb.append(listAtoms[atomIndex]);
            }
            String genericAtom = sb.toString();

            // Each pattern must match exactly; the first match wins and the later ones are
            // skipped.
            if(!transformPseudoAtom(node, "AH", "*,#1", genericAtom)) {
                if(!transformPseudoAtom(node, "QH", "#1,!#6", genericAtom)) {
                    transformPseudoAtom(node, "XH", "F,Cl,Br,I,#1", genericAtom);
                }
            }
            break;
        default:
            // Other node kinds, such as a negation, are searched for nested AND or OR nodes.
            for(int childIndex = 0; childIndex < node.jjtGetNumChildren(); childIndex++) {
                transformGenericAtoms(node.jjtGetChild(childIndex));
            }
        }
    }


    private boolean transformPseudoAtom(SimpleNode node, String aliasStr, String aliasAtom, String genericAtom) {
        // On an exact match, the element slot gets 136 and aromaticity is left open. The node is
        // consumed and its value is replaced by the alias.
        if(aliasAtom.equals(genericAtom)) {
            recordInitialization(I_ATOMSYMBOL, 136);
            recordInitialization(I_A, UNDEF);
            initAliasStr = aliasStr;
            node.setId(JJTREMOVED);
            node.setValue(aliasStr);
            return true;
        }
        return false;
    }


    private boolean transformAmbiguousHydrogens(SimpleNode node, boolean atomFound) {
        // atomFound travels from left to right across the children of an AND. In [CH] the atom
        // comes first, so the "H" becomes a count.
        if(node.getId() == JJTAND) {
            for(int childIndex = 0; childIndex < node.jjtGetNumChildren(); childIndex++) {
                SimpleNode childNode = node.jjtGetChild(childIndex);
                if("H".equals(childNode.getValue())) {
                    transformHydrogen(childNode, atomFound);
                }
                else if(childNode.getId() == JJTATOM) {
                    atomFound = true;
                }
                else {
                    // A nested subtree can also report that it contained an atom, which affects
                    // later siblings.
                    atomFound = transformAmbiguousHydrogens(childNode, atomFound);
                }
            }
        }
        else if("H".equals(node.getValue())) {
            transformHydrogen(node, atomFound);
        }
        else {
            // Outside an AND, for example under an OR or a negation, the children are checked but
            // what they find does not carry over.
            for(int childIndex = 0; childIndex < node.jjtGetNumChildren(); childIndex++) {
                transformAmbiguousHydrogens(node.jjtGetChild(childIndex), atomFound);
            }
        }
        return atomFound;
    }

    private void transformHydrogen(SimpleNode node, boolean atomFound) {
        // An "H" seen before any atom in marvin compatible mode becomes the element "#1".
        // Otherwise it becomes the count "H1". In [H+] the H is the first term, so it turns into
        // "#1".
        if(!atomFound && marvinCompMode) {
            node.setId(JJTATOM);
            node.setValue("#1");
        }
        else {
            node.setId(JJTQUERY);
            node.setValue("H1");
        }
    }


    private static String query(SmartsAtomQuerifier smartsAtomQuerifier,
                                MolAtom atom, String queryStr) {
        // Parser failures of both kinds are rethrown as IllegalArgumentException with the
        // offending expression in the message.
        try {
            String result = querify(smartsAtomQuerifier, atom, queryStr); 

            return result;
        }
        catch (ParseException e) {
            throw new IllegalArgumentException("Error in smarts atom expression '" +
                queryStr + "':\n" + e.getMessage());
        }
        catch (TokenMgrError e) {
            throw new IllegalArgumentException("Error in smarts atom expression '" +
                queryStr + "':\n" + e.getMessage());
        }
    }


    /**
     * Removes all duplicates from the list
     */
    private void removeArrayDuplicates() {
        // Keeps the first occurrence and shifts the tail left over each later duplicate. j is
        // stepped back so the shifted element is compared too, e.g. 5,7,5,5 becomes 5,7.
        for(int i = 0; i < listArrayLength; i++) {
            for(int j = i+1; j < listArrayLength; j++) {
                if(listArray[i] == listArray[j]) {
                    System.arraycopy(listArray, j+1, listArray, j, listArrayLength-j);
                    listArrayLength -= 1;
                    j -= 1;
                }
            }
        }
    }

    private void clearInitValues(int atNo) {

        // Slot 0 holds the element and every other slot starts as UNDEF.
        initValues = new int[INITIALIZEDLENGTH];

        for(int i = 1; i < INITIALIZEDLENGTH; i++) {
            initValues[i] = UNDEF;
        }

        // Only an element number strictly between 0 and getElementCount is seeded. Any other value
        // leaves the element slot empty for the passes to fill.
        initValues[0] = (atNo > 0 && atNo < PeriodicSystem.getElementCount()) ? atNo : UNDEF;

    }

    /**
     * Maps a query text to its slot. A first character with no slot counts as already initialized.
     */
    private boolean isInitialized(String queryValue) {

        int i = getInitIndex(queryValue);

        if(i != -1) {
            return isInitialized(i);
        }
        
        return true;
    }

    private boolean isInitialized(int i) {
        if(i == I_A) {
            // In the aromaticity slot the value 3 also counts as unset.
            return initValues[i] != UNDEF && initValues[i] != 3;
        }  
        else {
            return initValues[i] != UNDEF;
        }
    }

    private boolean recordInitialization(int propertyIndex, int value) {
        // The first value stored in a slot wins. Later values are rejected except in the special
        // cases below.
        if(initValues[propertyIndex] == UNDEF) {
            initValues[propertyIndex] = value;
            return true;
        }
        else {
            if(propertyIndex == I_A) {
                // A stored aromaticity of 0 can be replaced, and recording 0 over an existing
                // value is reported as accepted without changing it.
                if(initValues[I_A] == 0) {
                    initValues[I_A] = value;
                    return true;
                }
                if(value == 0) {
                    return true;
                }
            }
            else if(propertyIndex == I_ATOMSYMBOL)  {
                int oldValue = initValues[propertyIndex];
                // A stored 131 (from "*") gives way to any element except 1, 128 and 129. For
                // example, 131 followed by 6 leaves 6.
                if(oldValue == 131 && value != 1 && 
                    (value != 129 && value != 128)) {
                        initValues[I_ATOMSYMBOL] = value;
                        return true;
                }
                // Recording 131 over such an element is reported as accepted without a change, so
                // "*" next to "C" still counts as consumed.
                if(value == 131 && oldValue != 1 &&
                    (oldValue != 129 && oldValue != 128)) {
                        return true;
                }
            }
            return false;
        }
    }


    /**
     * Init by values.
     */
    private void initialize(MolAtom ma) {

        int atomicNumber = initValues[I_ATOMSYMBOL];

        // 131 is never written to the atom, so "*" leaves its element unchanged.
        if(atomicNumber != UNDEF && atomicNumber != 131) {
            ma.setAtno(atomicNumber);
            // Both list values need the buffer that the passes filled. listArrayLength limits how
            // much of the array is used.
            if(atomicNumber == 129 || atomicNumber == 128) {
                    ma.setList(listArray, listArrayLength);
            }
            else if(atomicNumber == 136) {
                    ma.setAtno(136);
                    ma.setAliasstr(initAliasStr);
            }
        }

        // Scalar slots are copied only when set. The aromaticity slot below is instead tested
        // directly against UNDEF, so a stored 3 is still written.
        if ((isInitialized(I_MASS))) {
            ma.setMassno(((Integer) initValues[I_MASS]).intValue());
        }
        if ((isInitialized(I_CHARGE))) {
            ma.setCharge(((Integer) initValues[I_CHARGE]).intValue());
        }
        if ((isInitialized(I_V))) {
            ma.setValenceProp(((Integer) initValues[I_V]).intValue());
        }
        if ((isInitialized(I_MAP))) {
            ma.setAtomMap(((Integer) initValues[I_MAP]).intValue());
        }
        if ((initValues[I_A] != UNDEF)) {
            ma.setQueryAromaticity(((Integer) initValues[I_A]).intValue());
        }

        // The remaining counts are stored under their one-letter SMARTS names, with "r" used only
        // for a ring size given with digits.
        setQProp(I_HCAPITAL, "H", ma);
        setQProp(I_HSMALL, "h", ma);
        setQProp(I_RCAPITAL, "R", ma);
        setQProp(I_RSMALL, "r", ma);
        setQProp(I_X, "X", ma);
        setQProp(I_D, "D", ma);

    }

    private void setQProp(int index, String propName, MolAtom ma) {
        // Unset slots leave the atom's existing query property untouched.
        if ((initValues[index] != UNDEF)) {
            ma.setQProp(propName, ((Integer) initValues[index]).intValue());
        }
    }


    private int getInitIndex(String queryValue) {
        // Maps a query's first character to its slot in the same way processQuery stores it. That
        // includes a bare "r" going to the R slot and ':' to the map slot.
        switch(queryValue.charAt(0)) {
            case '-':
            case '+':
                return I_CHARGE;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return I_MASS;
            case 'A':
            case 'a':
                return I_A;
            case 'D':
                return I_D;
            case 'H':
                return I_HCAPITAL;
            case 'h':
                return I_HSMALL;
            case 'r':
                if(queryValue.length() == 1) {
                    return I_RCAPITAL;
                }
                else {
                    return I_RSMALL;
                }
            case 'R':
                return I_RCAPITAL;
            case 'v':
                return I_V;
            case 'X':
                return I_X;
            case ':':
                return I_MAP;
        }
        return -1;
    }



    private String getCharges(String queryString) {
        char[] queryStringChars = queryString.replace(" ", "").toCharArray();
        StringBuffer sb = new StringBuffer();
        int pos = 0;


        return (sb.length() == 0) ? null : sb.toString();
    }


    public static final boolean hasSMARTSPropsExcluding(MolAtom atom, String exclude) {

        // A valence property of 0 or more counts unless "v" appears in the exclusion string.
        if(atom.getValenceProp() >= 0 && exclude.indexOf("v") < 0) {
            return true;
        }

        

        // Every other property check is delegated to QueryUtil, with "c" added to the exclusions.
        return QueryUtil.hasQueryProp(atom, "c"+exclude);
    }


    public static final boolean hasSMARTSProps(MolAtom atom) {
        // An empty exclusion string checks every property.
        return hasSMARTSPropsExcluding(atom, "");
    }

    /**
     * Sets the SMARTS query of the atom.
     * The string is put in brackets if needed and read by the SMILES import module;
     * if that gives no atom, it is set as the query string of the atom.
     */
    public static void setSMARTS(MolAtom atom, String s) throws SecurityException {
        if(s != null) {
            // Whitespace is trimmed before the brackets are checked. For example, " C;X3 " becomes
            // "[C;X3]".
            s = s.trim();
            if(!s.startsWith("[")) {
                s = "[".concat(s);
            }
            if(!s.endsWith("]")) {
                s = s.concat("]");
            }

            try {
                // Asks the SMILES import module to read the text as one atom. If that module
                // cannot be created, the text is treated as a plain query string.
                CallbackIface ci = (CallbackIface) MFileFormat.SMILES.createImportModule();
                MolAtom parsed  = (MolAtom) ci.callback("readSmartsAtom", s);
                if(parsed != null) {
                    // A parsed atom has its properties merged with the target atom. Only a null
                    // result falls back to the querifier.
                    ExtraAtomProperties.mergeProperties(parsed, atom);
                }
                else {
                    setQuerystr(atom, s);
                }
            } catch(MolFormatException mfe) {
                System.err.println("Cannot load SmilesImport module\n");
                setQuerystr(atom, s);
            }
            return;
        }
        // A null SMARTS goes straight to setQuerystr, which does nothing when given null.
        setQuerystr(atom, s);
    }


    /**
     * Sets whether ambiguous cases (such as "H") are processed in marvin compatible form.
     */
    public void setMarvinCompMode(boolean marvinCompMode) {
        // Must be set before querify runs. It decides how bare "H" and "*" are treated.
        this.marvinCompMode = marvinCompMode;
    }

    public static void setQuerystr(MolAtom atom, String s, int options) {
        if (s != null) {
            String remainingQuerystr = null;
            // An empty string clears the query string. "[]" is stored as it stands without being
            // parsed.
            if (s == null || "[]".equals(s) || "".equals(s)) {
                remainingQuerystr = s;
            }
            else {
                SmartsAtomQuerifier smartsAtomQuerifier = new SmartsAtomQuerifier();
                // Option 1 turns marvin compatible mode off. Any other value keeps the default on.
                if(options == 1) {
                    smartsAtomQuerifier.setMarvinCompMode(false);
                }
                remainingQuerystr = query(smartsAtomQuerifier, atom, s);
            }
            // An expression that was consumed completely leaves no query string (null rather than
            // empty).
            atom.setQueryString((remainingQuerystr == null || remainingQuerystr.length() == 0) ?
                                    null : remainingQuerystr);
        }
    }

    public static void setQuerystr(MolAtom atom, String s) {
        // Uses the default option, which keeps marvin compatible mode on.
        setQuerystr(atom, s, 0);
    }

}
