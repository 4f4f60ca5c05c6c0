package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Adds a template set to the library: a name and a file, directory or URL of structures.
 */
public class AddTemplateSetDialogImpl extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;
    private final JTextField name = new JTextField(20);
    private final JTextField location = new JTextField(28);

    public AddTemplateSetDialogImpl(TemplateLibraryManagerDialogImpl owner, SketchPanel panel) {
        // Modal: the library window takes no input until this one closes.
        super(owner, "Add Template Set", true);
        this.panel = panel;
    }

    @Override
    protected JComponent buildContentPanel() {
        JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            // Directories too, since a set may be a directory of structures.
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File f = fc.getSelectedFile();
                // Stored as a URI, so a chosen file reaches addTemplateSet in URL form, like a
                // typed URL.
                location.setText(f.toURI().toString());
                // Fills only an empty name, so a typed name is kept. Choosing a file rings.mrv
                // with no name gives the name "rings.mrv", extension included.
                if (name.getText().trim().isEmpty()) {
                    name.setText(f.getName());
                }
            }
        });
        JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
        fields.add(new JLabel("Name"));
        fields.add(name);
        fields.add(new JLabel("Location"));
        fields.add(location);
        JPanel p = new JPanel(new BorderLayout(4, 4));
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        p.add(fields, BorderLayout.CENTER);
        p.add(browse, BorderLayout.EAST);
        return p;
    }

    /** Adds the set when both a name and a location are given. */
    @Override
    public void apply() {
        String n = name.getText().trim();
        String l = location.getText().trim();
        // Blank fields, including ones of spaces only, are refused with a message and no set is
        // added.
        if (n.isEmpty() || l.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Give a name and a location.");
            return;
        }
        // Both values arrive trimmed; the location is not checked here.
        panel.getTemplateHandler().addTemplateSet(n, l);
    }
}
