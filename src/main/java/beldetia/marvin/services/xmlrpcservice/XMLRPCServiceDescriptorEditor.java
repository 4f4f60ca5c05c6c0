/*
 * Builds a Swing form for editing an XML-RPC service descriptor: a URL field, a method-name field
 * and an argument table limited to Boolean, Double, Integer and String values. Each component is
 * created lazily by its getter, and every change in any of them calls validate(), which recomputes
 * the valid flag and announces flips as "EditorValid" on the main panel. Typing a method name also
 * proposes a preferred name through the property-change support. setDescriptor loads a descriptor
 * into the fields, and getDescriptor commits any open cell edit, revalidates and builds a new
 * descriptor, or returns null when the form is invalid.
 */
package beldetia.marvin.services.xmlrpcservice;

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

public class XMLRPCServiceDescriptorEditor
        implements ServiceDescriptorEditor<XMLRPCServiceDescriptor> {

    /**
     * Value types the argument editor may offer; the set is unmodifiable, so no holder of it can
     * add or remove types.
     */
    private static final Set<Class<?>> supportedClasses = Collections.unmodifiableSet(new HashSet<Class<?>>(Arrays.<Class<?>>asList(Boolean.class, Double.class, Integer.class, String.class)));

    private JPanel mainPanel = null;
    private JTextField urlText = null;
    private JTextField methodNameText = null;
    private ServiceArgumentEditor argumentEditor = null;

    /**
     * Result of the last validate() run; it stays false until a field change, an argument change,
     * setDescriptor or getDescriptor triggers validation.
     */
    private boolean valid = false;

    /**
     * Carries only the "PreferredName" events; validity changes go out through the main panel
     * instead.
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            CellConstraints cc = new CellConstraints();
            // Rows 2 and 4 hold the URL and method lines, row 6 stays empty, and row 8 is the only
            // growing row, so the argument table takes any extra height.
            FormLayout layout = new FormLayout("pref, 2dlu, fill:min:grow, 4dlu, fill:min:grow, 2dlu, pref",
                    "2dlu, min, 2dlu, min, 2dlu, min, 2dlu, fill:min:grow, 2dlu");
            // Columns 3 and 5 are grouped so they always share one width.
            layout.setColumnGroups(new int[][]{{3, 5}});
            mainPanel = new JPanel(layout);

            mainPanel.add(new JLabel("Service URL: "), cc.xy(1, 2));
            mainPanel.add(getURLText(), cc.xyw(3, 2, 5));
            mainPanel.add(new JLabel("Service Method: "), cc.xy(1, 4));
            mainPanel.add(getMethodNameText(), cc.xyw(3, 4, 5));
            // The argument editor sits in a scroll pane spanning all seven columns, while the text
            // fields above span columns 3 to 7.
            mainPanel.add(new JScrollPane(getArgumentEditor().getEditor()), cc.xyw(1, 8, 7));


        }
        return mainPanel;
    }


    private JTextField getURLText() {
        if (urlText == null) {
            urlText = new JTextField();
            // Every insert, removal or attribute change in the URL text revalidates the whole
            // form, not just the URL.
            urlText.getDocument().addDocumentListener(new DocumentListener() {

                private void handleChanges(DocumentEvent e) {
                    validate();
                }


                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return urlText;
    }

    private JTextField getMethodNameText() {
        if (methodNameText == null) {
            methodNameText = new JTextField();
            methodNameText.getDocument().addDocumentListener(new DocumentListener() {

                private void handleChanges(DocumentEvent e) {
                    // The event fires only while the field has focus, so text set from code while
                    // focus is elsewhere leaves the name alone; typing "add" proposes "add
                    // (XML-RPC)", and the null old value makes every such event fire.
                    if (XMLRPCServiceDescriptorEditor.this.methodNameText.hasFocus()) {
                        XMLRPCServiceDescriptorEditor.this.propertyChangeSupport.firePropertyChange(
                                "PreferredName",
                                null,
                                XMLRPCServiceDescriptorEditor.this.methodNameText.getText() + " (XML-RPC)");
                    }
                    validate();
                }


                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return methodNameText;
    }

    private ServiceArgumentEditor getArgumentEditor() {
        if (argumentEditor == null) {
            argumentEditor = ArgumentEditorFactory.createServiceArgumentEditor(true, supportedClasses);
            Component editor = argumentEditor.getEditor();
            // Table-model edits are watched only when the factory returned a JTable; other editor
            // components rely on the "serviceArgument" property listener below.
            if (editor instanceof JTable) {
                ((JTable) editor).getModel().addTableModelListener(
                        new TableModelListener() {

                            public void tableChanged(TableModelEvent e) {
                                validate();
                            }
                        });
            }
            PropertyChangeListener listener = new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    validate();
                }
            };
            // valtozas figyeles a tablatol
            argumentEditor.getEditor().addPropertyChangeListener("serviceArgument", listener);
        }
        return argumentEditor;
    }

    public JComponent getEditor() {
        return getMainPanel();
    }

    /**
     * Validity needs all three: a URL that parses and has a non-empty host, a method name with a
     * non-blank character, and arguments the argument editor accepts; for example "file:/tmp/x"
     * parses but has an empty host, so it is invalid.
     */
    private void validate() {
        boolean oldValue = this.valid;


        try {
            URL url = new URL(getURLText().getText());
            this.valid = url.getHost().length() > 0;
        } catch (MalformedURLException e) {
            this.valid = false;
        }

        if (getMethodNameText().getText().trim().length() < 1) {
            this.valid = false;
        }

        // mindent ellenoriz, ami a service argumentumok editorjahoz kotodik
        this.valid = this.valid && getArgumentEditor().hasValidArguments();


        // JComponent drops the event when old and new values are equal, so listeners hear
        // "EditorValid" only when validity flips.
        getEditor().firePropertyChange("EditorValid", oldValue, this.valid);
    }

    public void setDescriptor(XMLRPCServiceDescriptor descriptor) {
        // Each setText fires the document listeners, so validation runs after every field and may
        // report an intermediate state before the arguments are loaded; a null descriptor clears
        // all three.
        getURLText().setText(descriptor == null ? "" : descriptor.getURL());
        getMethodNameText().setText(descriptor == null ? "" : descriptor.getMethodName());
        getArgumentEditor().setServiceArguments(descriptor == null ? Collections.EMPTY_LIST : descriptor.getArguments());
    }

    public XMLRPCServiceDescriptor getDescriptor() {
        // ha van szerkesztes alatti sor, a szerkesztett erteket elfogadjuk
        Component editor = getArgumentEditor().getEditor();
        // A cell still being edited is committed first so its value reaches getServiceArguments;
        // if the cell editor rejects the value, the edit is cancelled and that change is
        // discarded.
        if (editor instanceof JTable &&
                ((JTable) editor).getCellEditor() != null) {
            if (!((JTable) editor).getCellEditor().stopCellEditing()) {
                // ha nem sikerult lezarni a szerkesztest, elvetjuk az adott sor modositasait
                ((JTable) editor).getCellEditor().cancelCellEditing();
            }
        }

        // Validation runs again because the committed cell may have changed the arguments; an
        // invalid form yields null rather than a partial descriptor.
        validate();
        if (isValid()) {
            XMLRPCServiceDescriptor descriptor = new XMLRPCServiceDescriptor();
            // URL and method name are stored trimmed, and each call adds every current argument to
            // a fresh descriptor.
            descriptor.setURL(getURLText().getText().trim());
            descriptor.setMethodName(getMethodNameText().getText().trim());
            for (ServiceArgument<?> argument : getArgumentEditor().getServiceArguments()) {
                descriptor.addArgument(argument);
            }
            return descriptor;
        } else {
            return null;
        }
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    /**
     * Returns the stored flag without re-running validation.
     */
    public boolean isValid() {
        return valid;
    }
}
