package beldetia.marvin.sketch;

import static org.junit.Assert.assertFalse;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.graphics.MBracket;

import org.junit.Test;

/**
 * The editor's check whether the selected brackets can be merged.
 */
public class MolEditorTest {

    @Test
    public void bracketsOutsideAnySgroupCannotMerge() {
        MolEditor ed = new MolEditor(new MolPainter(new MolPainterCommon()));
        for (int i = 0; i < 2; i++) {
            MBracket b = new MBracket();
            b.setBracketOrientation(MBracket.SINGLE);
            ed.getSelectionDoc().addObject(b);
        }
        assertFalse(ed.isBracketMergePossible());
    }
}
