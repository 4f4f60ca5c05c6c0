/*
 * Builds a Swing form for editing an HTTP service descriptor: a URL field, a GET/POST method
 * choice and an argument table. The getters create their components lazily, and edits to the URL
 * text or the arguments re-run validate, which recomputes the valid flag and fires an EditorValid
 * change on the panel. setDescriptor loads a descriptor into the form. getDescriptor commits any
 * pending table edit, revalidates, and builds a new descriptor only when the form is valid.
 */
package beldetia.marvin.services.httpservice;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptorEditor;
import beldetia.marvin.services.ui.ArgumentEditorFactory;
import beldetia.marvin.services.ui.ServiceArgumentEditor;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class HTTPServiceDescriptorEditor implements ServiceDescriptorEditor<HTTPServiceDescriptor> {

    /**
     * Value types handed to the argument editor factory as the allowed argument classes.
     */
    private static final Set<Class<?>> supportedClasses =
            Collections.unmodifiableSet(new HashSet<Class<?>>(Arrays.asList(
                    Boolean.class, Double.class, Integer.class, String.class)));
    private JPanel mainPanel = null;
    private JTextField urlText = null;
    private JComboBox methodCombo = null;
    private ServiceArgumentEditor argumentEditor = null;
    /**
     * Result of the last validate call; it starts false, so an untouched editor reports invalid
     * until validate runs.
     */
    private boolean valid = false;
    private final PropertyChangeSupport propertyChangeSupport =
            new PropertyChangeSupport(this);

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            CellConstraints cc = new CellConstraints();
            // Columns 3 and 5 are grouped to equal width; the fields span columns 3 to 7, and the
            // argument table fills row 8, the only row that grows.
            FormLayout layout = new FormLayout(
                    "pref, 2dlu, fill:min:grow, 4dlu, fill:min:grow, 2dlu, pref",
                    "2dlu, min, 2dlu, min, 2dlu, min, 2dlu, fill:min:grow, 2dlu");
            layout.setColumnGroups(new int[][]{{3, 5}});
            mainPanel = new JPanel(layout);
            mainPanel.add(new JLabel("Service URL: "), cc.xy(1, 2));
            mainPanel.add(getURLText(), cc.xyw(3, 2, 5));
            mainPanel.add(new JLabel("Call Method: "), cc.xy(1, 4));
            mainPanel.add(getMethodCombo(), cc.xyw(3, 4, 5));
            mainPanel.add(new JScrollPane(getArgumentEditor().getEditor()), cc.xyw(1, 8, 7));
        }
        return mainPanel;
    }

    private JTextField getURLText() {
        if (urlText == null) {
            urlText = new JTextField();
            // Every insert, remove or attribute change in the text revalidates, so the EditorValid
            // state follows each keystroke.
            urlText.getDocument().addDocumentListener(new DocumentListener() {

                private void handleChanges(DocumentEvent e) {
                    validate();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return urlText;
    }

    private ServiceArgumentEditor getArgumentEditor() {
        if (argumentEditor == null) {
            argumentEditor = ArgumentEditorFactory.createServiceArgumentEditor(
                    true, supportedClasses);
            Component editor = argumentEditor.getEditor();
            // The model listener is attached only when the editor is a JTable; the property
            // listener below also catches arguments reported as serviceArgument changes.
            if (editor instanceof JTable) {
                ((JTable) editor).getModel().addTableModelListener(new TableModelListener() {

                    @Override
                    public void tableChanged(TableModelEvent e) {
                        validate();
                    }
                });
            }
            PropertyChangeListener listener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    validate();
                }
            };
            argumentEditor.getEditor().addPropertyChangeListener("serviceArgument", listener);
        }
        return argumentEditor;
    }

    /**
     * The URL must parse and have a non-empty host. A file URL with no host part parses but fails,
     * and text without a protocol throws MalformedURLException and fails.
     */
    private void validate() {
        boolean oldValue = valid;
        try {
            URL url = new URL(getURLText().getText());
            valid = url.getHost().length() > 0;
        } catch(MalformedURLException ex) {
            valid = false;
        }
        // The arguments are checked after the URL, so both must hold for the flag to be true.
        valid = valid && getArgumentEditor().hasValidArguments();
        // Fired on the panel rather than through propertyChangeSupport, and delivered only when
        // the old and new values differ.
        getEditor().firePropertyChange("EditorValid", oldValue, valid);
    }

    private JComboBox getMethodCombo() {
        if (methodCombo == null) {
            methodCombo = new JComboBox(new String[] {"GET", "POST"});
        }
        return methodCombo;
    }

    @Override
    public JComponent getEditor() {
        return getMainPanel();
    }

    @Override
    public HTTPServiceDescriptor getDescriptor() {
        // Reads the argumentEditor field directly, so the argument editor must already exist,
        // which getEditor ensures.
        Component cellEditor = argumentEditor.getEditor();
        if (cellEditor instanceof JTable && ((JTable)cellEditor).getCellEditor() != null) {
            // An in-progress cell edit is committed so its value reaches the arguments; if the
            // cell editor rejects the value, the edit is discarded instead.
            if(!((JTable)cellEditor).getCellEditor().stopCellEditing()) {
                ((JTable)cellEditor).getCellEditor().cancelCellEditing();
            }
        }
        validate();
        if (isValid()) {
            HTTPServiceDescriptor descriptor = new HTTPServiceDescriptor();
            descriptor.setURL(getURLText().getText().trim());
            descriptor.setMethodName(String.valueOf(getMethodCombo().getSelectedItem()));
            for (ServiceArgument<?> argument : getArgumentEditor().getServiceArguments()) {
                descriptor.addArgument(argument);
            }
            return descriptor;
        } else {
            return null;
        }
    }

    @Override
    public void setDescriptor(HTTPServiceDescriptor descriptor) {
        // A null descriptor resets the form to an empty URL, GET and no arguments; setting the URL
        // text fires the document listener, so validity is recomputed.
        getURLText().setText(descriptor == null ? "" : descriptor.getURL());
        getMethodCombo().setSelectedItem(descriptor == null ? "GET" : descriptor.getMethodName());
        getArgumentEditor().setServiceArguments(descriptor == null ? Collections.<ServiceArgument<?>>emptyList() :
                        descriptor.getArguments());
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }
}
