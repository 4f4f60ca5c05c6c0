package beldetia.alchemist.configbuilder;

import beldetia.alchemist.utils.AlchemistGraphicsUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base class for all ConfigElementEditor implementations.<br>
 * Implements main initialization flow as well as the getEditorComponent implementation.
 * <p>
 * Custom editors can either extend this class if they only create a single mainpanel ({@see getMainPanel}) or
 * can directly implement the ConfigElementEditor interface and do custom initalization separately for each
 * interface ({@see getEditorComponent}).
 * </p>
 */
public abstract class AbstractConfigElementEditor implements ConfigElementEditor {

	/**
	 * Creates a JLabel with standardized styling
	 * @param text	title
	 * @return	JLabel
	 */
	protected JLabel getTitle(String text) {
		// The text is wrapped in HTML bold without escaping, so markup characters in the title are
		// rendered as HTML rather than shown literally.
		JLabel label = new JLabel("<html><b>"+ text +"</b></html>");
		label.setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
		label.setOpaque(true);
		label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.BLACK),
				BorderFactory.createEmptyBorder(3,3,3,3)));
		return label;
	}

	/**
	 * 	Main component of the editor.
	 */
	protected JPanel mainPanel = null;

	private ConfigElement element = null;

	/**
	 * The default implementation handles the initialization flow and keeps references to values.
	 */
	public Component getEditorComponent(ConfigElement value) {
		// The element is set before initialize so that addComponents can read it through
		// getElement while building the panel.
		setElement(value);
		initialize();
		// Returns the cached panel on later calls; the first element's components are not rebuilt
		// for a new value.
		return mainPanel;
	}

	/**
	 * Returns the current element with its edited value. This can be used in a custom editor
	 * to get the value which was set using setElement when initializing.
	 */
	public ConfigElement getEditorValue() {
		return getElement();
	}

	/**
	 * The default implementation displays the main UI.
	 */
	protected void initialize() {
		getMainPanel();
	}

	/**
	 * @return Layoutmanager for the default implementation of {@see getMainPanel}
	 */
	protected abstract LayoutManager getMainLayout();

	/**
	 * @return mainPanel which contains the whole UI.
	 */
	protected JPanel getMainPanel() {
		// The panel is built only once; later calls, including later getEditorComponent calls,
		// reuse it.
		if (mainPanel == null) {
			mainPanel = new JPanel();
			// The layout is set before addComponents so subclasses can add with constraints that
			// match that layout.
			mainPanel.setLayout(getMainLayout());
			addComponents();
		}
		return mainPanel;
	}

	protected abstract void addComponents();

	public void setElement(ConfigElement element) {
		this.element = element;
	}
	public ConfigElement getElement() {
		return element;
	}
}
