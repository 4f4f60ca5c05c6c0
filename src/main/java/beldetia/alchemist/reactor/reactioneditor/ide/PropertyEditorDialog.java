package beldetia.alchemist.reactor.reactioneditor.ide;

import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigurationReaderFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistInnerDialog;
import beldetia.marvin.util.codeassist.CodeAssistDataProvider;
import beldetia.marvin.util.codeassist.CodeAssistFactory;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;

/**
 * Inner dialog for editing schema and schema example properties.
 */
class PropertyEditorDialog extends AlchemistInnerDialog {

    /**
     * Field for storing a reference to the application.
     */
    private final ReactionEditorApplication app;

    /**
     * Class for choosing the presentation to or from which we edit the
     * properties.
     */
    private static final class PresentationChooser {

        /**
         * The default editor, which is a {@link JTextPane}.
         */
        private final static JTextPane DEFAULT_EDITOR = new JTextPane();
        /**
         * The editor cache. The elements in the cache are initialized
         * beforehand.
         */
        private final static Map<String, Component> CACHE = new HashMap<String, Component>();

        /**
         * Creating the editor cache with the default {@link JTextPane} and the
         * {@link ConfigBuilderPanel}.
         */
        static {
            //Setting the default editor.
            DEFAULT_EDITOR.setContentType("text");
            //Getting the code assist editor.
            JTextPane codeAssistPane = CodeAssistFactory.createChemicalTermsTextPane(true, CodeAssistDataProvider.Context.REACTION);
            //Reacting to a possible exception.
            ConfigBuilderPanel configBuilder = null;
            // The standardizer panel is built inside a try because its factory may throw; any
            // failure leaves configBuilder null, so STANDARDIZATION falls back to the plain text
            // editor.
            try {
                //Getting the config builder panel.
                configBuilder = ConfigBuilderPanelFactory.createStandardizerPanel(true);
            } catch (Exception ex) {
                //Ignored; the standardization editor is then not registered.
            }
            //Filling the cache.
            CACHE.put("REACTIVITY", codeAssistPane);
            // REACTIVITY, SELECTIVITY and EXCLUDE share one code assist pane, so only one of them
            // can be shown at a time and getEditor overwrites its text on each call.
            CACHE.put("SELECTIVITY", codeAssistPane);
            CACHE.put("EXCLUDE", codeAssistPane);
            // Registering the panel only when it was created keeps every cache value non-null,
            // which getEditor relies on to tell a missing key from a missing editor.
            if (configBuilder != null) {
                CACHE.put("STANDARDIZATION", configBuilder);
            }
        }

        /**
         * Storage for the current editor.
         */
        private Component editor = null;

        /**
         * Method which returns the editor component according to the property
         * name.
         * 
         * @param propertyName
         *            the name of the property which provides the content of the
         *            given editor
         * @param propertyValue
         *            the value of the property, which is used to initialize the
         *            given editor
         * @return the component to be used for editing the content of the
         *         property
         */
        Component getEditor(final String propertyName, final String propertyValue) {
            //Setting the editor from the cache.
            editor = CACHE.get(propertyName);
            //If there is no editor registered for the property...
            if (editor == null) {
                //Setting the standard editor.
                editor = DEFAULT_EDITOR;
            }
            //If the editor is a text pane...
            if (editor instanceof JTextPane) {
                //Setting the text.
                ((JTextPane) editor).setText(propertyValue);
                //Otherwise if the editor is a configbuilder panel...
            } else if (editor instanceof ConfigBuilderPanel) {
                ((ConfigBuilderPanel) editor).readConfiguration(ConfigurationReaderFactory.createStandardizerConfigurationReader(propertyValue));
            }
            //Returning the editor.
            return editor;
        }

        /**
         * Method returning the value to be set as the value of the given
         * property.
         * 
         * @return the value to be set as the value of the given property.
         */
        Object getValue() {
            //Storage for the result.
            Object result = "";
            //If we have an editor.
            if (editor != null) {
                //If the editor is a text pane...
                if (editor instanceof JTextPane) {
                    //Returning the text.
                    return ((JTextPane) editor).getText();
                    //Otherwise if the editor is a configbuilder panel...
                } else if (editor instanceof ConfigBuilderPanel) {
                    //Creating a storage stream for the data.
                    final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                    // A failed write is swallowed, so whatever reached the stream before the
                    // failure, possibly nothing, is still stored as the property value.
                    try {
                        //Writing the data to the stream.
                        ((ConfigBuilderPanel) editor).writeConfiguration(new StandardizerConfigurationWriter(ostream));
                    } catch (IOException ex) {
                        //Nothing to be done here.
                    }
                    // The bytes are decoded as UTF-8; the platform default charset is used only if
                    // UTF-8 is reported as unsupported.
                    try {
                        //Taking the content of the stream.
                        result = ostream.toString("UTF-8");
                    } catch (UnsupportedEncodingException ue) {
                        //If the UTF-8 coding is not supported, falling back to the default coding.
                        result = ostream.toString();
                    }
                    //Wrapping the result.
                    result = new ComponentFactory.PropertyWrapper(result);
                }
            }
            //Returning the result.
            return result;
        }
    } // class PresentationChooser

