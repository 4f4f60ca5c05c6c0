/*
 * Builds a Swing form for choosing a SOAP operation from a WSDL document and turns the choice into
 * a SoapServiceDescriptor. Entering or browsing to a URI runs validateWSDL, which loads the
 * document into the WSDLProcessor that getEditor creates and fills a tree of root, service and
 * operation nodes. Selecting an operation runs validate. When it passes, the argument table and
 * port list are refilled and PreferredName and PreferredDescription events are fired. The valid
 * flag, set only by validate and validateWSDL, decides whether getDescriptor builds anything.
 */
package beldetia.marvin.services.soap;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptorEditor;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SoapServiceDescriptorEditor implements ServiceDescriptorEditor<SoapServiceDescriptor> {

	private WSDLProcessor wsdl;
	/**
	 * The argument types the argument editor offers, fixed once in the static block.
	 */
	private static final Set<Class<?>> supportedClasses;
	private JPanel panel;
	private JTextField wsdlURIText = null;
	private JFileChooser fileChooser = null;
	private JButton browseButton = null;
	private JTree methodTree = null;
	private JComboBox portSelector = null;
	private JSplitPane splitPane = null;
	private ServiceArgumentEditor argumentEditor = null;

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * Becomes true only in validate, when the WSDL is loaded and a node three levels deep is
	 * selected; getDescriptor returns null otherwise.
	 */
	private boolean valid = false;

	static {
		supportedClasses = Collections.unmodifiableSet(
				new HashSet<Class<?>>(
						Arrays.asList( 
								Boolean.class, Double.class, Integer.class, String.class)));
	}

	public JComponent getEditor() {
		if (panel == null) {
			wsdl = new WSDLProcessor();

			CellConstraints cc = new CellConstraints();

			// Seven columns: label, gap, growing field, gap, field, gap, button. Row 6 grows and
			// holds the split pane, and the group keeps columns 3 and 5 equally wide.
			FormLayout layout = new FormLayout("pref, 2dlu, fill:min:grow, 4dlu, pref, 2dlu, pref", "2dlu, min, 2dlu, min, 2dlu, fill:min:grow, 2dlu");
			layout.setColumnGroups(new int[][] { { 3, 5 } });

			panel = new JPanel(layout);

			panel.add(new JLabel("WSDL URI: "), cc.xy(1, 2));
			panel.add(getWsdlURIText(), cc.xyw(3, 2, 3));

			panel.add(getBrowseButton(), cc.xy(7, 2));

			panel.add(new JLabel("Port:"), cc.xy(1, 4));
			panel.add(getSplitPane(), cc.xyw(1, 6, 7));

			// Spans columns 3 to 7, so it sits under both the URI field and the Browse button.
			panel.add(getPortSelector(), cc.xyw(3, 4, 5));
		}
		return panel;
	}

	private JTextField getWsdlURIText() {
		if (wsdlURIText == null) {
			wsdlURIText = new JTextField();
			wsdlURIText.addFocusListener(new FocusListener() {

				@Override
				public void focusLost(FocusEvent e) {
					// A null opposite component means focus left the window, so no check or dialog
					// runs until focus moves within it.
					if (e.getOppositeComponent() != null) {
						if (!validateWSDL()) {
							JOptionPane.showMessageDialog(getEditor(), "Can not load web service descriptor", "Descriptor error", JOptionPane.ERROR_MESSAGE);
						} else {
							updateMethodTree();
						}
					}
				}

				@Override
				public void focusGained(FocusEvent e) {
				}
			});
			wsdlURIText.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					// Pressing Enter runs the same check as losing focus, without the window test.
					if (!validateWSDL()) {
						JOptionPane.showMessageDialog(getEditor(), "Can not load web service descriptor", "Descriptor error", JOptionPane.ERROR_MESSAGE);
					} else {
						updateMethodTree();
					}
				}
			});
		}
		return wsdlURIText;
	}

	private JButton getBrowseButton() {
		if (browseButton == null) {
			browseButton = new JButton("Browse");
			browseButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (getFileChooser().showOpenDialog(getEditor()) == JFileChooser.APPROVE_OPTION) {
						getWsdlURIText().setText("file://localhost/" + getFileChooser().getSelectedFile().getAbsolutePath());
					}
					// Runs even when the dialog is cancelled, rechecking the current text, but
					// shows no error dialog on failure.
					validateWSDL();
				}
			});
		}
		return browseButton;
	}

	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			try {
				fileChooser = new JFileChooser();
				fileChooser.setFileFilter(new FileFilter() {

					public boolean accept(File file) {
						// Lists directories so the user can navigate, plus files ending in .wsdl
						// in any letter case.
						return file.isDirectory() || file.getAbsolutePath().toLowerCase().endsWith(".wsdl");
					}

					public String getDescription() {
						return "Web Service Descriptor (*.wsdl)";
					}
				});
			} catch (Exception e) {

			}
		}
		return fileChooser;
	}

	private JSplitPane getSplitPane() {
		if (splitPane == null) {
			splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, new JScrollPane(getMethodTree()), new JScrollPane(getArgumentEditor().getEditor()));
			// All extra height goes to the method tree; updateSplitPosition later moves the
			// divider to fit the argument rows.
			splitPane.setResizeWeight(1.0);
			// The parent is the scroll pane's viewport, coloured like the editor so empty space
			// below the rows matches it.
			getArgumentEditor().getEditor().getParent().setBackground(getArgumentEditor().getEditor().getBackground());
		}
		return splitPane;
	}

	//wsdl->operation list
	private JTree getMethodTree() {
		if (methodTree == null) {
			methodTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
			methodTree.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			methodTree.setRootVisible(true);
			methodTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			methodTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

				public void valueChanged(TreeSelectionEvent e) {
					// validate must run first, because the updates below happen only while an
					// operation node is selected; selecting the root or a service leaves the table
					// and ports as they were.
					validate();
					if(valid) {
						updateArgumentTable();
						updatePortSelector();
						TreePath path = getMethodTree().getSelectionPath();
						String operationName = path.getLastPathComponent().toString();
						// PropertyChangeSupport skips the event if the operation name equals the
						// empty old value.
						getPropertyChangeSupport().firePropertyChange("PreferredName", "", operationName);
						updateDescription();
					}
				}
			});
		}
		return methodTree;
	}

	private ServiceArgumentEditor getArgumentEditor() {
		if (argumentEditor == null) {
			argumentEditor = ArgumentEditorFactory.createServiceArgumentEditor(false, supportedClasses);
			
			Component editor = argumentEditor.getEditor();
			if (editor instanceof JTable) {
				((JTable) editor).getModel().addTableModelListener(new TableModelListener() {

					public void tableChanged(TableModelEvent e) {
					}
				});
			}

			argumentEditor.getEditor().addPropertyChangeListener("serviceArgument", new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent evt) {
				}
			});
		}
		return argumentEditor;
	}

	//wsdl->protocol selector
	private JComboBox getPortSelector() {
		if (portSelector == null) {
			portSelector = new JComboBox();
		}
		return portSelector;
	}

	public SoapServiceDescriptor getDescriptor() {
		if (isValid()) {

			SoapServiceDescriptor descriptor = new SoapServiceDescriptor();
			descriptor.setWsdlURI(getWsdlURIText().getText());
			// Path elements 0, 1 and 2 are the root, service and operation nodes, and their text
			// becomes namespace, service name and method name.
			descriptor.setNameSpace(methodTree.getSelectionPath().getPath()[0].toString());
			descriptor.setWebServiceName(methodTree.getSelectionPath().getPath()[1].toString());
			descriptor.setMethodName(methodTree.getSelectionPath().getPath()[2].toString());

			// The endpoint URL is looked up by the selected port's name, so a port must be
			// selected when valid is true.
			descriptor.setURL(wsdl.getPortURL(portSelector.getSelectedItem().toString()));
			descriptor.setPortName(portSelector.getSelectedItem().toString());

			for (ServiceArgument<?> argument : getArgumentEditor().getServiceArguments()) {
				descriptor.addArgument(argument);
			}

			return descriptor;
		}
		return null;
	}

	public void setDescriptor(SoapServiceDescriptor descriptor) {
		if (descriptor == null) {
			// A null descriptor empties the URI field, then refreshes the tree, argument table and
			// port list from whatever state validateWSDL leaves.
			getWsdlURIText().setText("");
			validateWSDL();
			updateMethodTree();
			updateArgumentTable();
			updatePortSelector();
		} else {
			getWsdlURIText().setText(descriptor.getWsdlURI());

			validateWSDL();

			updateMethodTree();

			final String methodName = descriptor.getMethodName();
			// Queued so it runs after the tree is rebuilt. If several services share the operation
			// name, the last match stays selected, and each selection fires the tree listener,
			// which fills default arguments and ports.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					TreeModel model = getMethodTree().getModel();
					TreeNode root = (TreeNode) model.getRoot();
					for (int i = 0; i < root.getChildCount(); i++) {
						TreeNode service = root.getChildAt(i);
						for (int j = 0; j < service.getChildCount(); j++) {
							TreeNode operation = service.getChildAt(j);
							if (operation.toString().equals(methodName)) {
								getMethodTree().setSelectionPath(new TreePath(new Object[]{root, service, operation}));
							}
						}
					}

					updatePortSelector();
					updateArgumentTable();
				}
			});

			final String portname = descriptor.getPortName();
			final List<ServiceArgument<?>> args = descriptor.getArguments();
			// Queued after the selection task, so the descriptor's saved arguments and port
			// replace the defaults filled in by that selection.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					getArgumentEditor().setServiceArguments(args);
					getPortSelector().setSelectedItem(portname);
				}
			});
		}
	}

	public PropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Success leaves valid unchanged, since only selecting an operation makes it true. Any
	 * exception while loading counts as failure.
	 */
	private boolean validateWSDL() {
		try {
			wsdl.setURI(getWsdlURIText().getText());
			if (wsdl.isValid()) {
				getMethodTree().setEnabled(true);
				updateMethodTree();
				return true;
			}
		} catch (Exception e) {
		}
		boolean oldValue = valid;
		valid = false;
		// JComponent fires this only when the value actually changes.
		getEditor().firePropertyChange("EditorValid", oldValue, valid);
		return false;
	}

	protected void validate() {
		boolean oldValue = valid;
		if (wsdl.isValid() && methodTree.getSelectionPath() != null
				&& methodTree.getSelectionPath().getPath().length >= 3) {
			valid = true;
		} else {
			valid = false;
		}
		getEditor().firePropertyChange("EditorValid", oldValue, valid);
	}

	private void updateMethodTree() {
		if (!wsdl.isValid()) {
			// An invalid WSDL gets a new empty model rather than edits to the current one.
			DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode());
			getMethodTree().setModel(model);
			return;
		}
		// default expanded
		((DefaultTreeModel) methodTree.getModel()).setRoot(wsdl.getOperations());
		// Row 0 is the root, so expanding it shows the service nodes.
		methodTree.expandRow(0);
	}

	private void updateArgumentTable() {
		if (valid) {
			Object[] selection = getMethodTree().getSelectionPath().getPath();
			List<String[]> parameters = wsdl.getInputParameters(selection[0].toString(), selection[1].toString(), selection[2].toString());

			// null means the operation's parameters cannot be mapped. Moving the selection up to
			// the service fires the tree listener, which clears valid, so the recursive call takes
			// the branch that empties the table.
			if (parameters == null) {
				JOptionPane.showMessageDialog(
						getEditor(),
						"The parameter-set of the operation " + selection[2].toString() + " is not supported yet!",
						"Operation error",
						JOptionPane.ERROR_MESSAGE);
				getMethodTree().setSelectionPath(getMethodTree().getSelectionPath().getParentPath());
				updateArgumentTable();
				return;
			} else {

				List<ServiceArgument<?>> arguments = new LinkedList<ServiceArgument<?>>();
				for (String[] parameter : parameters) {
					// parameter[0] is the argument name, and parameter[1] is a type name turned
					// into a class through WSDLProcessor.typeMap.
					ServiceArgument<?> argument = ServiceArgument.createArgumentAs(null, WSDLProcessor.typeMap.get(parameter[1]));
					argument.setName(parameter[0]);
					arguments.add(argument);
				}
				ServiceArgumentEditor editor = getArgumentEditor();
				editor.setServiceArguments(arguments);
			}
		} else {
			Component editor = getArgumentEditor().getEditor();
			// Clearing the rows relies on the table's model being a DefaultTableModel.
			if (editor instanceof JTable) {
				((DefaultTableModel) ((JTable) editor).getModel()).setRowCount(0);
			}
		}
		updateSplitPosition();
	}

	private void updateSplitPosition() {
		// Deferred so the split pane and table are measured after layout.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				Component editor = getArgumentEditor().getEditor();
				if (editor instanceof JTable) {
					if (((JTable) editor).getRowCount() > 0) {

						// Example: a 300 pixel pane with a 20 pixel header and three 16 pixel rows
						// with margin 1 gives 300 - 20 - 51 = 229. Reserving one more row gives
						// 213, leaving the lower part just tall enough for the rows.
						int prefLoc = getSplitPane().getHeight() - ((JTable) editor).getTableHeader().getHeight();

						for (int i = 0; i < ((JTable) editor).getRowCount(); i++) {
							prefLoc -= ((JTable) editor).getRowHeight(i) + ((JTable) editor).getRowMargin();
						}

						// leave room for one more row
						prefLoc -= ((JTable) editor).getRowHeight();

						getSplitPane().setDividerLocation(prefLoc);
					} else if (((JTable) editor).isDisplayable()) {
						// With no rows, the divider goes to the bottom so the method tree takes
						// all the space, but only once the table is displayable.
						getSplitPane().setDividerLocation(1.);
					}
				}

			}
		});
	}

	private void updatePortSelector() {
		// Cleared first, so ports from an earlier operation never remain, even when the selection
		// is invalid.
		portSelector.removeAllItems();
		if (!isValid()) {
			portSelector.setEnabled(false);
			return;
		}

		portSelector.setEnabled(true);
		Object[] selection = methodTree.getSelectionPath().getPath();
		// Ports are looked up by operation name alone.
		LinkedList<String> portList = wsdl.getPorts(selection[2].toString());
		for (String portName : portList) {
			portSelector.addItem(portName);
		}
		setPreferredPort();
	}

	private void setPreferredPort() {
		DefaultComboBoxModel model = (DefaultComboBoxModel) getPortSelector().getModel();
		// Matches names with soap followed by optional spaces, underscores or v and then version
		// characters, such as ServiceSoap12 or Soap_1.2, in any letter case.
		String soapRegexp = ".*soap\\s*_*v*[12|1.2]+.*";
		Pattern pattern = Pattern.compile(soapRegexp, Pattern.CASE_INSENSITIVE);
		for (int i = 0; i < model.getSize(); i++) {
			String element = model.getElementAt(i).toString();
			Matcher matcher = pattern.matcher(element);
			// There is no break, so the last matching port wins.
			if (matcher.find()) {
				getPortSelector().setSelectedIndex(i);
			}
		}
		// The second pass runs after the first and again keeps the last port containing soap, so
		// its pick stands whenever it finds one.
		soapRegexp = ".*soap.*";
		pattern = Pattern.compile(soapRegexp, Pattern.CASE_INSENSITIVE);
		for (int i = 0; i < model.getSize(); i++) {
			String element = model.getElementAt(i).toString();
			Matcher matcher = pattern.matcher(element);
			if (matcher.find()) {
				getPortSelector().setSelectedIndex(i);
			}
		}
	}

	private void updateDescription() {
		Object[] selection = methodTree.getSelectionPath().getPath();
		// Only an operation node, three levels deep, is described, and a missing description is
		// sent as an empty string.
		if (selection != null && selection.length == 3) {
			String description = wsdl.getDescription(selection[0].toString(), selection[1].toString(), selection[2].toString());
			getPropertyChangeSupport().firePropertyChange("PreferredDescription", "", description == null ? "" : description);
		}
	}
}
