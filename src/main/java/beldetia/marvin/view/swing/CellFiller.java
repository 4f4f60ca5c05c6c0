package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes the texts of a viewer cell from its document: the molecule name, the SMILES string and the SDF
 * fields asked for (all fields when none were chosen).
 */
public class CellFiller {

    private final TableOptions options;
    /** The fields of the molecules filled so far, in the order met. */
    private final Set<String> fieldsMet = Collections.synchronizedSet(new LinkedHashSet<String>());

    public CellFiller(TableOptions options) {
        this.options = options;
    }

    /** The molecule name is shown when no other text is asked for. */
    public boolean isMolNameShown() {
        return !options.isSMILESShown() && !options.isFieldsShown();
    }

    /** Generated (IUPAC) names are not made by the viewer itself. */
    public boolean isGenNameShown() {
        return false;
    }

    public boolean isSMILESShown() {
        return options.isSMILESShown();
    }

    public boolean getFieldsShown() {
        return options.isFieldsShown();
    }

    /** The fields shown: the selected ones, or when none were chosen every field of the cells filled. */
    public String[] getSelectedFields() {
        String[] sel = options.getSelectedFields();
        // Until a molecule has been filled with no fields selected, this gives an empty array.
        return sel != null ? sel : fieldsMet.toArray(new String[0]);
    }

    /** The fields shown for a molecule: the selected ones, or every field it has. */
    public String[] fieldsOf(Molecule m) {
        String[] sel = options.getSelectedFields();
        if (sel != null) {
            return sel;
        }
        // The fields are listed in the molecule's own property order.
        String[] all = new String[m.getPropertyCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = m.getPropertyKey(i);
        }
        // Fields are only recorded when there is no selection.
        fieldsMet.addAll(Arrays.asList(all));
        return all;
    }

    /** The text lines under the document's structure, in display order. */
    public List<String> texts(MDocument doc) {
        List<String> l = new ArrayList<>();
        // A null document, or one without a primary molecule, gives no lines.
        Molecule m = doc == null ? null : doc.getPrimaryMolecule();
        if (m == null) {
            return l;
        }
        // The name is shown only when neither SMILES nor fields are. An empty or null name adds no
        // line.
        if (isMolNameShown()) {
            String name = m.getName();
            if (name != null && !name.isEmpty()) {
                l.add(name);
            }
        }
        if (isSMILESShown()) {
            try {
                l.add(m.toFormat("smiles:u"));
            } catch (RuntimeException ex) {
                // A failed conversion still adds a line, so the field lines keep their positions.
                l.add("");
            }
        }
        if (getFieldsShown()) {
            for (String f : fieldsOf(m)) {
                String v = m.getProperty(f);
                // A missing field shows as "name: ". Values are trimmed.
                l.add(f + ": " + (v == null ? "" : v.trim()));
            }
        }
        return l;
    }
}
