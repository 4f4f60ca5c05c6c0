/*
 * Renders AlchemistTreeNode values as cells of a JTree, JTable or JList, reusing one lazily built
 * panel for every cell. Each public entry point first stores selection, focus, zoom and visibility
 * flags in the renderer's fields, then getCellRendererComponent uses them to set borders and
 * preferred sizes and to pick the card in the top panel: a label image or a progress bar. The
 * anonymous panel subclasses read those same fields later, when Swing paints, so each render call
 * overwrites what the previous cell set. The static helpers getFullTextLabelImage, progressPainter
 * and paintToolBar build the same pieces without a renderer instance.
 */
package beldetia.alchemist.utils.moleculetree;

import beldetia.alchemist.utils.AlchemistDashedBorder;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class AlchemistMoleculeTreeCellRenderer implements TreeCellRenderer,TableCellRenderer,ListCellRenderer {
	private static final String COMPONENT_LABEL = "Label";
	private static final String COMPONENT_PROGRESSBAR = "ProgressBar";
	private static final int DEFAULT_WIDTH = 100;
	private static final int LABEL_HEIGHT = 20;
	private static final int EMPTY_HEIGHT = 20;
	static final int IMAGE_HEIGHT = 100;
	private static final int TOOL_HEIGHT = 16;
	static final int DEFAULT_BORDER_WIDTH = 2;
	private static final int SELECTED_BORDER_WIDTH = 2;
	// Draw options passed to the molecule painter; -2 and -1 mean the painter's defaults are used
	private int dispOpts = -2;
	private int dispOptsExt = -1;

	/**
	 * Five colors running from red through orange and yellow to green, visible to the rest of the
	 * package.
	 */
	static final Color[] CATEGORY_COLOR = {
		new Color(255, 0, 0),
		new Color(255, 200, 0),
		new Color(255, 255, 0),
		new Color(200, 255, 0),
		new Color(0, 255, 0)
	};

	private JProgressBar progressBar;
	private JPanel panel;
	private JPanel northPanel;
	private JPanel moleculePanel;
	private JPanel labelPanel;
	private JPanel toolPanel;

	/**
	 * Set only while rendering a molecule view; the molecule panel draws this object's document.
	 */
	private Molecule molecule;

	/**
	 * Scales every pixel size below; the tree and table read it from their "zoomFactor" client
	 * property, while the list always uses 1.
	 */
	private float zoomFactor = 1f;
	private BufferedImage labelImage;

	private boolean showMolecule;
	private boolean showNodeCaption;
	private boolean selected;
	private boolean showBorder;
	private boolean isExcluded = false;
	private boolean focused;
	/**
	 * When true the corner brackets follow keyboard focus; when false they follow selection.
	 */
	private boolean bracketOnFocus = false;
	private AlchemistTreeNode node = null;

	/**
	 * Read from the tree's "statusbarVisible" property, forced off for lists, tables and nodes
	 * whose "substrate" property is "yes".
	 */
	private boolean showToolPanel = false;

	//Color of the border
	protected Color getNodeColor(final AlchemistTreeNode node) {
		// Uses the renderer's current selection flag, so it must be called after setSelected for
		// the cell being drawn.
		return getNodeColor(node, isSelected());
	}

	//Color of the border
	protected static Color getNodeColor(final AlchemistTreeNode node, final boolean selected) {
		// White for an empty cell. Otherwise tagging beats selection, and selection beats the
		// node's custom color.
		if (node == null) {
			return Color.WHITE;
		}
		Color color = Color.BLACK;
		if (node != null) {
			if (node.isTagged()) {
				String tagColor = node.getProperty("TaggedBorderColor");
				// A tagged node uses its "TaggedBorderColor" property, or cyan when that property
				// is absent.
				color = (tagColor != null)? decodeCustomColor(tagColor) : Color.CYAN;
			} else if (selected) {
				String selectColor = node.getProperty("SelectedBorderColor");
				color = (selectColor != null)? decodeCustomColor(selectColor) : Color.RED;
			} else {
				// A missing or unparsable "CustomBorderColor" falls back to black through
				// decodeCustomColor.
				color = decodeCustomColor(node.getProperty("CustomBorderColor"));
			}
		}
		return color;
	}

	/**
	 * Sets a color according to an encoded color string.
	 * 
	 * @param 	encoded		an encoded RGB color value.
	 * @return	the decoded custom color.
	 */
	private static Color decodeCustomColor(final String encoded) {
		Color color =  Color.BLACK;
		if (encoded != null) {
			try {
				// Color.decode accepts decimal, "#" or "0x" hex, so "#00FF00" gives green; any
				// text it cannot parse leaves black.
				color = Color.decode(encoded);
			} catch (NumberFormatException e) {}
		}
		return color;
	}

	public static BufferedImage getFullTextLabelImage(final AlchemistTreeNode node, final JComponent panel, final float zoomFactor,
			final boolean selected, final boolean limitLength) {
		// Draws at the given zoom with the normal border width, not the fixed magnifier size.
		return getFullTextLabelImage(node, panel, zoomFactor, selected, limitLength, false);
	}

	public static BufferedImage getFullTextLabelImage(final AlchemistTreeNode node, final JComponent panel, final float zoomFactor,
			final boolean selected, final boolean limitLength, final boolean magnifier) {
		// The caption is the "DefaultNodeCaption" property when present, otherwise the node's
		// unique ID; a null ID becomes empty text.
		String text = "";
		if (node.getProperty("DefaultNodeCaption") != null) {
			text = String.valueOf(node.getProperty("DefaultNodeCaption"));
		} else {
			text = node.getUniqueID();
		}

		if (text == null) {
			text = "";
		}

		// Magnifier images use a 1 px frame. Otherwise selected and unselected frames are both 2
		// px, since the two constants are equal.
		int borderWidth = magnifier? 1 : (selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH);

		float zFactor = zoomFactor;
		if (magnifier) { //fixed size
			zFactor = 1.6f;
		}

		// The panel's font is scaled by the zoom, so at zoom 1.5 a 12 pt font becomes 18 pt, and
		// it is bolded for selected nodes.
		Font font = panel.getFont().deriveFont(panel.getFont().getSize2D() * zFactor);
		if (selected) {
			font = font.deriveFont(Font.BOLD);
		}

		int countedWidth = SwingUtilities.computeStringWidth(panel.getFontMetrics(font), text);
		// Short text gets the default width plus both frames. At zoom 1 with a 2 px frame, 60 px
		// of text gives 60 + 4 < 100, so the width is 104. Text of 150 px gives 150 + 8 = 158.
		int imgWidth = countedWidth + 2 * borderWidth < DEFAULT_WIDTH * zFactor ? (int) (DEFAULT_WIDTH * zFactor + 2 * borderWidth) : countedWidth + 4 * borderWidth;

		if (magnifier) { //fixed size
			// The magnifier image is never narrower than 201 px.
			if (imgWidth < DEFAULT_WIDTH * 2 + 1) {
				imgWidth = DEFAULT_WIDTH * 2 + 1;
			}
		}

		// The height is the label height plus both frames, 24 px at zoom 1. The image type has no
		// alpha channel, so every pixel is filled below.
		BufferedImage image = new BufferedImage(imgWidth, (int) (LABEL_HEIGHT * zFactor + 2 * borderWidth), BufferedImage.TYPE_3BYTE_BGR);

		Graphics2D g2 = image.createGraphics();

		// If border is enabled, we draw the border
		if (getBooleanProperty(panel, "nodeBorderVisible")) {
			if (node.isExcluded()) {
				g2.setColor(Color.LIGHT_GRAY);
			} else {
				// TODO this check can be made only once, not for every node
				if (panel instanceof JTree) { // We check if the target component is a JTree, where it is essential to draw a border.
					g2.setColor(getNodeColor(node, selected));
				} else {
					g2.setColor(Color.BLACK);
				}
			}
		} else {
			// Porterduff clear would be ideal, but it works only with offscreen buffers :(
			g2.setColor(panel.getBackground());
		}

		// Excluded nodes get a background fill with a 2 px dashed light-gray frame, drawn as two
		// one-pixel lines per side. The stroke is reset afterwards because the graphics object is
		// reused for the text.
		if (node.isExcluded()) {
			g2.setColor(panel.getBackground());
			g2.fillRect(0, 0, image.getWidth(), image.getHeight());
			g2.setColor(Color.LIGHT_GRAY);
			g2.setStroke(AlchemistGraphicsUtilities.DASHED_STROKE);
			int x = 0, y = 0, width = image.getWidth(), height = image.getHeight(), lineWidth = 2;
			for (int i = 0; i < lineWidth; i++) {
				g2.drawLine(x, y + i, x + width - 1, y + i);
				g2.drawLine(x + i, y, x + i, y + height - 1);
				g2.drawLine(x, y + height - i - 1, x + width, y + height - i - 1);
				g2.drawLine(x + width - i - 1, y, x + width - i - 1, y + height - 1);
			}
			g2.setStroke(AlchemistGraphicsUtilities.NORMAL_STROKE);
		} else {
			// Fills the whole image in the frame color, then covers all but a borderWidth-wide rim
			// with the background, which leaves the frame.
			g2.fillRect(0, 0, image.getWidth(), image.getHeight());
			g2.setColor(panel.getBackground());
			g2.fillRect(borderWidth, borderWidth, image.getWidth() - 2 * borderWidth, image.getHeight() - 2 * borderWidth);
		}

		g2.setFont(font);
		g2.setColor(panel.getForeground());

		int height = image.getHeight();
		// The space the font's ascent leaves free in the image height; half of it is used to
		// center the text vertically.
		int diff = height - g2.getFontMetrics().getAscent();

		// In the non-magnifier case this holds only when the wide-text branch above was taken,
		// because short text keeps countedWidth + 4 * borderWidth below the default width.
		if (limitLength && countedWidth + 4 * borderWidth >= image.getWidth()) {
			int i = 1;
			// Grows a prefix one character at a time until the prefix plus "... " no longer fits
			// in the default width less four frame widths (92 px at zoom 1), then keeps that
			// prefix and appends "...". The image keeps the width computed from the full text.
			while (i < text.length()) {
				FontMetrics fontMetrics = panel.getFontMetrics(font);
				if (DEFAULT_WIDTH * zFactor - 4 * borderWidth < SwingUtilities.computeStringWidth(fontMetrics, text.substring(0, ++i) + "... ")) {
					break;
				}
			}
			text = text.substring(0, i) + "...";
		}

		// The text starts two frame widths from the left. The baseline is centered, moved up by
		// the descent and down by the rounded zoom.
		g2.drawString(text, 2 * borderWidth, height - diff / 2 - g2.getFontMetrics().getDescent() + Math.round(zFactor));
		g2.dispose();

		return image;
	}

	protected static void progressPainter(final Graphics2D g2, final int width, final int height, final int pos, final String text, final Color bgColor, final Color fgColor, final Font font, final float zoom) { 
		// Paints the background, then a bar pos pixels wide from the left edge in the foreground
		// color.
		g2.setColor(bgColor);
		g2.fillRect(0, 0, width, height);

		g2.setColor(fgColor);
		g2.fillRect(0, 0, pos, height);

		if (text != null) {
			g2.setFont(font.deriveFont(font.getSize2D() * zoom));

			int diff = height - g2.getFontMetrics().getAscent();

			int countedWidth = SwingUtilities.computeStringWidth(g2.getFontMetrics(g2.getFont()), text);
			int offs = (width - countedWidth) / 2;

			// In XOR mode against the background, the text shows in the foreground color over the
			// empty part and in the background color over the bar, so it stays readable across the
			// bar's edge.
			g2.setXORMode(bgColor);

			g2.drawString(text, offs, height - diff / 2 - g2.getFontMetrics().getDescent() + Math.round(zoom));
		}
	}

	protected JProgressBar getProgressBar() {
		if (progressBar == null) {
			// The range is 0 to 100, so the value set from a node's load percentage maps directly
			// onto the bar.
			progressBar = new JProgressBar(0, 100) {
				private static final long serialVersionUID = 432677796629946831L;

				@Override
				protected void paintComponent(final Graphics g) {
					Graphics2D g2 = (Graphics2D) g.create();
					// Bar length is width times value over maximum; a 104 px bar at value 50 gets
					// a 52 px fill. A zero value or maximum gives no fill. The painter draws the
					// text only when string painting is on.
					progressPainter(g2, 
							getWidth(), getHeight(), 
							getValue() > 0 && getMaximum() > 0 ? (int) (getWidth() * ((float) getValue() / (float) getMaximum())) : 0,
									isStringPainted() ? getString() : null, 
									getBackground(), getForeground(), getFont(), getZoomFactor());
					g2.dispose();
				}
			};
			// String painting is on so the "Loading: n%" text set during rendering is drawn.
			progressBar.setStringPainted(true);
			progressBar.setBorder(null);
		}
		return progressBar;
	}

	private JPanel getLabelPanel() {
		if (labelPanel == null) {
			labelPanel = new JPanel() {
				private static final long serialVersionUID = -2789715029598345097L;

				@Override
				protected void paintComponent(final Graphics g) {
					Graphics g2 = g.create();
					// Shifts the label image up and left by the frame width, so its top and left
					// frame rows fall outside this panel.
					int offs = isSelected()? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH;
					g2.translate(-offs, -offs);
					if (getLabelImage() != null) {
						g2.drawImage(getLabelImage(), 0, 0, Color.BLACK, null);
					}
				}
			};
		}
		return labelPanel;
	}

	public static void paintToolBar(final Graphics2D g, final float zoomFactor, final AlchemistTreeNode node) {
		paintToolBar(g, zoomFactor, node, 0f);
	}

	private static void paintToolBar(final Graphics2D g, final float zoomFactor, final AlchemistTreeNode node, final float value) {

		// The tool bar font is the current font scaled by the zoom.
		Font font = g.getFont().deriveFont(g.getFont().getSize2D() * zoomFactor);

		int left = 0;

		// Nothing is drawn for an empty cell or an excluded node.
		if (node != null && !node.isExcluded()) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setFont(font);

			g2.translate(left, 0);

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// These lines and the polygon draw a right-angled arrow scaled by the zoom: a vertical
			// stroke at x = max(2, 2 * zoom) from y = 7 to 12, a horizontal stroke to x = 11, and
			// a triangular head from x = 9 to 14, all times the zoom.
			g2.drawLine((int) Math.max(2f, DEFAULT_BORDER_WIDTH * zoomFactor), (int) (7f * zoomFactor), (int) Math.max(2f, DEFAULT_BORDER_WIDTH * zoomFactor), (int) (12f * zoomFactor));
			g2.drawLine((int) Math.max(2f, DEFAULT_BORDER_WIDTH * zoomFactor), (int) (12f * zoomFactor), (int) (11f * zoomFactor), (int) (12f * zoomFactor));
			g2.fillPolygon(new int[]{(int) (9f * zoomFactor), (int) (9f * zoomFactor), (int) (14f * zoomFactor)}, new int[]{(int) (9f * zoomFactor), (int) (15f * zoomFactor), (int) (12f * zoomFactor)}, 3);

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

			String text = "";
			// A children depth of -1 shows a red "x" and 0 shows a blue "?". Any other depth is
			// printed as its number in the current color.
			switch (node.getChildrenDepth()) {
			case -1: 
				text = "x";
				g2.setColor(Color.RED);
				break;
			case 0: 
				text = "?";
				g2.setColor(Color.BLUE);
				break;
			default:
				text = String.valueOf(node.getChildrenDepth());
				break;
			}

			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.drawString(text, 3f * zoomFactor + 1, 9f * zoomFactor);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

			g2.dispose();

			left += 20f * zoomFactor;
		}
	}

	private JPanel getToolPanel() {
		if (toolPanel == null) {
			toolPanel = new JPanel() {
				private static final long serialVersionUID = 3923336794931086306L;

				@Override
				protected void paintComponent(final Graphics g) {
					super.paintComponent(g);
					paintToolBar((Graphics2D) g, getZoomFactor(), getNode());
				}
			};
			toolPanel.setBackground(Color.WHITE);
		}
		// The height is recomputed on every call because the zoom can change between cells: 16 px
		// at zoom 1, 24 px at zoom 1.5.
		toolPanel.setPreferredSize(new Dimension(0, (int) (TOOL_HEIGHT * getZoomFactor())));
		return toolPanel;
	}

	private JPanel getNorthPanel() {
		if (northPanel == null) {
			northPanel = new JPanel();
			// A CardLayout holds the label panel and the progress bar in the same place;
			// setComponentVisible switches between them by their card names.
			CardLayout cl = new CardLayout();
			northPanel.setLayout(cl);
			northPanel.setOpaque(false);
			northPanel.add(getLabelPanel(), COMPONENT_LABEL);
			northPanel.add(getProgressBar(), COMPONENT_PROGRESSBAR);
			northPanel.setBorder(null);
		}
		return northPanel;
	}

	protected JPanel getPanel() {
		if (panel == null) {
			panel = new JPanel() {
				private static final long serialVersionUID = 3923336794931086306L;

				@Override
				protected void paintComponent(final Graphics g) {
					super.paintComponent(g);
					// Draws four blue L-shaped corner brackets, each arm 20 px long at zoom 1 and
					// 2 px thick, when the cell has focus (bracket-on-focus mode) or is selected
					// (otherwise).
					if ((bracketOnFocus && isFocused()) || (!bracketOnFocus && isSelected())) {
						int leftBegin = 0, leftEnd = (int) (LABEL_HEIGHT * getZoomFactor()), rightEnd = getPanel().getWidth() - (int) (LABEL_HEIGHT * getZoomFactor()), rightBegin = getPanel().getWidth(), 
								topBegin = 0, topEnd = (int) (LABEL_HEIGHT * getZoomFactor()), bottomBegin = getPanel().getHeight(), bottomEnd = getPanel().getHeight() - (int) (LABEL_HEIGHT * getZoomFactor());

						Graphics2D g2 = (Graphics2D) g.create();
						g2.setColor(Color.BLUE);
						//left-top corner
						g2.fillRect(leftBegin, topBegin, leftEnd, topBegin + SELECTED_BORDER_WIDTH);
						g2.fillRect(leftBegin, topBegin, leftBegin + SELECTED_BORDER_WIDTH, topEnd);
						//left-bottom corner
						g2.fillRect(leftBegin, bottomEnd, leftBegin + SELECTED_BORDER_WIDTH, bottomBegin);
						g2.fillRect(leftBegin, bottomBegin - SELECTED_BORDER_WIDTH, leftEnd, bottomBegin);
						//right-top corner
						g2.fillRect(rightEnd, topBegin, rightBegin, topBegin + SELECTED_BORDER_WIDTH);
						g2.fillRect(rightBegin - SELECTED_BORDER_WIDTH, topBegin, rightBegin, topEnd);
						//right-bottom corner
						g2.fillRect(rightEnd, bottomBegin - SELECTED_BORDER_WIDTH, rightBegin, bottomBegin);
						g2.fillRect(rightBegin - SELECTED_BORDER_WIDTH, bottomEnd, rightBegin, bottomBegin);

						g2.dispose();
					}
				}
			};
			panel.setLayout(new BorderLayout());
			// This empty border is replaced on every render by the compound border built in
			// getCellRendererComponent.
			panel.setBorder(BorderFactory.createEmptyBorder(DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH));
			panel.setOpaque(false);
			// The caption or progress card goes at the top, the molecule in the center and the
			// tool bar at the bottom. BorderLayout gives the center whatever height the preferred
			// size leaves.
			panel.add(getNorthPanel(), BorderLayout.NORTH);
			panel.add(getMoleculePanel(), BorderLayout.CENTER);
			panel.add(getToolPanel(), BorderLayout.SOUTH);
		}
		return panel;
	}

	protected JPanel getMoleculePanel() {
		if (moleculePanel == null) {
			moleculePanel = new JPanel() {
				private static final long serialVersionUID = -7549502558243732264L;

				@Override
				protected void paintComponent(final Graphics g) {
					super.paintComponent(g);

					// With the caption and border both on, draws a strip one frame width tall
					// across the default width in the node color, joining the caption frame to the
					// molecule frame. Excluded nodes get a dashed gray strip.
					if (isShowNodeCaption() && isShowBorder()) { // Draw Border of molecule in the node
						Graphics2D g2 = (Graphics2D) g.create();
						g2.setColor(getNodeColor(getNode()));
						if (isExcluded()) {
							g2.setColor(Color.LIGHT_GRAY);
							g2.setStroke(AlchemistGraphicsUtilities.DASHED_STROKE);

							int x = isSelected() ? -DEFAULT_BORDER_WIDTH : -DEFAULT_BORDER_WIDTH;
							int y = 0;
							int width = (int) (DEFAULT_WIDTH * getZoomFactor());
							int height = isSelected() ? DEFAULT_BORDER_WIDTH : DEFAULT_BORDER_WIDTH;
							int lineWidth = DEFAULT_BORDER_WIDTH;

							for (int i = 0; i < lineWidth; i++) {
								//x, y - upper-left corner e.g. : 0, 0
								g2.drawLine(x, y + i, x + width - 1, y + i);//upper -> to right
								g2.drawLine(x + i, y, x + i, y + height - 1);//left -> to down
								g2.drawLine(x, y + height - i - 1, x + width, y + height - i - 1);//down -> to right
								g2.drawLine(x + width - i - 1, y, x + width - i - 1, y + height - 1);//right -> to down
							}
						} else {
							g2.fillRect(0, 0, (int) (DEFAULT_WIDTH * getZoomFactor()), isSelected() ? DEFAULT_BORDER_WIDTH : DEFAULT_BORDER_WIDTH);
						}
						g2.dispose();
					}

					if (isShowMolecule() && getMolecule() != null) { // Draw Molecule to the node
						Graphics g2 = g.create();
						// The drawing area is a square of the default width less two frames, 96 px
						// at zoom 1. It is centered horizontally and starts one frame width from
						// the top.
						int width = (int) (DEFAULT_WIDTH * getZoomFactor() - DEFAULT_BORDER_WIDTH * 2);
						//center alignment
						g2.translate((getWidth() - width) / 2, DEFAULT_BORDER_WIDTH);

						if ((dispOpts != -2) && (dispOptsExt != -1))
							AlchemistMoleculePainter.drawDocument(getMolecule().getDocument(), g2, new Dimension(width, (int) (DEFAULT_WIDTH * getZoomFactor() - DEFAULT_BORDER_WIDTH * 2)), dispOpts, dispOptsExt);
						else
							AlchemistMoleculePainter.drawDocument(getMolecule().getDocument(), g2, new Dimension(width, (int) (DEFAULT_WIDTH * getZoomFactor() - DEFAULT_BORDER_WIDTH * 2)));

						g2.dispose();
					} 

					// When the caption is hidden the top panel and its progress bar are hidden
					// too, so a loading node draws its progress over the molecule area using the
					// progress bar's current value, colors and text.
					if (!isShowNodeCaption() && getNode() != null && getNode().isLoading()) { // Draw Loading bar to the node
						Graphics2D g2 = (Graphics2D) g.create();
						progressPainter(g2,
								(int) getMoleculePanel().getPreferredSize().getWidth(), 
								(int) getProgressBar().getPreferredSize().getHeight(), 
								getProgressBar().getValue() > 0 && getProgressBar().getMaximum() > 0 ? (int) (getWidth() * ((float) getProgressBar().getValue() / (float) getProgressBar().getMaximum())) : 0,
										getProgressBar().isStringPainted() ? getProgressBar().getString() : null, 
										getProgressBar().getBackground(), getProgressBar().getForeground(), getProgressBar().getFont(), getZoomFactor());
						g2.dispose();
					}
				}
			};
			moleculePanel.setOpaque(false);
			moleculePanel.setBorder(null);
		}
		return moleculePanel;
	}


	/** 
	 * Changing components.
	 * @param component	the target component.
	 */
	private void setComponentVisible(final String component) {
		((CardLayout) getNorthPanel().getLayout()).show(getNorthPanel(), component);
	}

	/**
	 * Checks the boolean client property value of a component.
	 * 
	 * @param 	component		the target component.
	 * @param 	propertyKey		the key of the required property value
	 * @return	<code>true</code> if the property exists and is valid (boolean value), <code>false</code> if the property key is invalid or is not exists.
	 * 
	 */
	private static boolean getBooleanProperty(final JComponent component, final String propertyKey) {
		// Only a Boolean value counts. A missing key or any other type, including the string
		// "true", gives false.
		Object prop = component.getClientProperty(propertyKey);
		if (prop != null) {
			if (prop instanceof Boolean) {
				Boolean bprop = (Boolean) prop;
				return bprop.booleanValue();
			} else {
				return false;
			}
		}
		return false;
	}

	protected Component getCellRendererComponent(final JComponent component, final Object value) {

		// Only AlchemistTreeNode values are rendered; any other value renders as an empty cell
		// with no node.
		if (value instanceof AlchemistTreeNode) {
			setNode((AlchemistTreeNode) value);
			if ("yes".equalsIgnoreCase(((AlchemistTreeNode) value).getProperty("substrate"))) {
				showToolPanel = false;
			}
		} else {
			setNode(null);
		}
		if (getNode() != null) {
			setExcluded(getNode().isExcluded());
		} else {
			setExcluded(false);
		}
		// A selection flag without a node is cleared, so empty cells never take the selected frame
		// width or color.
		setSelected(isSelected() && getNode() != null);

		// Gives the progress bar the background of the component being rendered, which
		// progressPainter uses for the unfilled part.
		getProgressBar().setBackground(component.getBackground());

		// An outer empty border plus a line or dashed frame. When borders are off, the frame is
		// drawn in the component background, so the cell keeps the same size either way.
		if (isShowBorder()) {
			getPanel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH), 
					isExcluded() ? new AlchemistDashedBorder(Color.LIGHT_GRAY, DEFAULT_BORDER_WIDTH) : 
						BorderFactory.createLineBorder(getNodeColor(getNode()), selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH)));
		} else {
			getPanel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH, DEFAULT_BORDER_WIDTH), 
					isExcluded() ? new AlchemistDashedBorder(component.getBackground(), DEFAULT_BORDER_WIDTH) : 
						BorderFactory.createLineBorder(component.getBackground(), selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH)));
		}

		// Picks sizes from the two flags. At zoom 1: neither flag gives a 108 x 28 panel, molecule
		// only 108 x 108, caption only 108 x 28, and both 108 x 128. The molecule area is 104 x
		// 104 whenever it is shown.
		if (!isShowMolecule() && !isShowNodeCaption()) {
			getPanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH), 
					(int) (LABEL_HEIGHT * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH)));
			getNorthPanel().setVisible(false);
			getMoleculePanel().setVisible(false);
		} else if (isShowMolecule() && !isShowNodeCaption()) {
			if (getNode() != null) {
				// Loads the node's molecule only when the molecule is shown, so caption-only
				// renders keep whatever molecule was set earlier.
				setMolecule(getNode().getMolecule());
			} else {
				setMolecule(null);
			}
			getMoleculePanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * getZoomFactor() + 2 * DEFAULT_BORDER_WIDTH), (int) (DEFAULT_WIDTH * getZoomFactor() + 2 * DEFAULT_BORDER_WIDTH)));
			if (selected) {
				getMoleculePanel().setBackground(Color.LIGHT_GRAY);
			}
			getPanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH), (int) (DEFAULT_WIDTH * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH)));
			getMoleculePanel().setVisible(true);
			getNorthPanel().setVisible(false);
		} else if (!isShowMolecule() && isShowNodeCaption()) {
			getPanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH), (int) (LABEL_HEIGHT * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH)));
			getMoleculePanel().setVisible(false);
			getNorthPanel().setVisible(true);
		} else {
			if (getNode() != null) {
				setMolecule(getNode().getMolecule());
			} else {
				setMolecule(null);
			}
			getMoleculePanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * getZoomFactor() + 2 * DEFAULT_BORDER_WIDTH), (int) (DEFAULT_WIDTH * getZoomFactor() + 2 * DEFAULT_BORDER_WIDTH)));
			if (selected) {
				getMoleculePanel().setBackground(Color.LIGHT_GRAY);
			}

			getPanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH), (int) ((DEFAULT_WIDTH + LABEL_HEIGHT) * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH)));
			getMoleculePanel().setVisible(true);
			getNorthPanel().setVisible(true);
		}

		// The tool bar adds its scaled height (16 px at zoom 1) on top of the size chosen above.
		if (showToolPanel) {
			Dimension dim = getPanel().getPreferredSize();
			dim.height += (int) (TOOL_HEIGHT * getZoomFactor());
			getPanel().setPreferredSize(dim);
			getToolPanel().setVisible(true);
		} else {
			getToolPanel().setVisible(false);
		}

		// The top panel is one frame narrower on each side than the outer panel, 104 x 20 at zoom
		// 1.
		getNorthPanel().setPreferredSize(new Dimension((int) (DEFAULT_WIDTH * getZoomFactor() + 2 * DEFAULT_BORDER_WIDTH), (int) (LABEL_HEIGHT * getZoomFactor())));

		if (getNode() != null) {
			if (getNode().isLoading()) {
				// The bar's model keeps the value within 0 to 100. Percent complete times 100
				// gives the shown number, so a load of 42 reads "Loading: 42%".
				getProgressBar().setValue(getNode().getLoadPercentage());
				getProgressBar().setString("Loading: " + (int) (getProgressBar().getPercentComplete() * 100) + "%");
				setComponentVisible(COMPONENT_PROGRESSBAR);
			} else {
				// The label image is rebuilt for every render with truncation on, so long captions
				// end in "...".
				setLabelImage(getFullTextLabelImage(getNode(), component, getZoomFactor(), selected, true));
				setComponentVisible(COMPONENT_LABEL);
			}
		}

		return getPanel();
	}

	/**
	 * Returns a panel for displaying a cell in a JList.
	 */
	public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		// Lists use a fixed layout: zoom 1, molecule only with a border, no caption and no tool
		// bar.
		setSelected(isSelected);
		setFocused(cellHasFocus);

		setZoomFactor(1f);
		setShowNodeCaption(false);
		setShowMolecule(true);
		setShowBorder(true);
		showToolPanel = false;

		return getCellRendererComponent(list, value);
	}

	/**
	 * Returns a panel for displaying a cell in a JTable.
	 */
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		setSelected(isSelected);
		setFocused(hasFocus);

		// The "zoomFactor" client property is cast to Float, so any other stored type fails here;
		// a missing property means zoom 1.
		Float zoom = (Float) table.getClientProperty("zoomFactor");
		setZoomFactor(zoom == null ? 1f : zoom);
		setShowNodeCaption(false);
		setShowMolecule(true);
		setShowBorder(true);
		showToolPanel = false;

		return getCellRendererComponent(table, value);
	}

	/**
	 * Returns a panel for displaying a cell in a JTree.
	 */
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {

		if (value == null) {
			// A null value returns the panel still configured for the previously rendered cell.
			return getPanel();
		}

		// Clears the previous node first, so no state from the last cell survives if the value is
		// not a node.
		setNode(null); //in case node has changed

		setSelected(selected);
		setFocused(hasFocus);

		Float zoom = (Float) tree.getClientProperty("zoomFactor");
		setZoomFactor(zoom == null ? 1f : zoom);

		// Every display flag comes from a tree client property and is false unless that property
		// holds Boolean.TRUE.
		setShowMolecule(getBooleanProperty(tree, "moleculeVisible"));
		setShowNodeCaption(getBooleanProperty(tree, "nodeCaptionVisible"));

		// Get settings of toolbar from tree
		showToolPanel = getBooleanProperty(tree, "statusbarVisible");

		// Get border-visibility settings from tree
		setShowBorder(getBooleanProperty(tree, "nodeBorderVisible"));

		// Get bracket-on-focus setting from tree
		bracketOnFocus = getBooleanProperty(tree, "bracketOnFocus");

		return getCellRendererComponent(tree, value);
	}

	protected void setZoomFactor(final float zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	protected float getZoomFactor() {
		return zoomFactor;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setLabelImage(final BufferedImage labelImage) {
		this.labelImage = labelImage;
	}

	public BufferedImage getLabelImage() {
		return labelImage;
	}

	public void setNode(final AlchemistTreeNode node) {
		this.node = node;
	}

	public AlchemistTreeNode getNode() {
		return node;
	}

	public void setShowNodeCaption(final boolean showNodeCaption) {
		this.showNodeCaption = showNodeCaption;
	}

	public boolean isShowNodeCaption() {
		return showNodeCaption;
	}

	public void setShowBorder(final boolean showBorder) {
		this.showBorder = showBorder;
	}

	public boolean isShowBorder() {
		return showBorder;
	}

	public void setExcluded(final boolean isExcluded) {
		this.isExcluded = isExcluded;
	}

	public boolean isExcluded() {
		return isExcluded;
	}

	public void setShowMolecule(final boolean showMolecule) {
		this.showMolecule = showMolecule;
	}

	public boolean isShowMolecule() {
		return showMolecule;
	}

	public void setMolecule(final Molecule molecule) {
		this.molecule = molecule;
		// Painting reads getMolecule().getDocument(), so a molecule without a document gets one
		// here before it is drawn.
		if (molecule != null && molecule.getDocument() == null) {
			new MDocument(molecule);//attaches a document to the molecule
		}
	}

	public Molecule getMolecule() {
		return molecule;
	}

	public int getDispOpts() {
		return dispOpts;
	}

	public int getDispOptsExt() {
		return dispOptsExt;
	}

	public void setDispOpts(final int opt) {
		this.dispOpts = opt;
	}

	public void setDispOptsExt(final int opt) {
		this.dispOptsExt = opt;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(final boolean focused) {
		this.focused = focused;
	}

}
