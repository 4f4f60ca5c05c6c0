package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.struc.MolAtom;

/**
 * Shows the query properties of an atom (e.g. "H2,R1,a"); a query string that the atom symbol
 * itself already shows is not repeated.
 */
public class AtomQueryLabeller extends AtomLabelProp {

    private MolPainterCommon common;

    public void setCommon(MolPainterCommon common) {
        this.common = common;
    }

    @Override
    public boolean isVisible(MolAtom atom) {
        String q = atom.getQueryLabel();
        // A query label equal to the atom symbol, e.g. "N" on a nitrogen, would only repeat the
        // symbol, so it is not shown; null and empty labels are not shown either.
        return q != null && !q.isEmpty() && !q.equals(atom.getSymbol());
    }

    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
        sb.append(AbstractTeXDocument.escape(atom.getQueryLabel())).append(';');
    }
}
