/*
 * Property editor offering four chirality-support choices, pairing each label with the integer at
 * the same index so that "Never" stores 0 and "Highlight possible stereocenters as well" stores 3.
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.struc.StereoConstants;

public class ChiralitySupportEditor extends ListEditor implements StereoConstants {
    private static String[] NAMES = new String[]{
            "Never", "If absolute stereoconfig is selected", "Always",
            "Highlight possible stereocenters as well"
    };

    /**
     * Stored values, matched to NAMES by position; both arrays must keep the same length and
     * order.
     */
    private static int[] VALUES = new int[]{0, 1, 2, 3};

    /**
     * Creates a new instance of ChiralitySupportEditor
     */
    public ChiralitySupportEditor() {
        super("chiralitySupport", VALUES, NAMES);
    }
}
