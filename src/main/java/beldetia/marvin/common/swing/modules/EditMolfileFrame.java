package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The "Edit Source" window of a Marvin panel: the structure of a cell as text in a chosen format. The
 * text can be edited and imported back into the cell ({@link MolPanel#molLoaded(int, Molecule...)}).
 * In naming mode the text is the structure's name.
 */
public class EditMolfileFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    /** Formats offered in the format box. */
    static final String[] FORMATS = {"mrv", "mol", "mol:V3", "sdf", "smiles", "cxsmiles", "smarts", "inchi", "cml", "xyz", "pdb"};

    private final MolPanel panel;
    private final JTextArea text = new JTextArea(24, 72);
    private final JComboBox<String> format = new JComboBox<>(FORMATS);
    private MDocument doc;
    private int index;
    private boolean naming;

    public EditMolfileFrame(MolPanel panel) {
        super("Edit Source");
        this.panel = panel;
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JButton importButton = new JButton("Import");
        importButton.addActionListener(e -> importText());
        JButton close = new JButton("Close");
        close.addActionListener(e -> closeWindow());
        // Choosing another format exports the document again and replaces any text not yet
        // imported.
        format.addActionListener(e -> showSource());
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Format:"));
        top.add(format);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(importButton);
        buttons.add(close);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // With the listener below, the title-bar close goes through closeWindow just like the
        // Close button, so the panel is always told.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });
        pack();
    }

    /** Whether the text is the structure's name instead of a structure file. */
    public void setNaming(boolean naming) {
        this.naming = naming;
        // The format box is off in naming mode because the format is fixed to "name".
        format.setEnabled(!naming);
    }

    /** The cell the text is imported into. */
    public void setIndex(int index) {
        this.index = index;
    }

    /** Shows the document's source. */
    public void show(MDocument d) {
        this.doc = d;
        showSource();
        setLocationRelativeTo(panel);
        panel.showWindow(this);
    }

    /** The format of the text: "name" in naming mode, else the chosen format. */
    String currentFormat() {
        return naming ? "name" : (String) format.getSelectedItem();
    }

    private void showSource() {
        // Format events before the first show() have no document to export.
        if (doc == null) {
            return;
        }
        try {
            text.setText(MolExporter.exportToFormat(doc, currentFormat()));
            // Moves the caret to the start so a long text opens at its top.
            text.setCaretPosition(0);
        } catch (IOException | RuntimeException ex) {
            // Emptied on failure so text in the previous format is not left behind to be imported.
            text.setText("");
            panel.getErrorDisplay().error("Cannot export in " + currentFormat() + " format", ex);
        }
    }

    private void importText() {
        List<Molecule> mols = new ArrayList<>();
        // The importer reads bytes, so the text is encoded as UTF-8. Naming mode reads it as a
        // name; otherwise no format is passed.
        byte[] bytes = text.getText().getBytes(StandardCharsets.UTF_8);
        try (MolImporter mi = new MolImporter(new ByteArrayInputStream(bytes), naming ? "name" : null)) {
            Molecule m;
            // Reads until null, so a text with several structures (for example SDF) loads them all
            // into the cell.
            while ((m = mi.read()) != null) {
                mols.add(m);
            }
        } catch (IOException | RuntimeException ex) {
            // Any failure imports nothing, not even the structures read before it.
            panel.getErrorDisplay().error("Cannot import the text", ex);
            return;
        }
        // A text that yields no structure leaves the cell unchanged.
        if (!mols.isEmpty()) {
            panel.molLoaded(index, mols.toArray(new Molecule[0]));
        }
    }

    private void closeWindow() {
        // Hidden, not disposed, so the same frame can be shown again.
        setVisible(false);
        panel.closeEditSource(this);
    }
}