    /**
     * Editor object used for editing the property text. The default version is
     * a {@link JTextPane}.
     */
    private final PresentationChooser presentationChooser = new PresentationChooser();
    /**
     * Scroll pane for the correct handling of the editors.
     */
    private JScrollPane scrollPane = null;

    /**
     * Constructor.
     * 
     * @param app
     *            a reference to the application
     */
    PropertyEditorDialog(final ReactionEditorApplication app) {
        // Three columns and three rows: 4dlu margins around one growing cell, which is cell (2, 2)
        // where the scroll pane is placed.
        super("Edit property", new FormLayout("4dlu, fill:min:grow, 4dlu", "4dlu, fill:min:grow, 4dlu"));
        //Setting the actions of the dialog.
        setActions(new Action[]{acceptAction, cancelAction});
        //Setting the cancel action to be the close action.
        setCloseAction(cancelAction);
        //Setting the reference to the application.
        this.app = app;
        //The dialog can be maximized.
        setMaximizable(true);
    }

    /**
     * Action for accepting the changes made by the dialog.
     */
    private final Action acceptAction = new AbstractAction("Accept") {

        // The target table is picked again from the client property set by initializeEditor, so
        // this action writes back to the same table the editor was filled from. With any context
        // other than "Schema" or "Example" nothing is written, but the dialog is still closed.
        @Override
        public void actionPerformed(final ActionEvent e) {
            //Storage for the table.
            JTable table = null;
            //If the content is schema...
            if ("Schema".equals(getClientProperty("ReactionEditorApplication_PropertyEditorContent"))) {
                //Getting the schema table.
                table = ComponentFactory.getSchemaPropertyEditorTable(app);
                //If the content is example...
            } else if ("Example".equals(getClientProperty("ReactionEditorApplication_PropertyEditorContent"))) {
                //Getting the example table.
                table = ComponentFactory.getExamplePropertyEditorTable(app);
            }
            //If we have a table...
            if (table != null) {
                //Setting the value in its selected row from the presentation chooser.
                table.getModel().setValueAt(presentationChooser.getValue(), table.getSelectedRow(), 1);
            }
            //Hiding the editor.
            setVisible(false);
            //Enabling the main window.
            app.setEnabled(true);
        }
    };
    /**
     * Action for cancelling the actions made in the dialog.
     */
    private final Action cancelAction = new AbstractAction("Cancel") {

        // Cancel discards edits only by not writing back; the cached editor keeps the typed
        // content until the next initializeEditor call overwrites it.
        @Override
        public void actionPerformed(final ActionEvent e) {
            //Hiding the editor.
            setVisible(false);
            //Enabling the main window.
            app.setEnabled(true);
        }
    };

    /**
     * Method for initializing and layouting the editor.
     * 
     * @param context
     *            the context of the edited property, either "Schema" or
     *            "Example"
     */
    void initializeEditor(final String context) {
        //Setting the editor content to be the given context.
        putClientProperty("ReactionEditorApplication_PropertyEditorContent", context);
        //Creating a reference for the table.
        JTable table = null;
        //If the context is of schema...
        if ("Schema".equals(context)) {
            //Getting the table of the schema.
            table = ComponentFactory.getSchemaPropertyEditorTable(app);
            //Otherwise, if the context is example...
        } else if ("Example".equals(context)) {
            //Getting the table of the example.
            table = ComponentFactory.getExamplePropertyEditorTable(app);
        }
        //If we have a table.
        if (table != null) {
            //Creating a new cell constraints.
            final CellConstraints cc = new CellConstraints();
            //Storage for the name of the property, empty if missing.
            String propertyName = table.getModel().getValueAt(table.getSelectedRow(), 0) == null ? "" : table.getModel().getValueAt(table.getSelectedRow(), 0).toString();
            //Storage for the value of the property, empty if missing.
            String propertyValue = table.getModel().getValueAt(table.getSelectedRow(), 1) == null ? "" : table.getModel().getValueAt(table.getSelectedRow(), 1).toString();
            //Getting the editor from the editor cache.
            final Component newComponent = presentationChooser.getEditor(propertyName, propertyValue);
            //If we have something to remove from the dialog...
            if (scrollPane != null) {
                //Removing it.
                getContentPane().remove(scrollPane);
            }
            //Creating a new scroll pane to provide room for the new component.
            scrollPane = new JScrollPane(newComponent, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            //Adding the newly created scroll pane.
            getContentPane().add(scrollPane, cc.xy(2, 2));
            //If the component is a configuration builder panel...
            if (newComponent instanceof ConfigBuilderPanel) {
                //Removing the dialog's minmaximalness.
                setNormal();
                //Setting the preferred size of the dialog.
                setPreferredSize(new Dimension((int) (app.getApplicationFrame().getWidth() * 0.8f), (int) (app.getApplicationFrame().getHeight() * 0.8f)));
                //Setting the centering of the dialog.
                AlchemistInnerDialog.setCentered(this);
            } else {
                //Setting the preferred size of the dialog.
                setPreferredSize(new Dimension(320, 240));
                //Removing the dialog's minmaximalness.
                setNormal();
                //Packing the dialog.
                pack();
            }
            //Validating the dialog.
            validate();
        }
    }
}
