package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Scrollable strip of molecule thumbnails laid out in one row or one column, switched by a
 * CardLayout between the normal, waiting and disabled cards. Selection is kept as an int array of
 * item indexes, and listeners are told through ListSelectionEvents.
 */
public class AlchemistLinearMoleculeView extends JPanel
{

    /********************************************************************************
     * Card constants
     *******************************************************************************/

    private static final String NORMAL_PANEL = "normalPanel";

    /**
     * The card names are the keys passed to CardLayout.show, so each must match the key used when
     * the card was added in initialize.
     */
    private static final String WAIT_PANEL = "waitPanel";

    private static final String DISABLED_PANEL = "disabledPanel";

    /********************************************************************************
     * Other constants
     *******************************************************************************/

    private static final long serialVersionUID = -341731579595741305L;

    /**
     * Constant containing integer code for vertical layout of the view.
     */
    public static final int VERTICAL = 0;

    /**
     * Constant containing integer code for horizontal layout of the view.
     */
    public static final int HORIZONTAL = 1;

    /********************************************************************************
     * Fields
     *******************************************************************************/

    /**
     * Layout of this scroll pane. The only possible values are: {@code{VERTICAL = 0}} or {@code{HORIZONTAL = 1}}.
     */
    private int orientation = VERTICAL;

    /**
     * List of displayed molecules/reactions.
     */
    private List<Molecule> moleculeList = null;

    /**
     * Scroll pane containing the visualized items.
     */
    private JScrollPane scroll = null;

    /**
     * Panel holding the items.
     */
    private JPanel itemHolder = null;

    /**
     * True if reaction arrows should be displayed, false otherwise.
     */
    private boolean showArrows = false;

    /**
     * True if smooth scroll should be performed, false if page scroll.
     */
    private boolean smoothScroll = true;

    /**
     * Image representing the disabled state of the view.
     */
    private BufferedImage disabledImage = null;

    /**
     * Array of reaction names.
     */
    String[] reactionNamesArray = null;

    /**
     * Map of reaction names where the key is the reaction name and the value is the full reaction name.
     */
    Map<String, String> reactionNames = null;

    /**
     * Used for displaying a waiting information. True if the view should be shown with an overlay panel displaying a
     * waiting message, false for normal mode.
     */
    private boolean isWaiting = false;

    /**
     * True if the view is in the middle of adjusting and the next event about this is coming, false otherwise.
     */
    private boolean isAdjusting = false;

    /**
     * Content of the overlay panel displayed in waiting mode.
     */
    private JPanel waitPanel = null;

    /**
     * Content of the overlay panel displayed in disabled mode.
     */
    private JPanel disabledPanel = null;

    /**
     * Label of the waiting panel indicating a waiting message.
     */
    private JLabel waitLabel = null;

    /**
     * True if items of the view can be selected, false otherwise.
     */
    private boolean selectable = false;

    /**
     * Indexes of the selected items.
     */
    private int[] selectionIndexes = new int[0];

    /**
     * List of {@link ListSelectionListener}s.
     */
    private Set<ListSelectionListener> listSelectionListeners = null;

    /**
     * Molecule display options; -2 means the default drawing is used.
     */
    private int dispOpts = -2;

    /**
     * Extended molecule display options; -1 means they are not used.
     */
    private int dispOptsExt = -1;

    /**
     * One cell of the strip. It draws moleculeList.get(index) and handles click selection, so
     * index must stay valid until initComponents rebuilds the cells after the list changes.
     */
    private class MoleculeViewPanel extends JPanel
    {

        private static final long serialVersionUID = -310731578141317141L;

        private final int index;

