package beldetia.marvin.sketch.swing.modules.documentstyle.swing;

import beldetia.marvin.paint.internal.converters.UnitConverter;
import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyle;
import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyleRepository;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The document style settings panel: a style chooser, the unit the sizes are shown in, a field
 * per size (bond length, bond spacing, line width, hash spacing, bold bond width, margin) and the
 * atom font; OK, Save, Restore Default and Cancel go to the command handler.
 */
public class DocumentStyleSettingsUI extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Each row pairs a style property name with its label; this order is the order of the form
     * rows.
     */
    private static final String[][] SIZES = {
        {DocumentStyle.BOND_LENGTH_PROPERTY_NAME, "Bond length"},
        {DocumentStyle.BOND_SPACING_PROPERTY_NAME, "Bond spacing"},
        {DocumentStyle.WIRE_THICKNESS_PROPERTY_NAME, "Line width"},
        {DocumentStyle.BOND_HASH_SPACING_PROPERTY_NAME, "Hash spacing"},
        {DocumentStyle.BOLD_BOND_WIDTH_PROPERTY_NAME, "Bold bond width"},
        {DocumentStyle.MARGIN_SIZE_PROPERTY_NAME, "Margin"}};

    private final JComboBox<DocumentStyle> styles = new JComboBox<DocumentStyle>();
    private final JComboBox<UnitConverter> units = new JComboBox<UnitConverter>();
    /**
     * Keyed by property name; the linked map keeps the SIZES order, which show and store both
     * walk.
     */
    private final Map<String, JSpinner> fields = new LinkedHashMap<String, JSpinner>();
    private final JTextField fontName = new JTextField(12);
    private final JSpinner fontSize = new JSpinner(new SpinnerNumberModel(10, 4, 72, 1));
    private DocumentStyle model;
    private UICommandHandler handler;
    /**
     * True while the panel fills the combo boxes or fields itself, so their listeners ignore those
     * changes.
     */
    private boolean updating;

    public DocumentStyleSettingsUI() {
        super(new BorderLayout(6, 6));
        JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        form.add(new JLabel("Style"));
        form.add(styles);
        form.add(new JLabel("Unit"));
        form.add(units);
        for (String[] s : SIZES) {
            // Sizes run from 0 to 1000 in steps of 0.01, in whichever unit the chosen converter
            // shows.
            JSpinner sp = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1000.0, 0.01));
            fields.put(s[0], sp);
            form.add(new JLabel(s[1]));
            form.add(sp);
        }
        form.add(new JLabel("Atom font"));
        form.add(fontName);
        form.add(new JLabel("Atom font size"));
        form.add(fontSize);
        add(form, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton restore = new JButton("Restore Default");
        JButton save = new JButton("Save");
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        restore.addActionListener(e -> handler.restoreDefault());
        save.addActionListener(e -> handler.save(getStyleModel()));
        ok.addActionListener(e -> handler.accept(getStyleModel()));
        cancel.addActionListener(e -> handler.cancel());
        buttons.add(restore);
        buttons.add(save);
        buttons.add(ok);
        buttons.add(cancel);
        add(buttons, BorderLayout.SOUTH);
        // The fields edit a new DocumentStyle built from the selected one, not the repository
        // entry itself.
        styles.addActionListener(e -> {
            if (!updating && styles.getSelectedItem() != null) {
                setStyleModel(new DocumentStyle((DocumentStyle) styles.getSelectedItem()));
            }
        });
        units.addActionListener(e -> {
            if (!updating && model != null && units.getSelectedItem() != null) {
                // Order matters: typed values are stored in the old unit before the converter
                // changes, then shown again through the new one.
                store();
                model.setUnitConverter((UnitConverter) units.getSelectedItem());
                show(model);
            }
        });
    }

    /** Offers the styles of the repository. */
    public void setStyleRepository(DocumentStyleRepository repository) {
        updating = true;
        styles.removeAllItems();
        for (DocumentStyle s : repository.getAvailableStyleDefinitons()) {
            styles.addItem(s);
        }
        updating = false;
    }

    /** Offers the units the sizes can be shown in. */
    public void setAvailableConverters(UnitConverter[] converters) {
        updating = true;
        units.removeAllItems();
        for (UnitConverter c : converters) {
            units.addItem(c);
        }
        updating = false;
    }

    public void setUICommandHandler(UICommandHandler h) {
        handler = h;
    }

    /** Shows a style; the fields edit it. */
    public void setStyleModel(DocumentStyle style) {
        model = style;
        show(style);
    }

    /** The style shown, with the values of the fields. */
    public DocumentStyle getStyleModel() {
        // Writes the fields into the model first, so the result matches the screen; null until a
        // style is set.
        store();
        return model;
    }

    private void show(DocumentStyle s) {
        // Setting the unit below fires its listener; the flag keeps it from storing and reshowing.
        updating = true;
        for (Map.Entry<String, JSpinner> e : fields.entrySet()) {
            e.getValue().setValue(s.getDoubleProperty(e.getKey()));
        }
        java.awt.Font f = s.getFontByProperties(DocumentStyle.ATOM_FONT_PROPERTY_NAME,
                DocumentStyle.ATOM_FONT_SIZE_PROPERTY_NAME);
        fontName.setText(f.getFamily());
        fontSize.setValue(f.getSize());
        units.setSelectedItem(s.getUnitConverter());
        updating = false;
    }

    private void store() {
        // Before any style is set there is nothing to write to.
        if (model == null) {
            return;
        }
        for (Map.Entry<String, JSpinner> e : fields.entrySet()) {
            model.setDoubleProperty(e.getKey(), ((Number) e.getValue().getValue()).doubleValue());
        }
        // The family name is trimmed and the font is always plain, whatever style the stored font
        // had.
        model.setFontByProperties(DocumentStyle.ATOM_FONT_PROPERTY_NAME, DocumentStyle.ATOM_FONT_SIZE_PROPERTY_NAME,
                new java.awt.Font(fontName.getText().trim(), java.awt.Font.PLAIN,
                        ((Number) fontSize.getValue()).intValue()));
    }
}
