/*
 * Builds a Swing form for configuring a JSON RPC service from a descriptor document given by URI
 * or chosen as a file. validateURI hands the URI to a JsonProcessor, copies its service URL into
 * the form, fills the operation list and revalidates. Picking an operation rebuilds the argument
 * table from that operation's parameters, sets the request method, and publishes PreferredName and
 * PreferredDescription changes. validate marks the form valid when both a service URL and an
 * operation are present. getEditor must run first, since it creates the JsonProcessor the loading
 * steps use.
 */
package beldetia.marvin.services.json;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptorEditor;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ui.ArgumentEditorFactory;
import beldetia.marvin.services.ui.ServiceArgumentEditor;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;

public class JsonServiceDescriptorEditor implements ServiceDescriptorEditor<JsonServiceDescriptor> {

	/**
	 * Parser for the loaded descriptor; it is null until getEditor builds the panel, and is then
	 * reused for every URI loaded afterwards.
	 */
	private JsonProcessor rpcDescriptor;

	private static final Set<Class<?>> supportedClasses =
			Collections.unmodifiableSet(new HashSet<Class<?>>(Arrays.asList(
					Boolean.class, Double.class, Integer.class, String.class)));

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Result of the last validate call, read by isValid and getDescriptor.
	 */
	private boolean valid = false;

	private JPanel panel;
	private JTextField descriptorURIText;
	private JButton browseButton;
	private JFileChooser fileChooser;

	private JTextField serviceURLText = null;
	private JComboBox operationSelector = null;
	private JComboBox methodCombo = null;
	private ServiceArgumentEditor argumentEditor = null;

	@Override
	public JComponent getEditor() {
		if (panel == null) {
			rpcDescriptor = new JsonProcessor();
			CellConstraints cc = new CellConstraints();
			// Column 7 holds the Browse button and the method combo beside the URI and URL fields,
			// which span columns 3 to 5; the operation selector spans 3 to 7, and the argument
			// table fills row 8.
			FormLayout layout = new FormLayout(
					"pref, 2dlu, fill:min:grow, 4dlu, pref, 2dlu, pref",
					"2dlu, min, 2dlu, min, 2dlu, min, 2dlu, fill:min:grow, 2dlu");
			layout.setColumnGroups(new int[][]{{3, 5}});
			panel = new JPanel(layout);
			panel.add(new JLabel("Service descriptor: "), cc.xy(1, 2));
			panel.add(getDescriptorURIText(), cc.xyw(3, 2, 3));
			panel.add(getBrowseButton(), cc.xy(7, 2));
			panel.add(new JLabel("Service URL: "), cc.xy(1, 4));
			panel.add(getServiceURLText(), cc.xyw(3, 4, 3));
			panel.add(getMethodCombo(), cc.xy(7, 4));
			panel.add(new JLabel("Operation: "), cc.xy(1, 6));
			panel.add(getOperationSelector(), cc.xyw(3, 6, 5));
			panel.add(new JScrollPane(getServiceArgumentEditor().getEditor()), cc.xyw(1, 8, 7));
		}
		return panel;
	}

