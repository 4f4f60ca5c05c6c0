package beldetia.standardizer.ui;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.reader.StandardizerXMLReader;
import beldetia.standardizer.configuration.writer.StandardizerXMLWriter;
import beldetia.standardizer.advancedactions.TransformAction;
import beldetia.util.DotfileUtil;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The action manager: edits the user defined standardizer actions (named transforms given by a
 * reaction SMARTS) kept in the dot file {@value #USER_FILE}. OK saves the list and fires the
 * property {@value #RESULT_CREATED} with {@code true}; Cancel fires it with {@code false}.
 */
public class StandardizerFactoryPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Dot file of the user defined actions. */
    public static final String USER_FILE = "userdefinedstandardizers.xml";
    /** Property fired when the panel is closed; its new value tells whether the list was saved. */
    public static final String RESULT_CREATED = "resultCreated";

    private final StandardizerConfiguration configuration = new StandardizerConfiguration();
    private final DefaultListModel<String> listModel = new DefaultListModel<String>();
    private final JList<String> list = new JList<String>(listModel);
    private final JTextField nameField = new JTextField(12);
    private final JTextField reactionField = new JTextField(24);

    public StandardizerFactoryPanel() {
        // Loaded before the list is shown, so the list opens with the saved actions.
        load();
        JButton add = new JButton("Add");
        add.addActionListener(e -> addTransform());
        JButton remove = new JButton("Remove");
        remove.addActionListener(e -> removeSelected());
        JButton ok = new JButton("OK");
        // save() runs first and its result is the new value, so a failed save fires false. The old
        // value is null, so the event always fires.
        ok.addActionListener(e -> firePropertyChange(RESULT_CREATED, null, save()));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> firePropertyChange(RESULT_CREATED, null, Boolean.FALSE));
        CellConstraints cc = new CellConstraints();
        setLayout(new FormLayout("pref, 2dlu, fill:pref:grow, 2dlu, pref",
                "min, 2dlu, fill:80dlu:grow, 4dlu, min, 2dlu, min, 6dlu, min"));
        add(new JLabel("User defined actions"), cc.xyw(1, 1, 5));
        add(new JScrollPane(list), cc.xyw(1, 3, 3));
        add(remove, cc.xy(5, 3, "fill, top"));
        add(new JLabel("Name"), cc.xy(1, 5));
        add(nameField, cc.xy(3, 5));
        add(new JLabel("Reaction"), cc.xy(1, 7));
        add(reactionField, cc.xy(3, 7));
        add(add, cc.xy(5, 7));
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        add(buttons, cc.xyw(1, 9, 5, "right, center"));
    }

    /**
     * A missing, unreadable or malformed file is ignored. The panel then starts with only the
     * actions added before the error, if any.
     */
    private void load() {
        try (InputStream in = DotfileUtil.open(USER_FILE)) {
            for (StandardizerAction action : new StandardizerXMLReader(in).getConfiguration().getActions()) {
                configuration.addAction(action);
                // Index i of the list model always names action i of the configuration;
                // removeSelected depends on this.
                listModel.addElement(action.getID());
            }
        } catch (IOException | IllegalArgumentException e) {
            // no (readable) user defined actions yet
        }
    }

    private void addTransform() {
        String name = nameField.getText().trim();
        String reaction = reactionField.getText().trim();
        // An empty name or reaction is ignored without a message. Both are trimmed first.
        if (name.isEmpty() || reaction.isEmpty()) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        // The name becomes the action's id. The code does not check for a name that is already in
        // the list.
        params.put("id", name);
        params.put(TransformAction.STRUCTURE_KEY, reaction);
        TransformAction action = new TransformAction(params);
        // For an invalid reaction the fields are kept, so the user can correct the text.
        if (!action.isValid()) {
            JOptionPane.showMessageDialog(this, "The reaction can not be read: " + reaction, "Action Manager",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        configuration.addAction(action);
        listModel.addElement(name);
        nameField.setText("");
        reactionField.setText("");
    }

    private void removeSelected() {
        int[] selected = list.getSelectedIndices();
        // Removes from the highest index down, so the indices still to be removed stay valid. With
        // {1, 3} selected, removing 1 first would shift 3 to 2.
        for (int i = selected.length - 1; i >= 0; i--) {
            configuration.removeAction(configuration.getActions().get(selected[i]));
            listModel.remove(selected[i]);
        }
    }

    /** Writes the list to the dot file; returns whether it was written. */
    private Boolean save() {
        // The whole current list is written; an empty list writes a configuration with no actions.
        try (OutputStream out = DotfileUtil.create(USER_FILE)) {
            new StandardizerXMLWriter().writeConfiguration(configuration, out);
            return Boolean.TRUE;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "The actions can not be saved: " + e.getMessage(), "Action Manager",
                    JOptionPane.ERROR_MESSAGE);
            return Boolean.FALSE;
        }
    }
}
