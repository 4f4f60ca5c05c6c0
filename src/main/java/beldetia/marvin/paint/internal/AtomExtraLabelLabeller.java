package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.struc.MolAtom;

/**
 * Shows the free text extra label that an atom carries.
 */
public class AtomExtraLabelLabeller extends AtomLabelProp {

    @Override
    public boolean isVisible(MolAtom atom) {
        // Null and empty labels both count as no label.
        return atom.getExtraLabel() != null && !atom.getExtraLabel().isEmpty();
    }

    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
        // Escaped with the TeX escaping so the characters that are special there show literally;
        // ';' ends the part.
        sb.append(AbstractTeXDocument.escape(atom.getExtraLabel())).append(';');
    }
}