	private JButton getBrowseButton()
	{
		if (browseButton == null) {
			browseButton = new JButton("Browse");
			browseButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (getFileChooser().showOpenDialog(getEditor()) ==
							JFileChooser.APPROVE_OPTION) {
						getDescriptorURIText().setText("file://localhost/" + getFileChooser().getSelectedFile().getAbsolutePath());
						validateURI();
					}
				}
			});
		}
		return browseButton;
	}

	/**
	 * Any exception while loading shows an error dialog and returns false; if setURI throws, the
	 * URL field and the operation list keep their earlier contents.
	 */
	private boolean validateURI()
	{
		try {
			rpcDescriptor.setURI(getDescriptorURIText().getText());
			getServiceURLText().setText(rpcDescriptor.getServiceURL());
			updateOperationSelector();
			validate();
			return true;
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(
					getEditor(), "The entered descriptor is not valid!",
					"Descriptor error", JOptionPane.ERROR_MESSAGE);
			return false;
		}


	}

	private JTextField getDescriptorURIText()
	{
		if (descriptorURIText == null) {
			descriptorURIText = new JTextField();
			// The URI is loaded when the field loses focus or Enter is pressed, so an invalid URI
			// shows the error dialog again on each focus loss.
			descriptorURIText.addFocusListener(new FocusListener() {

				@Override
				public void focusLost(FocusEvent e) {
					validateURI();
				}

				@Override
				public void focusGained(FocusEvent e) {

				}
			});
			descriptorURIText.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					validateURI();
				}
			});
		}
		return descriptorURIText;
	}

	private JComboBox getMethodCombo()
	{
		if (methodCombo == null) {
			// The items are the enum values themselves, so setSelectedItem with a Method and the
			// cast in getDescriptor both work.
			methodCombo = new JComboBox(new Object[]{JsonServiceDescriptor.Method.GET, JsonServiceDescriptor.Method.POST});
		}
		return methodCombo;
	}

	private JFileChooser getFileChooser()
	{
		if (fileChooser == null) {
			// If the constructor throws, the exception is swallowed, fileChooser stays null and
			// null is returned.
			try {
				fileChooser = new JFileChooser();

				fileChooser.setFileFilter(new FileFilter(){

					@Override
					public boolean accept(File f) {
						// Directories stay visible for navigation, and file names match the .json
						// suffix regardless of case, so FOO.JSON is listed.
						return f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".json");
					}

					@Override
					public String getDescription() {
						return "JSON Web Service Descriptor (*.json)";
					}
				});
			} catch (Exception e1) {
				//ignore
			}
		}
		return fileChooser;
	}
	
	private JTextField getServiceURLText() {
		if (serviceURLText == null) {
			serviceURLText = new JTextField();
			// Only Enter in this field revalidates; typing alone does not update the valid flag.
			serviceURLText.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					validate();
				}
			});
		}
		return serviceURLText;
	}

	private JComboBox getOperationSelector() {
		if (operationSelector == null) {
			operationSelector = new JComboBox();
			// Editable so an operation name can be typed when no descriptor supplies operations;
			// updateOperationSelector turns editing off once a valid descriptor lists names.
			operationSelector.setEditable(true);
			operationSelector.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Typing a name and pressing Enter gives comboBoxEdited; a name not yet in the
					// model is inserted at index 0, so entering it again adds no duplicate.
					if (e.getActionCommand().equals("comboBoxEdited")) {
						DefaultComboBoxModel model =
								(DefaultComboBoxModel) operationSelector.getModel();
						if (model.getIndexOf(operationSelector.getSelectedItem())<0) {
							model.insertElementAt(operationSelector.getSelectedItem(), 0);
						}
					}
					// comboBoxChanged fires on each selection, including setSelectedItem and
					// setSelectedIndex calls from code, so loading a descriptor also runs this
					// path.
					if (e.getActionCommand().equals("comboBoxChanged")) {
						updateArgumentEditor();
						JsonServiceDescriptor.Method method =
								operationSelector.getSelectedItem() == null ? null :
								rpcDescriptor.getMethod(operationSelector.getSelectedItem().toString());
						// An operation the processor does not know, or no selection, defaults to
						// GET.
						if (method == null) {
							method = JsonServiceDescriptor.Method.GET;
						}
						getMethodCombo().setSelectedItem(method);
						// With null as the old value the event is always delivered, even when the
						// name is unchanged.
						getPropertyChangeSupport().firePropertyChange(
								"PreferredName", null, getOperationSelector().getSelectedItem());
						// report the operation's description to listeners
						String description =
								getOperationSelector().getSelectedItem() == null ? null :
								rpcDescriptor.getDescription(getOperationSelector().getSelectedItem().toString());
						getPropertyChangeSupport().firePropertyChange(
								"PreferredDescription", null,
								description == null ? "" : description);

						validate();
					}
				};
			});
		}
		return operationSelector;
	}

	private ServiceArgumentEditor getServiceArgumentEditor() {
		if (argumentEditor == null) {
			// Created once with the supported value classes; setServiceArguments refills this same
			// editor later instead of creating a new one.
			argumentEditor = ArgumentEditorFactory.createServiceArgumentEditor(true, supportedClasses);
			Component editor = argumentEditor.getEditor();
			if (editor instanceof JTable) {
				((JTable)editor).getModel().addTableModelListener(new TableModelListener() {
					@Override
					public void tableChanged(TableModelEvent e) {
					}
				});
			}
			PropertyChangeListener listener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
				}   
			};
			argumentEditor.getEditor().addPropertyChangeListener("serviceArgument", listener);
		}

		return argumentEditor;
		
	}

	@Override
	public JsonServiceDescriptor getDescriptor() {
		// Revalidates first, so a URL typed without pressing Enter is still counted.
		validate();
		if (isValid()) {
			JsonServiceDescriptor descriptor = new JsonServiceDescriptor();
			descriptor.setDescriptorURI(getDescriptorURIText().getText());
			descriptor.setURL(getServiceURLText().getText());
			descriptor.setMethodName(getOperationSelector().getSelectedItem().toString());
			// The cast holds because the method combo contains only Method values.
			descriptor.setRequestMethod((JsonServiceDescriptor.Method) getMethodCombo().getSelectedItem());
			
			for (ServiceArgument<?> argument : getServiceArgumentEditor().getServiceArguments()) {
				descriptor.addArgument(argument);
			}
			return descriptor;
		} else {
			return null;
		}
	}



	@Override
	public void setDescriptor(JsonServiceDescriptor descriptor) {
		// A null descriptor clears every field, empties the operation list and clears the
		// arguments.
		if (descriptor == null) {
			getDescriptorURIText().setText("");
			getServiceURLText().setText("");
			DefaultComboBoxModel model = new DefaultComboBoxModel();
			getOperationSelector().setModel(model);
			getServiceArgumentEditor().setServiceArguments(new LinkedList<ServiceArgument<?>>());
			return;
		}

		// With no descriptor URI there is nothing to load, so the stored URL and operation name go
		// into the form directly, with the operation as the only list entry.
		if (descriptor.getDescriptorURI() == null || descriptor.getDescriptorURI().isEmpty()) {
			getDescriptorURIText().setText("");
			if (descriptor.getURL() != null) {
				getServiceURLText().setText(descriptor.getURL());
			} else {
				getServiceURLText().setText("");
			}
			DefaultComboBoxModel model = new DefaultComboBoxModel();
			if (descriptor.getMethodName() != null) {
				model.addElement(descriptor.getMethodName());
			}
			getOperationSelector().setModel(model);
		} else {
			getDescriptorURIText().setText(descriptor.getDescriptorURI());
			// Loading the URI refills the URL and the operation list from the document, and the
			// argument table is then rebuilt for the selected operation.
			validateURI();
			updateArgumentEditor();
		}
		
		// Order matters: selecting the operation fires comboBoxChanged, which resets the arguments
		// and request method from the document, so the saved method and arguments must be applied
		// after it.
		getOperationSelector().setSelectedItem(descriptor.getMethodName());
		getMethodCombo().setSelectedItem(descriptor.getRequestMethod());
		getServiceArgumentEditor().setServiceArguments(descriptor.getArguments());
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	/**
	 * Valid means the service URL text and the operation text are both non-empty; arguments are
	 * not checked, so a URL with an empty operation is invalid. It reads operationSelector
	 * directly, so the selector must already exist.
	 */
	public void validate() {
		final boolean oldValue = isValid();
		
		if ( 
            (getServiceURLText().getText() != null &&
             getServiceURLText().getText().length() != 0) && 
            (operationSelector.getSelectedItem() != null &&
             operationSelector.getSelectedItem().toString().length() != 0)
           ) {
			valid = true;
		} else {
			valid = false;
		}
		// Fired on the panel rather than through propertyChangeSupport, and delivered only when
		// the flag changes.
		getEditor().firePropertyChange("EditorValid", oldValue, valid);
	}

	@Override
	public PropertyChangeSupport getPropertyChangeSupport() {
		return this.propertyChangeSupport;
	}

	private void updateOperationSelector()
	{
		// Without a processor or operations, the list is left empty and editable so an operation
		// name can be typed.
		if (rpcDescriptor == null || rpcDescriptor.getOperations() == null || rpcDescriptor.getOperations().length == 0) {
			getOperationSelector().setModel(new DefaultComboBoxModel());
			getOperationSelector().setEditable(true);
			return;
		}
		if (rpcDescriptor.isValid() == false) {
			getOperationSelector().setModel(new DefaultComboBoxModel());
			getOperationSelector().setEditable(true);
		} else {
			String[] methodList = rpcDescriptor.getOperations();
			getOperationSelector().setModel(new DefaultComboBoxModel(methodList));
			getOperationSelector().setEditable(false);
			// Selecting the first operation triggers the selector's action listener, which loads
			// that operation's arguments and request method.
			getOperationSelector().setSelectedIndex(0);
			validate();
		}
	}

	private void updateArgumentEditor()
	{
		if (rpcDescriptor != null && rpcDescriptor.isValid() && getOperationSelector().getSelectedItem() != null) {
			try {
				// Each parameter holds a name and a type key; JsonProcessor.typeMap maps the key
				// to the argument class, and each argument starts with a null value.
				List<String[]> parameters = rpcDescriptor.getParameters(getOperationSelector().getSelectedItem().toString());
				List<ServiceArgument<?>> arguments = new LinkedList<ServiceArgument<?>>();
				for(String[] parameter : parameters) {
					ServiceArgument<?> argument =
							ServiceArgument.createArgumentAs(null, JsonProcessor.typeMap.get(parameter[1]));
					argument.setName(parameter[0]);
					arguments.add(argument);
				}
				ServiceArgumentEditor editor = getServiceArgumentEditor();
				editor.setServiceArguments(arguments);
			} catch (ServiceException e) {
				// A ServiceException while reading parameters shows a dialog and leaves the
				// argument table unchanged.
				JOptionPane.showMessageDialog(
						getEditor(), "Not a valid descriptor: " + e.getMessage(),
						"Descriptor error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
