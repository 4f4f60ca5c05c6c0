package beldetia.marvin.sketch.swing.modules.documentstyle.swing;

import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyle;

/**
 * What the document style dialog's buttons do.
 */
public interface UICommandHandler {

    /** OK: applies the style shown. */
    void accept(DocumentStyle style);

    /** Save: stores the style shown as a custom style. */
    void save(DocumentStyle style);

    /** Shows the default style again. */
    void restoreDefault();

    /**
     * Cancel reads no fields, unlike OK and Save, which store them into the style first.
     */
    void cancel();
}
