package beldetia.marvin.services.ui;

import beldetia.marvin.services.AsyncCallback;
import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Superclass for panels displayed in service dialogs.
 * This class provides common behavior of service modules. 
 */
public abstract class AbstractServiceDialogPanel extends JPanel {

	private static final long serialVersionUID = -3347049461138350297L;

	/**
	 * Matches an opening tag from a fixed list, case-sensitively and anywhere in the text. "<br/>"
	 * and "<td align=x>" match, while a lone "</b>" or "<B>" does not.
	 */
	private static final Pattern htmlPattern = Pattern.compile("<(a|b|i(mg)?|u|p|div|span|table|tr|th|td|body|html|br|li|ul|ol|hr)[^>]*>");

	/*
	 * Graphic resources of the class.
	 */
	private static final Icon expandIcon;
	private static final Icon collapseIcon;

	static {
		URL expandURL = AbstractServiceDialogPanel.class.getResource("/com/beldetia/icons/common/expand8.png"),
			collapseURL = AbstractServiceDialogPanel.class.getResource("/com/beldetia/icons/common/collapse8.png");

		// A missing resource leaves the icon null, and the section labels then show text only.
		expandIcon = expandURL == null ? null : new ImageIcon(expandURL);
		collapseIcon = collapseURL == null ? null : new ImageIcon(collapseURL);
	}

	/*
	 * Members of the panel.
	 */
	private JLabel structureLabel = null;
	private JLabel argumentsLabel = null;
	private JLabel resultsLabel = null;
	private ServiceArgumentEditor argumentEditor = null;
	private JPanel inputPanel = null;
	private JPanel contentPanel = null;
	private JPanel tablePanel = null;
	private JPanel failurePanel = null;
	private JCheckBox autoCallCheck = null;
	private JButton calculateButton = null;
	private JButton updateButton = null;

	/*
	 * Common fields of the class.
	 */
	protected final ServiceDescriptor descriptor;
	protected final List<ServiceArgument<?>> arguments;
	/**
	 * One slot per argument, in the same order as arguments. A null slot means the argument has no
	 * value yet and keeps the service from being called.
	 */
	protected final Object[] evaluated;
	protected boolean busy = false;

	/* results panel */
	protected FlexibleScrollPane resultsScrollPane = null;

	/* scroll unit increment */
	private static final int VERTICAL_SCROLLBAR_UNIT_INCREMENT = 30;

	protected FlexibleScrollPane getResultsScrollPane() {
		if (resultsScrollPane == null) {
			// Wheel scrolling is turned off here. The outer pane built in initUI, with its
			// 30-pixel unit increment, scrolls the whole content.
			resultsScrollPane = new FlexibleScrollPane(1, getResultsView());
			resultsScrollPane.setBorder(BorderFactory.createEmptyBorder());
			resultsScrollPane.setWheelScrollingEnabled(false);
		}
		return resultsScrollPane;
	}

	/**
	 * The action leading to calling the service.
	 */
	protected final Action callService = new AbstractAction("Calculate") {

		private static final long serialVersionUID = 7175477168238984294L;

		// The action disables itself first, so repeated clicks cannot start a second call while
		// one is pending. The view is cleared with null before the handler runs, and an exception
		// thrown synchronously goes through the same failure path as an asynchronous one.
		@Override
		public synchronized void actionPerformed(ActionEvent e) {
			setEnabled(false);
			setBusy(true);
			updateResults(null);
			try {
				((ServiceHandler<ServiceDescriptor>) descriptor.getServiceHandler()).callService(descriptor, new AsyncCallback<Object>() {

					@Override
					public void onSuccess(Object result) {
						callSucceed(result);
					}

					@Override
					public void onFailure(ServiceException caught) {
						callFailed(caught);
					}

				}, evaluated);
			} catch (Throwable t) {
				callFailed(new ServiceException("Service call failed.", t));
			}
		}

	};

