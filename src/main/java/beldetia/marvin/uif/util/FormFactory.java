package beldetia.marvin.uif.util;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.RowSpec;

/**
 * The column and row specifications the Marvin dialogs lay out their forms with (JGoodies FormLayout):
 * default sized components, the gap between a label and its component, and line and paragraph gaps.
 */
public final class FormFactory {

    public static final ColumnSpec DEFAULT_COLSPEC = ColumnSpec.decode("default");
    /**
     * Gaps are in dialog units, so they scale with the font: 3dlu between a label and its
     * component or between lines, 7dlu between unrelated groups.
     */
    public static final ColumnSpec LABEL_COMPONENT_GAP_COLSPEC = ColumnSpec.decode("3dlu");
    public static final RowSpec DEFAULT_ROWSPEC = RowSpec.decode("default");
    public static final RowSpec LINE_GAP_ROWSPEC = RowSpec.decode("3dlu");
    public static final RowSpec UNRELATED_GAP_ROWSPEC = RowSpec.decode("7dlu");

    private FormFactory() {
    }
}
