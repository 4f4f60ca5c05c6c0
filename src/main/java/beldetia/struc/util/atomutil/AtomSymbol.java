package beldetia.struc.util.atomutil;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Generates the label text of an atom in short TeX markup, as the painter shows it: the symbol
 * with its mass number as a superscript prefix and its implicit hydrogens on the side away from
 * the bonds. Charges and radicals are not part of it.
 */
public class AtomSymbol {

    /** Option: write the implicit hydrogens beside the symbol. */
    public static final int HYDROGENS = 2;

    private AtomSymbol() {
    }

    /**
     * Returns the label, never null: the element symbol, "R1" for an R-atom, the alias of a pseudo
     * or aliased atom, "[C,N]" ("![C,N]") for a list (not-list) atom, "" for a bonded multicenter
     * or attachment point atom; preceded by "^{13}" for an isotope and, with the
     * {@link #HYDROGENS} option, followed ("CH3") or preceded ("H3C") by the implicit hydrogens,
     * depending on where the bonds point in the view transform (null: as stored).
     *
     * @param flags the atom's flags (selection, valence error), which do not change the text
     */
    public static String generate(MolAtom atom, int opts, int flags, CTransform3D pretrf) {
        int atno = atom.getAtno();
        String alias = atom.getAliasstr();
        // An alias wins over everything below, so an aliased list, isotope or hydrogen-bearing
        // atom shows only its alias text.
        if (alias != null && !alias.isEmpty()) {
            return alias;
        }
        switch (atno) {
            case MolAtom.LIST:
            case MolAtom.NOTLIST:
                return listLabel(atom);
            case MolAtom.MULTICENTER:
                return "";
            case MolAtom.RGROUP:
            case MolAtom.PSEUDO:
                return atom.getSymbol();
            default:
                break;
        }
        String sym = atom.getSymbol();
        // Numbers outside the periodic table (special atom codes not handled above) get their
        // stored symbol, without mass number or hydrogens.
        if (atno <= 0 || atno > PeriodicSystem.getElementCount()) {
            return sym;
        }
        // The symbols "D" and "T" already name the isotope, so they get no mass prefix. "D" stays
        // "D" rather than "^{2}D".
        boolean dt = atno == 1 && ("D".equals(sym) || "T".equals(sym));
        if (atom.getMassno() != 0 && !dt) {
            sym = "^{" + atom.getMassno() + "}" + sym;
        }
        int h = (opts & HYDROGENS) != 0 ? atom.getImplicitHcount() : 0;
        if (h <= 0) {
            return sym;
        }
        // A single hydrogen has no count. h = 1 gives "H" and h = 3 gives "H3".
        String hs = h == 1 ? "H" : "H" + h;
        // The hydrogens come after any mass prefix on the right ("^{13}CH3") or before it on the
        // left ("H3^{13}C").
        return AtomLabelDirection.calculate(atom, pretrf, h) == AtomLabelDirection.LEFT ? hs + sym : sym + hs;
    }

    private static String listLabel(MolAtom atom) {
        StringBuilder sb = new StringBuilder(atom.getAtno() == MolAtom.NOTLIST ? "![" : "[");
        int[] list = atom.getList();
        for (int i = 0; list != null && i < list.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(PeriodicSystem.getSymbol(list[i]));
        }
        return sb.append(']').toString();
    }
}