	/**
	 * Action used to update arguments for service call when the required
	 * argument values are not extracted from the given molecule instance.
	 */
	protected final Action updateAction = new AbstractAction("Update") {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Input-derived values are filled first, then the table values, and only then is the
			// Calculate action enabled, if every slot is set.
			updateInput();
			updateManualArguments();
			callService.setEnabled(canCallService());
		}

	};

	/**
	 * Creates a new instance of the panel.
	 */
	protected AbstractServiceDialogPanel(ServiceDescriptor descriptor) {
		this.descriptor = descriptor;
		this.arguments = descriptor.getArguments();
		this.evaluated = new Object[arguments.size()];
	}

	/**
	 * The constructor does not call this. Subclasses call it once their own fields are ready,
	 * because building the content calls the abstract getInputView and getResultsView.
	 */
	protected void initUI() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JScrollPane scroll = new JScrollPane(getContentPanel(),
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		scroll.getVerticalScrollBar().setUnitIncrement(VERTICAL_SCROLLBAR_UNIT_INCREMENT);
		scroll.setBorder(BorderFactory.createEmptyBorder());

		add(scroll);
		add(getAutoCallCheck());
		add(getCalculateButton());
	}

	protected void callSucceed(Object result) {
		setBusy(false);
		updateResults(result);
		callService.setEnabled(true);
	}

	protected void callFailed(ServiceException exception) {
		setBusy(false);
		// Subclasses receive the failure panel as the result here, so updateResults must accept a
		// Component as well as a service value or null.
		updateResults(getFailurePanel());
		callService.setEnabled(true);
	}

	/**
	 * The wait cursor marks a pending call. isBusy reports the same flag.
	 */
	protected void setBusy(boolean busy) {
		this.busy = busy;
		if (busy) {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	protected boolean isBusy() {
		return busy;
	}

	/**
	 * Gets the panel with the content.
	 * @return The panel with the contents.
	 */
	protected JPanel getContentPanel() {
		if (contentPanel == null) {
			CellConstraints cc = new CellConstraints();
			// Components sit in rows 1, 3, 5, 7, 9 and 11. Even rows are gaps: 2dlu between a
			// label and its section, 4dlu between sections. Only the last row grows, so spare
			// height goes to the results.
			contentPanel = new JPanel(new FormLayout(
				"fill:min:grow", "min, 2dlu, fill:min, 4dlu, min, 2dlu, fill:min, 4dlu, min, 2dlu, fill:pref:grow"));
			contentPanel.add(getStructureLabel(), cc.xy(1, 1));
			contentPanel.add(getInputPanel(), cc.xy(1, 3));
			contentPanel.add(getArgumentsLabel(), cc.xy(1, 5));
			contentPanel.add(getTablePanel(), cc.xy(1, 7));
			contentPanel.add(getResultsLabel(), cc.xy(1, 9));
			contentPanel.add(getResultsScrollPane(), cc.xy(1, 11));
			contentPanel.setAlignmentX(.5f);
		}
		return contentPanel;
	}

	/**
	 * @return The JPanel with fill arguments table
	 */
	protected JPanel getTablePanel() {
		if (tablePanel == null) {
			tablePanel = new JPanel(new BorderLayout());

			tablePanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

			tablePanel.add(getArgumentEditor().getEditor(), BorderLayout.CENTER);
			tablePanel.setBackground(Color.WHITE);
			tablePanel.setAlignmentX(.5f);
		}
		return tablePanel;
	}

	/**
	 * Gets the button for calculating the service result explicitly.
	 * @return The button for calculating the service result explicitly.
	 */
	protected JButton getCalculateButton() {
		if (calculateButton == null) {
			calculateButton = new JButton(callService);
			calculateButton.setAlignmentX(.5f);
		}
		return calculateButton;
	}

	/**
	 * Gets the button for explicitly updating the arguments for calculation.
	 * @return The button for explicitly updating the arguments for calculation.
	 */
	protected JButton getUpdateButton() {
		if (updateButton == null) {
			updateButton = new JButton(updateAction);
		}
		return updateButton;
	}

	/**
	 * Gets the label for the input handler.
	 * @return The label for the input handler.
	 */
	protected JLabel getStructureLabel() {
		if (structureLabel == null) {
			structureLabel = new JLabel("Structure", collapseIcon, JLabel.LEFT);
			structureLabel.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					// Toggles the section and its icon. The content panel is revalidated so the
					// layout reflows around the hidden or shown rows.
					getInputPanel().setVisible(!getInputPanel().isVisible());
					structureLabel.setIcon(getInputPanel().isVisible() ? collapseIcon : expandIcon);
					getContentPanel().validate();
				}

			});
			structureLabel.setOpaque(false);
			structureLabel.setAlignmentX(0.f);
		}
		return structureLabel;
	}

	/**
	 * Gets the label for the arguments not filled by the input handler.
	 * @return The label for the arguments not filled by the input handler.
	 */
	protected JLabel getArgumentsLabel() {
		if (argumentsLabel == null) {
			argumentsLabel = new JLabel("Arguments", collapseIcon, JLabel.LEFT);
			argumentsLabel.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					getTablePanel().setVisible(!getTablePanel().isVisible());
					argumentsLabel.setIcon(getTablePanel().isVisible() ? collapseIcon : expandIcon);
				}

			});
			argumentsLabel.setOpaque(false);
			argumentsLabel.setAlignmentX(0.f);
		}
		return argumentsLabel;
	}

	/**
	 * Gets the check box leading to calculating the result automatically.
	 * @return The check box leading to calculating the result automatically.
	 */
	protected JCheckBox getAutoCallCheck() {
		if (autoCallCheck == null) {
			autoCallCheck = new JCheckBox(new AbstractAction("Calculate automatically") {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Update is needed only in manual mode. Switching automatic mode on performs
					// one update immediately and calls the service if all arguments are set.
					updateAction.setEnabled(!autoCallCheck.isSelected());
					if (autoCallCheck.isSelected()) {
						updateAction.actionPerformed(null);
						if (callService.isEnabled()) {
							callService.actionPerformed(null);
						}
					}
				}

			});
			autoCallCheck.setAlignmentX(.5f);
			autoCallCheck.setToolTipText("Calculate automatically on structure change");
			autoCallCheck.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}
		return autoCallCheck;
	}

	/**
	 * Gets the label for the results panel.
	 * @return The label for the results panel.
	 */
	protected JLabel getResultsLabel() {
		if (resultsLabel == null) {
			resultsLabel = new JLabel("Results", collapseIcon, JLabel.LEFT);
			resultsLabel.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					getResultsScrollPane().setVisible(!getResultsScrollPane().isVisible());
					resultsLabel.setIcon(getResultsScrollPane().isVisible() ? collapseIcon : expandIcon);
				}

			});
			resultsLabel.setOpaque(false);
			resultsLabel.setAlignmentX(0.f);
		}
		return resultsLabel;
	}

	/**
	 * Gets the panel with the visual component of the input handler.
	 * @return The panel with the visual component of the input handler.
	 */
	protected JPanel getInputPanel() {
		if (inputPanel == null) {
			CellConstraints cc = new CellConstraints();
			inputPanel = new JPanel(new FormLayout(
				"fill:pref:grow, min, fill:pref:grow", "fill:pref:grow, 2dlu, min"));
			// The input view spans all three columns. The Update button sits in the middle column
			// between two growing columns, which centres it.
			inputPanel.add(getInputView(), cc.xyw(1, 1, 3));
			inputPanel.add(getUpdateButton(), cc.xy(2, 3));
			inputPanel.setOpaque(true);
			// Matches the input view background so the bordered area looks continuous.
			inputPanel.setBackground(getInputView().getBackground());
			inputPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			inputPanel.setAlignmentX(.5f);
		}
		return inputPanel;
	}

	/**
	 * Gets the editor for the arguments not filled by the input handler.
	 * @return The actual argument editor.
	 */
	protected ServiceArgumentEditor getArgumentEditor() {
		if (argumentEditor == null) {
			argumentEditor = ArgumentEditorFactory.createFillArgumentTable(descriptor.getArguments());

			Component editor = argumentEditor.getEditor();
			if (editor instanceof JTable) {
				((JTable)editor).getModel().addTableModelListener(new TableModelListener() {

					@Override
					public void tableChanged(TableModelEvent e) {
						// In automatic mode every table edit triggers a full update followed by a
						// call when possible. Otherwise only the manual values and the enabled
						// state are refreshed.
						if (getAutoCallCheck().isSelected()) {
							updateAction.actionPerformed(null);
							if (callService.isEnabled()) {
								callService.actionPerformed(null);
							}
						} else {
							updateManualArguments();
							callService.setEnabled(canCallService());
						}
					}

				});
				((JTable)editor).setBorder(null);
			}
		}
		return argumentEditor;
	}

	/**
	 * Gets the panel displaying error message when the service fails to evaluate.
	 * @return The panel displaying error message when the service fails to evaluate.
	 */
	protected JPanel getFailurePanel() {
		if (failurePanel == null) {
			failurePanel = new JPanel();
			JLabel label = new JLabel("Calculation failed");
			failurePanel.add(label);
		}
		return failurePanel;
	}

	/**
	 * Updates the arguments for evaluation which have not been filled by the input command.
	 */
	protected void updateManualArguments() {
		// Row i of the table is taken to describe argument i, with its value in the last column.
		// DynamicArgument slots are skipped here and left to updateInput, and an empty cell stores
		// null.
		Component editor = getArgumentEditor().getEditor();
		if (editor instanceof JTable) {
			for (int i = 0; i < evaluated.length; i += 1) {
				if (!(arguments.get(i) instanceof DynamicArgument)) {
					ServiceArgument<?> argument = (ServiceArgument<?>)((JTable)editor).getValueAt(
						i, ((JTable)editor).getColumnCount() - 1);
					evaluated[i] = argument == null ? null : argument.getValue();
				}
			}
		}
	}

	/**
	 * Checks if the service can be called based on the values of the arguments.
	 * @return If the service can be called based on the values of the arguments.
	 */
	protected boolean canCallService() {
		// An empty argument list yields true.
		for (Object value : evaluated) {
			if (value == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Gets the panel containing the visual representation of the result.
	 * @return The panel containing the visual representation of the result.
	 */
	protected abstract Component getResultsView();

	/**
	 * Gets the panel containing the input handler's visual handler.
	 * @return The panel containing the input handler's visual handler.
	 */
	protected abstract Component getInputView();

	/**
	 * Updates the argument values based on the input.
	 */
	protected abstract void updateInput();

	/**
	 * Updates the result view after evaluation completed.
	 *
	 * @param result the calculation result returned by the service
	 */
	protected abstract void updateResults(Object result);

	/**
	 * Renders a result as nested HTML tables, indenting each level with one tab per depth. Arrays
	 * are checked first, then maps (key cell followed by value cell), then other iterables. Any
	 * other value, null included, becomes its String.valueOf text.
	 */
	protected void createHTMLRepresentationOf(StringBuffer target, Object source, int depth) {

		for (int i = 0; i < depth; i++) {
			target.append("\t");
		}

		if (source != null && source.getClass().isArray()) {
			try {
				Object[] array = (Object[])source;
				target.append("<table border=\"1\"><tr>");
				for (int i = 0; i < array.length; i++) {
					target.append("<tr>");
					createHTMLRepresentationOf(target, array[i], depth + 1);
					target.append("</tr>");
				}
				target.append("</table>");
			} catch (Exception e) {}
		} else if (source instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) source;

			target.append("<table border=\"1\"><tr>");
			for (Object object : map.keySet()) {
				target.append("<tr>");
				createHTMLRepresentationOf(target, object, depth + 1);
				target.append("<td>");
				createHTMLRepresentationOf(target, map.get(object), depth + 1);
				target.append("</tr>");
			}
			target.append("</table>");

		} else if (source instanceof Iterable) {
			Iterable<?> list = (Iterable<?>) source;

			target.append("<table border=\"1\"><tr>");
			for (Object object : list) {
				target.append("<tr>");
				createHTMLRepresentationOf(target, object, depth + 1);
				target.append("</tr>");
			}
			target.append("</table>");

		} else {

			String data = String.valueOf(source);
			// Text that already contains a listed HTML tag is appended unchanged. Otherwise only
			// '<' is escaped inside a pre block, so "a<b" becomes "<pre>a&lt;b</pre>".
			if (hasHTMLData(data)) {
				target.append(data);
			} else {
				target.append("<pre>");
				target.append(data.replaceAll("<", "&lt;"));
				target.append("</pre>");
			}

		}
	}

	/**
	 * Uses find, so a single matching tag anywhere in the text counts.
	 */
	private static boolean hasHTMLData(final String data)
	{
		return htmlPattern.matcher(data).find();
	}

	/**
	 * Releases resources related to the service.
	 */
	public void dispose() {
		// to be overridden by subclasses
	}

}