        MoleculeViewPanel(final int index)
        {
            this.index = index;
            this.setBackground(getItemHolder().getBackground());
            this.addMouseListener(new MouseAdapter()
            {

                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // Clicks are ignored unless the view is selectable, so no selection event is
                    // fired then.
                    if (isSelectable())
                    {
                        int start = -1;
                        int end = -1;
                        if (e.isShiftDown())
                        {
                            // Shift-click selects the contiguous range from the first selected
                            // index (the lowest one when the array is sorted) to the clicked cell.
                            // With no prior selection it selects only the clicked cell, for
                            // example selection {2} then a shift-click on 5 gives {2,3,4,5}.
                            start = selectionIndexes.length > 0 ? selectionIndexes[0] : index;
                            end = index;
                            if (end < start)
                            {
                                int tmp = start;
                                start = end;
                                end = tmp;
                            }
                            // Both ends come from a real index at this point, so the empty branch
                            // is reached only if an index of -1 is stored.
                            if (start != -1 && end != -1)
                            {
                                selectionIndexes = new int[end - start + 1];
                                for (int i = 0; i < selectionIndexes.length; i++)
                                {
                                    selectionIndexes[i] = i + start;
                                }
                            }
                            else
                            {
                                selectionIndexes = new int[0];
                            }
                        }
                        else if (e.isControlDown())
                        {
                            // Ctrl-click toggles the clicked index while the other selected
                            // indexes are kept.
                            start = index;
                            end = start;
                            int remove = -1;
                            for (int i = 0; i < selectionIndexes.length && remove == -1; i++)
                            {
                                if (selectionIndexes[i] == index)
                                {
                                    remove = i;
                                }
                            }
                            if (remove == -1)
                            {
                                // Adding an index keeps the array sorted, so the shift-click range
                                // can take selectionIndexes[0] as its start.
                                int[] tmp = new int[selectionIndexes.length + 1];
                                for (int i = 0; i < selectionIndexes.length; i++)
                                {
                                    tmp[i] = selectionIndexes[i];
                                }
                                tmp[tmp.length - 1] = index;
                                Arrays.sort(tmp);
                                selectionIndexes = tmp;
                            }
                            else
                            {
                                // Removing an index keeps the remaining order, so the array stays
                                // sorted.
                                int[] tmp = new int[selectionIndexes.length - 1];
                                int count = 0;
                                for (int i = 0; i < selectionIndexes.length; i++)
                                {
                                    if (i != remove)
                                    {
                                        tmp[count++] = selectionIndexes[i];
                                    }
                                }
                                selectionIndexes = tmp;
                            }
                        }
                        else
                        {
                            // A plain click replaces the whole selection with the clicked cell.
                            start = index;
                            end = start;
                            selectionIndexes = new int[]{start};
                        }
                        // The event reports only start..end, the clicked cell or the shift range,
                        // rather than every index whose state changed. The current isAdjusting
                        // flag is passed through.
                        fireSelectionValueChanged(start, end, isAdjusting);
                        AlchemistLinearMoleculeView.this.repaint();
                    }
                }
            });
        }

