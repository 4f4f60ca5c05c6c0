package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.NameImportException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A structure word of the lexicon with its structure, given as SMILES with atom labels in the
 * CXSMILES way ("CCC |$loc1,1;2;3,loc2$|"): each atom's label lists the locants that name it,
 * "loc1" and "loc2" mark the first and second attachment atoms, other words are markers.
 */
public class StructureToken extends Str {

    private final String struc;
    private boolean generated;
    private MolAtom radical;
    private MolAtom radical2;

    public StructureToken(String name, String struc) {
        super(name);
        this.struc = struc;
    }

    /** The token of a lexicon word with its structure. */
    public static Str create(String name, String struc) {
        return new StructureToken(name, struc);
    }

    @Override
    public String getValue() {
        return struc;
    }

    /** Builds the molecule and its locant map from the structure text. */
    public void generate() {
        // Set before anything can throw, so getMol never starts a second build of this token, even
        // after a failed one.
        generated = true;
        // The SMILES part ends at " |". Without a bar, the whole text is SMILES and no labels are
        // read.
        int bar = struc.indexOf(" |");
        String smiles = bar < 0 ? struc : struc.substring(0, bar);
        try {
            mol = MolImporter.importMol(smiles, "smiles");
        } catch (MolFormatException ex) {
            throw new NameImportException.Failure(ex);
        }
        locantMap.clear();
        // Labels lie between the first two '$' after the bar. With one '$' or none, l1 is not
        // above l0 and no label is read.
        int l0 = bar < 0 ? -1 : struc.indexOf('$', bar);
        int l1 = l0 < 0 ? -1 : struc.indexOf('$', l0 + 1);
        if (l1 > l0) {
            // Label i belongs to atom i. Labels beyond the atom count are ignored, and atoms past
            // the last label get none.
            String[] labels = struc.substring(l0 + 1, l1).split(";", -1);
            for (int i = 0; i < labels.length && i < mol.getAtomCount(); i++) {
                for (String item : labels[i].split(",")) {
                    readLabel(item.trim(), mol.getAtom(i));
                }
            }
        }
        addExplicitRadical();
    }

    private void readLabel(String item, MolAtom a) {
        if (item.equals("loc1")) {
            radical = a;
        } else if (item.equals("loc2")) {
            radical2 = a;
        } else if (!item.isEmpty() && (Character.isDigit(item.charAt(0)) || Character.isUpperCase(item.charAt(0)))) {
            addLocant(a, item);
        }
    }

    /** Marks the first attachment atom as a radical (the free valence of a substituent). */
    protected void addExplicitRadical() {
        // A radical state the atom already has is kept; only 0 becomes 1.
        if (radical != null && radical.getRadical() == 0) {
            radical.setRadical(1);
        }
    }

    @Override
    public Molecule createParentMolecule() {
        return getMol();
    }

    /**
     * Reads a ring locant of a structure label: a number, an optional letter of a fusion atom
     * ("4a" is 401, as {@link SimpleLocant} keeps it) and primes ("2'").
     */
    public static Locant parseLocant(String s) {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        if (i == 0) {
            throw new NameImportException("Not a ring locant: " + s);
        }
        int value = Integer.parseInt(s.substring(0, i));
        if (i < s.length() && Character.isLowerCase(s.charAt(i))) {
            // A lower-case fusion letter counts from 1: "4a" gives 4 * 100 + 1 = 401 and "3b'"
            // gives 302 with one prime. Characters after the primes are ignored.
            value = value * 100 + (s.charAt(i) - 'a' + 1);
            i++;
        }
        int primes = 0;
        while (i < s.length() && s.charAt(i) == '\'') {
            primes++;
            i++;
        }
        return new SimpleLocant(value, primes);
    }

    public Molecule getMol() {
        if (!generated) {
            generate();
        }
        return mol;
    }

    /** The first attachment atom, or null. */
    public MolAtom getRadical() {
        getMol();
        return radical;
    }

    public boolean isMarkush() {
        return false;
    }

    /**
     * Takes the locants written before the word when they name atoms of its structure and no
     * multiplier goes with them.
     * @param mul the multiplier of the locants, -1 if none
     * @return true if the locants were taken
     */
    public boolean consume(LocantList locants, int mul) {
        // Locants that come with any multiplier are never taken.
        if (mul != -1) {
            return false;
        }
        // Builds the structure first, so locantMap is filled before the lookups.
        getMol();
        // Every locant must name an atom of the structure. An empty list is always taken.
        for (Locant l : locants.getLocantsList()) {
            if (!locantMap.containsKey(l.getBasicLocantString())) {
                return false;
            }
        }
        locantsBefore = locants;
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
