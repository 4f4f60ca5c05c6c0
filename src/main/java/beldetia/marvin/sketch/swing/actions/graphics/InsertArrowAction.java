/*
 * Enumerated action that draws arrows in a style chosen by name from a fixed list. Callers read
 * the names through getValues and pick one through setValue. createSketchMode then turns the
 * stored name into an ArrowSM with the matching arrow representation. Both constructors default
 * the style to Regular.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.paint.internal.graphicselement.arrow.CrossedArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.CurvedArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.DashedArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.EquilibriumArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ResonanceArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.RetrosyntheticArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.SingleArrowRepresentation;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.arrow.ArrowSM;
import beldetia.marvin.uif.action.manager.EnumeratedAction;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class InsertArrowAction extends AbstractSketchModeAction implements EnumeratedAction<String> {

    /**
     * The constant names double as the public value strings: getValues emits them with toString
     * and createSketchMode parses them back with valueOf.
     */
    private static enum Type {
        Regular,
        GrRetrosynthetic,
        GrEquilibrium,
        Resonance,
        Curved,
        Dashed,
        Crossed;
    }

    /**
     * Must hold a Type constant name. Any other string makes valueOf throw
     * IllegalArgumentException in createSketchMode, and null makes it throw NullPointerException.
     */
    private String type;

    public InsertArrowAction(SketchPanel pnl) {
        super(pnl);
        setValue(Type.Regular.toString());
    }

    public InsertArrowAction() {
        setValue(Type.Regular.toString());
    }

    @Override
    public String[] getValues() {
        // Names come out in declaration order, seven in all, from Regular first to Crossed last.
        List<String> vals = new ArrayList<String>(Type.values().length);
        for (Type t : Type.values()) {
            vals.add(t.toString());
        }
        return vals.toArray(new String[0]);
    }

    @Override
    public void setValue(String value) {
        // Only stores the name; it is read when createSketchMode runs.
        type = value;
    }
    
    @Override
    protected boolean isModeSelected() {
        // Because of short-circuiting, an uninitialized mode never counts as selected and the
        // inherited test is not reached.
        return isModeInitialized() && super.isModeSelected();
    }

    @Override
    protected EditorTool createSketchMode() {
        // Example: after setValue("Dashed"), this returns an ArrowSM with a
        // DashedArrowRepresentation.
        switch (Type.valueOf(type)) {
            case Regular:
                return new ArrowSM(getEditor(), getPanel(), new SingleArrowRepresentation());
            case GrRetrosynthetic:
                return new ArrowSM(getEditor(), getPanel(), new RetrosyntheticArrowRepresentation());
            case GrEquilibrium:
                return new ArrowSM(getEditor(), getPanel(), new EquilibriumArrowRepresentation());
            case Resonance:
                return new ArrowSM(getEditor(), getPanel(), new ResonanceArrowRepresentation());
            case Curved:
                return new ArrowSM(getEditor(), getPanel(), new CurvedArrowRepresentation());
            case Dashed:
                return new ArrowSM(getEditor(), getPanel(), new DashedArrowRepresentation());
            case Crossed:
                return new ArrowSM(getEditor(), getPanel(), new CrossedArrowRepresentation());
        }
        // Every current Type constant returns from a case above, so this line is reached only by a
        // constant without a case.
        return null;
    }

}