        @Override
        public void paint(Graphics g)
        {
            super.paint(g);
            final Molecule mol = moleculeList.get(index);
            // The cell size is worked out again from the holder's visible rect on each paint, not
            // from the panel's own size.
            Dimension dim = orientation == AlchemistLinearMoleculeView.HORIZONTAL ? getHorizontalDimension(mol
                    .isReaction()) : getVerticalDimension();
            // -2 for dispOpts selects the painter's default overload, and -1 for dispOptsExt skips
            // the extended options. These sentinels must not be used as real option values.
            if (dispOpts != -2)
            {
                if (dispOptsExt != -1)
                {
                    AlchemistMoleculePainter.drawMolecule(mol, g, dim, dispOpts, dispOptsExt);
                }
                else
                {
                    AlchemistMoleculePainter.drawMolecule(mol, g, dim, dispOpts);
                }
            }
            else
            {
                AlchemistMoleculePainter.drawMolecule(mol, g, dim);
            }
            // A selected cell is marked by blue corner brackets 20 px long and 2 px thick.
            // fillRect takes a width and height, so arguments such as rightBegin are extents, and
            // some bars may reach past the panel edge, where they are clipped.
            if (isSelectedIndex(index))
            {
                int leftBegin = 0;
                int leftEnd = 20;
                int rightEnd = this.getWidth() - 20;
                int rightBegin = this.getWidth();
                int topBegin = 0;
                int topEnd = 20;
                int bottomBegin = this.getHeight();
                int bottomEnd = this.getHeight() - 20;
                // A copy of the Graphics is used so the colour change does not leak into later
                // painting.
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setColor(Color.BLUE);
                g2.fillRect(leftBegin, topBegin, leftEnd, topBegin + 2); // upper left horizontal
                g2.fillRect(leftBegin, topBegin, leftBegin + 2, topEnd); // upper left vertical
                g2.fillRect(leftBegin, bottomEnd, leftBegin + 2, bottomBegin); // lower left vertical
                g2.fillRect(leftBegin, bottomBegin - 2, leftEnd, bottomBegin); // lower left horizontal
                g2.fillRect(rightEnd, topBegin, rightBegin, topBegin + 2); // upper right horizontal
                g2.fillRect(rightBegin - 2, topBegin, rightBegin, topEnd); // upper right vertical
                g2.fillRect(rightEnd, bottomBegin - 2, rightBegin, bottomBegin); // lower right horizontal
                g2.fillRect(rightBegin - 2, bottomEnd, rightBegin, bottomBegin); // lower right vertical
                g2.dispose();
            }
        }

    }

    /********************************************************************************
     * Constructors
     *******************************************************************************/

    public AlchemistLinearMoleculeView(final int orientation)
    {
        // Starts with an empty mutable list and no reaction names.
        this(new ArrayList<Molecule>(), orientation);
    }

    AlchemistLinearMoleculeView(final List<Molecule> molecules, final int orientation)
    {
        this(molecules, orientation, null, null);
    }

    /**
     * The list is stored by reference, not copied. reactionNamesArray[i-1] labels the arrow placed
     * before item i, and its entries are keys into reactionNamesMap.
     */
    AlchemistLinearMoleculeView(final List<Molecule> molecules, final int orientation, final Map<String, String> reactionNamesMap,
            final String[] reactionNamesArray)
    {
        this.moleculeList = molecules;
        this.orientation = orientation;
        this.reactionNames = reactionNamesMap;
        this.reactionNamesArray = reactionNamesArray;
        // The listener set must exist before initialize, because clicks and setMoleculeList fire
        // through it.
        this.listSelectionListeners = new HashSet<ListSelectionListener>();
        this.initialize();
    }

    AlchemistLinearMoleculeView(final List<Molecule> molecules, final int orientation, final Map<String, String> reactionNamesMap,
            final String[] reactionNamesArray, final int dispOpts, final int dispOptsExt)
    {
        // The display options are set after initialize. They take effect at the next paint, since
        // paint reads them each time.
        this(molecules, orientation, reactionNamesMap, reactionNamesArray);
        this.dispOpts = dispOpts;
        this.dispOptsExt = dispOptsExt;
    }

    /********************************************************************************
     * GUI initialization
     *******************************************************************************/

    private void initialize()
    {

        // Card order: the scroll pane (normal) is added first, so it is the card shown initially.
        CardLayout cl = new CardLayout();

        this.setLayout(cl);
        this.add(this.getScroll(), NORMAL_PANEL);
        this.add(this.getWaitPanel(), WAIT_PANEL);
        this.add(this.getDisabledPanel(), DISABLED_PANEL);

        // getScroll has already created itemHolder through getItemHolder, and initComponents
        // relies on that.
        this.initComponents();

    }

    private JPanel getWaitPanel()
    {
        if (this.waitPanel == null)
        {
            this.waitPanel = new JPanel();

            this.waitPanel.setLayout(new GridLayout());
            // The GridBagConstraints are ignored by GridLayout. The label fills the panel and is
            // centred by its own alignment.
            this.waitPanel.add(this.getWaitLabel(), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        return this.waitPanel;
    }

    private JLabel getWaitLabel()
    {
        if (this.waitLabel == null)
        {
            this.waitLabel = new JLabel("Loading...", SwingConstants.CENTER);

            // Non-opaque, so the wait panel's background, set via setBackground, shows through.
            this.waitLabel.setOpaque(false);
        }

        return this.waitLabel;
    }

    private JPanel getDisabledPanel()
    {
        if (this.disabledPanel == null)
        {
            this.disabledPanel = new JPanel()
            {

                private static final long serialVersionUID = -7273575509832909063L;

                @Override
                protected void paintComponent(final Graphics g)
                {
                    super.paintComponent(g);

                    // Before the first displayable setEnabled there is no image, so only the plain
                    // background is painted.
                    if (AlchemistLinearMoleculeView.this.disabledImage != null)
                    {
                        Graphics g2 = g.create();
                        g2.drawImage(AlchemistLinearMoleculeView.this.disabledImage, 0, 0, null);
                        g2.dispose();
                    }
                }

            };
        }

        return this.disabledPanel;
    }

    /********************************************************************************
     * Bean getter & setter methods
     *******************************************************************************/

    /**
     * Returns the stored structures.
     * 
     * @return List of {@link Molecule} objects.
     */
    public List<Molecule> getMoleculeList()
    {
        // Never returns null. An empty immutable list stands in when no list is set.
        return (this.moleculeList == null) ? Collections.<Molecule>emptyList() : this.moleculeList;
    }

    /**
     * Shows or hides the waiting mode. If true, an overlay panel will be visible on top of this component displaying a
     * waiting message. (The waiting text can be set by the {@link #setWaitText(String)} method.)
     * 
     * @param value Waiting mode. (isWaiting)
     */
    public void setWaiting(final boolean value)
    {
        this.isWaiting = value;

        CardLayout cl = (CardLayout)this.getLayout();

        // Switches only between waiting and normal. It does not check the enabled state, so it can
        // cover the disabled card.
        cl.show(AlchemistLinearMoleculeView.this, this.isWaiting ? WAIT_PANEL : NORMAL_PANEL);
    }

    /**
     * Returns the waiting mode.
     * 
     * @return The waiting mode. (isWaiting)
     */
    public boolean isWaiting()
    {
        return this.isWaiting;
    }

    /**
     * Sets the waiting label text. This will be shown in waiting mode.
     * 
     * @param text The waiting label text.
     */
    public void setWaitText(final String text)
    {
        this.getWaitLabel().setText(text);
    }

    /**
     * Returns the waiting label text.
     * 
     * @return The waiting label text.
     */
    public String getWaitText()
    {
        return this.getWaitLabel().getText();
    }

    /**
     * Adds a list of molecules to the view.
     * 
     * @param moleculeList List of {@link Molecule} objects.
     */
    public void setMoleculeList(final List<Molecule> moleculeList)
    {
        this.setMoleculeList(moleculeList, null, null);
    }

    /**
     * Adds a list of molecules to the view.
     * 
     * @param moleculeList List of {@link Molecule} objects.
     */
    public void setMoleculeList(final List<Molecule> moleculeList, final Map<String, String> reactionNamesMap,
            final String[] reactionNamesArray)
    {
        // A new list resets the selection, because the old indexes may not exist in it. Listeners
        // get -1,-1, and then the cells are rebuilt.
        this.reactionNames = reactionNamesMap;
        this.moleculeList = moleculeList;
        this.reactionNamesArray = reactionNamesArray;
        this.selectionIndexes = new int[0];
        this.fireSelectionValueChanged(-1, -1, this.isAdjusting);
        this.initComponents();
    }

    /**
     * Returns the list of reaction names.
     * 
     * @return Array of reaction names.
     */
    public String[] getReactionNames()
    {
        // Throws if no reaction names map was given, since reactionNames is null by default. The
        // key order follows the map.
        return this.reactionNames.keySet().toArray(new String[this.reactionNames.size()]);
    }

    private JScrollPane getScroll()
    {
        if (this.scroll == null)
        {
            this.scroll = new JScrollPane();
            this.scroll.setBorder(null);
            this.scroll.setOpaque(false);
            // Only the scroll bar along the layout axis can appear. Cross-axis scrolling is
            // disabled because cells are sized to the visible extent.
            this.scroll
                    .setHorizontalScrollBarPolicy(this.orientation == HORIZONTAL ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
                            : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            this.scroll
                    .setVerticalScrollBarPolicy(this.orientation == VERTICAL ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                            : JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            this.scroll.setViewportView(this.getItemHolder());
            this.scroll.addComponentListener(new ComponentAdapter()
            {

                @Override
                public void componentResized(final ComponentEvent e)
                {
                    // On resize, page-scroll mode sets the unit increment to one full view length
                    // (width when horizontal, height when vertical). Smooth mode uses 10 px.
                    AlchemistLinearMoleculeView.this.scroll.getVerticalScrollBar().setUnitIncrement(
                            !AlchemistLinearMoleculeView.this.smoothScroll ? (AlchemistLinearMoleculeView.this.orientation == HORIZONTAL
                                    ? AlchemistLinearMoleculeView.this.getWidth()
                                    : AlchemistLinearMoleculeView.this.getHeight())
                                    : 10);
                    AlchemistLinearMoleculeView.this.scroll.getHorizontalScrollBar().setUnitIncrement(
                            !AlchemistLinearMoleculeView.this.smoothScroll ? (AlchemistLinearMoleculeView.this.orientation == HORIZONTAL
                                    ? AlchemistLinearMoleculeView.this.getWidth()
                                    : AlchemistLinearMoleculeView.this.getHeight())
                                    : 10);
                }

            });
        }
        return this.scroll;
    }

    public void setUnitIncrement(final int unitIncrement)
    {
        this.getScroll().getVerticalScrollBar().setUnitIncrement(unitIncrement);
        this.getScroll().getHorizontalScrollBar().setUnitIncrement(unitIncrement);
    }

    public int getUnitIncrement()
    {
        // Reports the increment of the bar along the layout axis only. The setters above change
        // both bars.
        return this.orientation == HORIZONTAL ? this.getScroll().getHorizontalScrollBar().getUnitIncrement()
                : this.getScroll().getVerticalScrollBar().getUnitIncrement();
    }

    public void setBlockIncrement(final int blockIncrement)
    {
        this.getScroll().getVerticalScrollBar().setBlockIncrement(blockIncrement);
        this.getScroll().getHorizontalScrollBar().setBlockIncrement(blockIncrement);
    }

    public int getBlockIncrement()
    {
        return this.orientation == HORIZONTAL ? this.getScroll().getHorizontalScrollBar().getBlockIncrement()
                : this.getScroll().getVerticalScrollBar().getBlockIncrement();
    }

    private JPanel getItemHolder()
    {
        if (this.itemHolder == null)
        {
            this.itemHolder = new JPanel();
            if (this.orientation == HORIZONTAL)
            {
                // The FlowLayout vertical gap of 1 is subtracted twice in getHorizontalDimension,
                // so the cells fit the row height.
                this.itemHolder.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
            }
            else
            {
                this.itemHolder.setLayout(new BoxLayout(this.itemHolder, BoxLayout.Y_AXIS));
            }
        }
        return this.itemHolder;
    }

    /**
     * Rebuilds every cell from scratch. It must run again after the list, orientation-dependent
     * sizes or showArrows change, and redoLayout exists for that.
     */
    private void initComponents()
    {
        this.itemHolder.removeAll();

        if (this.moleculeList != null)
        {
            for (int i = 0; i < this.moleculeList.size(); i++)
            {
                final int index = i;
                Molecule mol = this.moleculeList.get(i);
                MoleculeViewPanel panel = new MoleculeViewPanel(i);
                // In horizontal mode with arrows on, an arrow panel goes before every item except
                // the first, so the holder alternates arrow and item.
                if (this.showArrows && this.orientation == HORIZONTAL && i != 0)
                {
                    // The arrow panel draws a line from x=10 to width-10 at mid-height, with the
                    // head at the right end and the reaction name 10 px above it.
                    final JPanel pnl = new JPanel()
                    {

                        private static final long serialVersionUID = 5579023196979479628L;

                        private int yCor(final int len, final double dir)
                        {
                            return (int)(len * Math.cos(dir));
                        }

                        private int xCor(final int len, final double dir)
                        {
                            return (int)(len * Math.sin(dir));
                        }

                        private void drawArrow(final Graphics2D g2d, final int xCenter, final int yCenter, final int x,
                                final int y, final float stroke)
                        {
                            // The angle is measured from the tip toward the tail, so the two side
                            // points at ±0.5 rad fan back behind the tip. For stroke 1.5, i1=7 and
                            // i2=5.
                            double aDir = Math.atan2(xCenter - x, yCenter - y);
                            g2d.drawLine(x, y, xCenter, yCenter);
                            g2d.setStroke(new BasicStroke(1f)); // make the arrow head solid even if dash pattern has been specified
                            Polygon tmpPoly = new Polygon();
                            int i1 = 4 + (int)(stroke * 2);
                            int i2 = 4 + (int)stroke;
                            tmpPoly.addPoint(x, y); // arrow tip
                            tmpPoly.addPoint(x + xCor(i1, aDir + .5), y + yCor(i1, aDir + .5));
                            tmpPoly.addPoint(x + xCor(i2, aDir), y + yCor(i2, aDir));
                            tmpPoly.addPoint(x + xCor(i1, aDir - .5), y + yCor(i1, aDir - .5));
                            tmpPoly.addPoint(x, y); // arrow tip
                            g2d.drawPolygon(tmpPoly);
                            g2d.fillPolygon(tmpPoly);
                            // index is the captured loop index of the following item, so the arrow
                            // shows the name of the reaction leading into it.
                            if (reactionNamesArray != null && index > 0)
                            {
                                int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()),
                                        AlchemistLinearMoleculeView.this.reactionNamesArray[index - 1]);
                                int left = (getWidth() - width) / 2;
                                g2d.drawString(AlchemistLinearMoleculeView.this.reactionNamesArray[index - 1], left, y - 10);
                            }
                        }

                        @Override
                        public void paint(final Graphics g)
                        {
                            super.paint(g);
                            Graphics2D g2 = (Graphics2D)g;
                            Dimension dim = this.getSize();
                            this.drawArrow(g2, 10, dim.height / 2, dim.width - 10, dim.height / 2, 1.5f);
                        }

                    };
                    pnl.setOpaque(false);
                    Dimension dim = this.orientation == HORIZONTAL ? this.getHorizontalDimension(mol.isReaction())
                            : this.getVerticalDimension();
                    // The arrow takes half an item's width but widens to fit its label text.
                    dim.width /= 2;
                    if (reactionNamesArray != null && i > 0)
                    {
                        int prefWidth = SwingUtilities.computeStringWidth(pnl.getFontMetrics(pnl.getFont()),
                                reactionNamesArray[i - 1]);
                        if (dim.width < prefWidth)
                        {
                            dim.width = prefWidth;
                        }
                        // The tooltip shows the full name mapped from the short name.
                        // reactionNames must not be null whenever reactionNamesArray is set.
                        pnl.setToolTipText(reactionNames.get(reactionNamesArray[i - 1]));
                    }
                    pnl.setPreferredSize(dim);
                    this.itemHolder.add(pnl);
                }
                panel.setPreferredSize(this.orientation == HORIZONTAL ? this.getHorizontalDimension(mol.isReaction())
                        : this.getVerticalDimension());
                this.itemHolder.add(panel);
            }
        }

        // In vertical mode, a filler pads the column up to the visible height, so few items stay
        // at the top instead of being stretched by BoxLayout.
        if (this.orientation == VERTICAL)
        {
            // The visible rect is read before this layout is applied, so the height may be stale
            // until the next rebuild.
            int pref = this.itemHolder.getVisibleRect().height - this.itemHolder.getComponentCount()
                    * this.getVerticalDimension().height;
            if (pref > 0)
                this.itemHolder.add(new Box.Filler(new Dimension(0, 0), new Dimension(0, pref), new Dimension(0, pref)));
        }

        // updateUI resets the look-and-feel and forces the rebuilt children to be laid out and
        // repainted.
        this.updateUI();
    }

    private Dimension getHorizontalDimension(final boolean isReaction)
    {
        Dimension hdim = new Dimension();
        // Square cells match the row height minus the gaps. Reactions are twice as wide and half
        // as tall. For example, with a 100 px visible height and vgap 1: a molecule is 98×98 and a
        // reaction 198×98.
        int base = isReaction ? this.itemHolder.getVisibleRect().height * 2 : this.itemHolder.getVisibleRect().height;
        // The cast is safe only in horizontal mode, where the holder uses FlowLayout. The ternary
        // guards the vertical BoxLayout.
        int diff = this.orientation == HORIZONTAL ? ((FlowLayout)this.itemHolder.getLayout()).getVgap() * 2 : 0;
        hdim.width = base - diff;
        hdim.height = isReaction ? base / 2 - diff : hdim.width;
        return hdim;
    }

    private Dimension getVerticalDimension()
    {
        // Vertical cells are as wide as the view and square, capped at the visible height. For
        // example, 150 wide by 100 high gives 150×100.
        int w = this.itemHolder.getVisibleRect().width;
        int h = w;
        if (this.itemHolder.getVisibleRect().height < w)
        {
            h = this.itemHolder.getVisibleRect().height;
        }
        return new Dimension(w, h);
    }

    public void redoLayout()
    {
        this.initComponents();
    }

    @Override
    public void setBackground(final Color bg)
    {
        // Only the holder and wait panel are coloured. The panel itself keeps its own background,
        // and getBackground reports the holder's colour.
        this.getItemHolder().setBackground(bg);
        this.getWaitPanel().setBackground(bg);
    }

    @Override
    public Color getBackground()
    {
        return this.getItemHolder().getBackground();
    }

    public void setShowArrows(final boolean value)
    {
        this.showArrows = value;
    }

    public boolean isShowArrows()
    {
        return this.showArrows;
    }

    public boolean isSelectable()
    {
        return selectable;
    }

    public void setSelectable(final boolean selectable)
    {
        this.selectable = selectable;
    }

    /**
     * Adds a {@link ListSelectionListener} to the view.
     * 
     * @param listener {@link ListSelectionListener} to add.
     */
    public void addListSelectionListener(final ListSelectionListener listener)
    {
        this.listSelectionListeners.add(listener);
    }

    /**
     * Returns the {@link ListSelectionListener}s of the view.
     * 
     * @return Array of {@link ListSelectionListener}s.
     */
    public ListSelectionListener[] getListSelectionListeners()
    {
        return this.listSelectionListeners.toArray(new ListSelectionListener[this.listSelectionListeners.size()]);
    }

    /**
     * Removes the given {@link ListSelectionListener} from the view.
     * 
     * @param listener The {@link ListSelectionListener} to remove.
     */
    public void removeListSelectionListener(final ListSelectionListener listener)
    {
        this.listSelectionListeners.remove(listener);
    }

    /**
     * Fires a {@link ListSelectionEvent} to all registered listeners.
     * 
     * @param firstIndex First index for which the selection has changed.
     * @param lastIndex Last index for which the selection has changed.
     * @param isAdjusting Whether the view is in the middle of adjusting or this is the last event about this.
     */
    protected void fireSelectionValueChanged(final int firstIndex, final int lastIndex, final boolean isAdjusting)
    {
        // The listener set is a HashSet, so the notification order is undefined, and a listener
        // added twice is notified once.
        ListSelectionEvent event = new ListSelectionEvent(this, firstIndex, lastIndex, isAdjusting);
        Iterator<ListSelectionListener> iterator = this.listSelectionListeners.iterator();
        while (iterator.hasNext())
        {
            ListSelectionListener listener = iterator.next();
            listener.valueChanged(event);
        }
    }

    /**
     * Clears the view's selection.
     */
    public void clearSelection()
    {
        this.selectionIndexes = new int[0];
        this.fireSelectionValueChanged(-1, -1, this.isAdjusting);
        this.repaint();
    }

    /**
     * Returns the indexes of the selected items as an array.
     * 
     * @return The indexes of the selected items.
     */
    public int[] getSelectedIndexes()
    {
        // Returns the internal array itself, so changes by the caller alter the selection without
        // firing an event.
        return this.selectionIndexes;
    }

    /**
     * Returns the selected molecules as an array of {@link Molecule} objects.
     * 
     * @return Selected molecules as an array of {@link Molecule} objects.
     */
    public Molecule[] getSelectedValues()
    {
        Molecule[] selectedMolecules = new Molecule[this.selectionIndexes.length];
        for (int i = 0; i < this.selectionIndexes.length; i++)
        {
            // Indexes are not range-checked. A stale or out-of-range index throws here.
            selectedMolecules[i] = this.moleculeList.get(this.selectionIndexes[i]);
        }
        return selectedMolecules;
    }

    /**
     * Returns true if the specified index is selected.
     * 
     * @return True if the specified index is selected, false otherwise.
     */
    public boolean isSelectedIndex(final int index)
    {
        boolean selected = false;
        for (int i = 0; i < this.selectionIndexes.length && !selected; i++)
        {
            selected = this.selectionIndexes[i] == index;
        }
        return selected;
    }

    /**
     * Returns true if the selection is empty.
     * 
     * @return True if the selection is empty, false otherwise.
     */
    public boolean isSelectionEmpty()
    {
        return this.selectionIndexes.length == 0;
    }

    /**
     * Selects a single item of the view with the given index.
     * 
     * @param index The index of the item to select.
     */
    public void setSelectedIndex(final int index)
    {
        // Any negative index clears the selection, yet the event still carries the given index.
        if (index > -1)
        {
            this.selectionIndexes = new int[]{index};
        }
        else
        {
            this.selectionIndexes = new int[0];
        }
        this.fireSelectionValueChanged(index, index, this.isAdjusting);
        this.repaint();
    }

    /**
     * Selects items with indexes in the provided array.
     * 
     * @param indexes The indexes of the items to select.
     */
    public void setSelectedIndexes(final int[] indexes)
    {
        // min starts at size and max at -1. An empty array reports -1,-1. The indexes are copied
        // as given: not sorted, deduplicated or range-checked, so shift-click may use an unsorted
        // first element.
        int min = this.getMoleculeList().size();
        int max = -1;
        this.selectionIndexes = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++)
        {
            if (indexes[i] < min)
            {
                min = indexes[i];
            }
            if (indexes[i] > max)
            {
                max = indexes[i];
            }
            this.selectionIndexes[i] = indexes[i];
        }
        this.fireSelectionValueChanged(max == -1 ? -1 : min, max, this.isAdjusting);
        this.repaint();
    }

    /**
     * Selects all items of the view.
     */
    public void selectAll()
    {
        this.selectionIndexes = new int[this.getMoleculeList().size()];
        for (int i = 0; i < this.selectionIndexes.length; i++)
        {
            this.selectionIndexes[i] = i;
        }
        // With an empty list this reports 0,-1.
        this.fireSelectionValueChanged(0, this.selectionIndexes.length - 1, this.isAdjusting);
        this.repaint();
    }

    /**
     * Calls the super method and updates the disabled panel.
     * 
     * @param enabled Whether this component should be enabled or disabled.
     */
    @Override
    public void setEnabled(final boolean enabled)
    {
        super.setEnabled(enabled);

        CardLayout cl = (CardLayout)this.getLayout();

        // The snapshot is taken before the card switch, so it shows the current contents, not the
        // disabled card.
        this.refreshDisabledPanel();

        cl.show(AlchemistLinearMoleculeView.this, enabled ? (this.isWaiting ? WAIT_PANEL : NORMAL_PANEL) : DISABLED_PANEL);
    }

    /**
     * Refreshes the disabled image of the disabled panel.
     */
    private void refreshDisabledPanel()
    {
        // The snapshot is skipped until the component is displayable, leaving any earlier image in
        // place.
        if (this.isDisplayable())
        {
            this.disabledImage = AlchemistGraphicsUtilities.createDisabledImage(this);
        }
    }

    public void setAdjusting(final boolean adjusting)
    {
        this.isAdjusting = adjusting;
    }

    public boolean isAdjusting()
    {
        return this.isAdjusting;
    }

    public void setSmoothScroll(final boolean smoothScroll)
    {
        this.smoothScroll = smoothScroll;
        // Unlike the resize handler, this uses the height when horizontal and the width when
        // vertical. It assumes the scroll pane already exists, which the constructor ensures.
        this.scroll.getVerticalScrollBar().setUnitIncrement(
                !smoothScroll ? (this.orientation == HORIZONTAL ? this.getHeight() : this.getWidth()) : 10);
        this.scroll.getHorizontalScrollBar().setUnitIncrement(
                !smoothScroll ? (this.orientation == HORIZONTAL ? this.getHeight() : this.getWidth()) : 10);
    }

    public boolean isSmoothScroll()
    {
        return this.smoothScroll;
    }

    public int getDispOpts()
    {
        return this.dispOpts;
    }

    public int getDispOptsExt()
    {
        return this.dispOptsExt;
    }

    public void setDispOpts(final int opt)
    {
        this.dispOpts = opt;
    }

    public void setDispOptsExt(final int opt)
    {
        this.dispOptsExt = opt;
    }

}
