package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.util.ArrayList;
import java.util.List;

/**
 * What the symbols dialog shows: the symbols of chemistry texts by group (Greek letters, arrows,
 * math and other signs) in the model's font, and inserting the chosen one.
 */
public class SymbolsPM {

    /** Group names and their code point ranges (inclusive pairs). */
    static final String[] GROUPS = {"Greek", "Arrows", "Math", "Other"};
    /**
     * RANGES[g] belongs to GROUPS[g] and lists inclusive start-end pairs; a single character is a
     * pair of equal ends, and 0x2190 to 0x2199 gives 10 symbols.
     */
    private static final int[][] RANGES = {
        {0x391, 0x3a1, 0x3a3, 0x3a9, 0x3b1, 0x3c9},
        {0x2190, 0x2199, 0x21c4, 0x21cc},
        {0x00b1, 0x00b1, 0x00d7, 0x00d7, 0x00f7, 0x00f7, 0x2202, 0x2202, 0x2206, 0x2206, 0x221a, 0x221e,
            0x2248, 0x2248, 0x2260, 0x2265},
        {0x00b0, 0x00b0, 0x00b7, 0x00b7, 0x2020, 0x2022, 0x2030, 0x2030, 0x2032, 0x2033, 0x212b, 0x212b}
    };

    private final CharacterModel model;

    public SymbolsPM(CharacterModel model) {
        this.model = model;
    }

    public String[] getGroups() {
        // A copy, so callers cannot change the shared names through it.
        return GROUPS.clone();
    }

    /** The symbols of a group. */
    public List<Symbol> getSymbols(int group) {
        List<Symbol> list = new ArrayList<Symbol>();
        int[] r = RANGES[group];
        for (int i = 0; i < r.length; i += 2) {
            for (int c = r[i]; c <= r[i + 1]; c++) {
                // Every symbol takes the model's font family as read now.
                list.add(new Symbol(c, model.getFontFamily()));
            }
        }
        return list;
    }

    /** Inserts a symbol into the text. */
    public void insert(Symbol s) {
        model.setSymbol(s);
        model.insert();
    }
}
