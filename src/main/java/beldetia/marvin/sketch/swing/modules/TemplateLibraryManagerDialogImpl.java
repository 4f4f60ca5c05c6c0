/*
 * Shows the sketch panel's template libraries as a tree on the left of a non-modal dialog and, on
 * the right, a tabbed pane with thumbnails of the selected library's templates and a properties
 * form. The dialog listens to the template presentation model: "templateActions" rebuilds the
 * right side, "templateStructure" swaps in a new tree model and tries to restore expansion and
 * selection, and the selection start/finish events switch a wait cursor on and off. A toolbar
 * adds, removes and reorders libraries, opens an options dialog, and holds three exclusive
 * cleaning actions whose index is the behaviour value (0, 1 or 2). These apply to the selected
 * set, or to the default behaviour when the root is selected. Clicking a thumbnail makes its
 * action the selected template action, which is run again whenever a cleaning setting changes.
 * init must run before buildContentPanel, and buildContentPanel creates templateTree and splitPane
 * before the toolbar and tab panels that read them.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.sketch.swing.templates.TemplateDisplayOption;
import beldetia.marvin.sketch.swing.templates.TemplateIconFactory;
import beldetia.marvin.sketch.swing.templates.TemplateLibraryManager;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.uif.util.FormFactory;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The template manager dialog provide a graphical user interface to:
 * 
 * <ul>
 * <li>Add customized template libraries</li>
 * <li>Remove existing libraries</li>
 * <li>Define cleaning operation on template insertion</li>
 * </ul>
 */
public class TemplateLibraryManagerDialogImpl extends AbstractDialog implements PropertyChangeListener, TemplateLibraryManager {
    private static final long serialVersionUID = 1L;

    /** Localization Properties key for the dialog title */
    private static final String TITLE_KEY = "TemplateLibaryManagerDialog.title";
    /** Localization Properties key for the tab title displaying the templates */
    private static final String TEMPLATES_TAB_TITLE = "Templates.tabTitle";
    /** Localization Properties key for the tab title displaying the library properties */
    private static final String PROPERTIES_TAB_TITLE = "Properties.tabTitle";

    private SketchPanel sketchPanel;
    private JSplitPane splitPane;
    private TemplateDisplayOption displayOptions;
    private JTree templateTree;
    /**
     * Loaded in init; every label and tab title reads from it, so it must be set before any panel
     * or the toolbar is built.
     */
    ResourceBundle RESOURCES;
    /**
     * Thumbnail label last clicked; when another is clicked, this one is made transparent again so
     * its highlight disappears.
     */
    private JComponent selectedTemplate = null;
    /**
     * Action behind selectedTemplate; performSelectedTemplateAction runs it again after cleaning
     * changes, and does nothing while it is null.
     */
    private TemplateAction selectedTemplateAction = null;
    private Color selectedTemplateBackground = new Color(221, 221, 221);
    /**
     * Indexed by behaviour value, so the behaviour read from a set or from the handler picks its
     * action with get(behaviour); filled in init.
     */
    private List<AbstractAction> cleaningActions = null;

    /**
     * Assigned by the toolbar constructor, so enableMoveLibraryButtons may only run after the
     * toolbar exists.
     */
    private JButton moveLibraryUp;
    private JButton moveLibraryDown;

    /**
     * buttonUpdater passes node.isLeaf(), so both buttons are active only while a leaf is
     * selected, and inactive for the root or any inner node.
     */
    private void enableMoveLibraryButtons(final boolean enable) {
        this.moveLibraryUp.setEnabled(enable);
        this.moveLibraryDown.setEnabled(enable);
    }

    /**
     * Added to the dialog in init; when the pointer enters, the dialog is raised and focus moves
     * into its root pane, where the Ctrl+1/2/3 bindings are registered.
     */
    private transient MouseListener focusGainer = new MouseAdapter() {

        public void mouseEntered(MouseEvent e) {
            toFront();
            getRootPane().requestFocusInWindow();
        }

    };

    /**
     * Runs on every tree selection change and is also called once from buildContentPanel with a
     * null event, which it never reads. It keeps the cleaning toggles and move buttons in step
     * with the selected node.
     */
    private transient TreeSelectionListener buttonUpdater = new TreeSelectionListener() {

        public void valueChanged(TreeSelectionEvent e) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) templateTree.getLastSelectedPathComponent();
            // A cleared selection leaves toggles and buttons as they were.
            if (node == null) {
                return;
            }

            // The three actions start disabled in createToggleButton and are enabled together, so
            // checking index 0 is enough to know whether this is the first selection.
            if (!cleaningActions.get(0).isEnabled()) {
                for (Action a : cleaningActions) {
                    a.setEnabled(true);
                }
            }
            enableMoveLibraryButtons(node.isLeaf());
            if (node.isRoot()) {
                // The behaviour value indexes cleaningActions, so it must be 0, 1 or 2. Setting
                // SELECTED_KEY selects the bound toggle button, and the ButtonGroup deselects the
                // other two.
                cleaningActions.get(sketchPanel.getTemplateHandler().getDefaultTemplateBehavior())
                        .putValue(Action.SELECTED_KEY, true);
            } else {
                TemplateSet set = (TemplateSet) node.getUserObject();
                cleaningActions.get(set.getBehaviour()).putValue(Action.SELECTED_KEY, true);
            }
        }
    };

    public TemplateLibraryManagerDialogImpl(Frame frame, SketchPanel sketchPanel) {
        // Passes false for modality and an empty title; init sets the localized title.
        super(frame, "", false);
        init(sketchPanel);
    }

    public TemplateLibraryManagerDialogImpl(Dialog dialog, SketchPanel sketchPanel) {
        super(dialog, "", false);
        init(sketchPanel);
    }

    /**
     * Refreshes the library selection panel in this dialog.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("templateActions".equals(evt.getPropertyName())) {
            // Rebuilds thumbnails and properties for the newly selected set. Revalidation is
            // queued on the event thread so it runs after the new right component has been
            // installed.
            createTabbedTemplatePanel();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    splitPane.revalidate();
                    splitPane.repaint();
                }
            });
        } else if ("templateStructure".equals(evt.getPropertyName())) {
            // Rows are collected from the selected node up to the root, so selecting row 5 under
            // an inner node at row 2 gives [5, 2, 0]. Expanding from the end (0, then 2, then 5)
            // reopens ancestors top-down, and the selection is restored to row 5. Restoration is
            // by row number rather than by node. With no selection the list is empty and nothing
            // is expanded or selected.
            ArrayList<Integer> rows = getRowIndexes(templateTree.getSelectionPath());
            templateTree.setModel(sketchPanel.getTemplatePresentationModel().getTemplateSetTreeModel());
            for (int row = rows.size() - 1; row >= 0; row--) {
                templateTree.expandRow(rows.get(row));
            }
            if (rows.size() > 0) {
                templateTree.setSelectionPath(templateTree.getPathForRow(rows.get(0)));
            }
        } else if ("treeSelectionStarted".equals(evt.getPropertyName())) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } else if ("treeSelectionFinished".equals(evt.getPropertyName())) {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Walks parent paths until the root's null parent, recording each path's row in the current
     * tree.
     */
    private ArrayList<Integer> getRowIndexes(TreePath treePath) {
        ArrayList<Integer> rows = new ArrayList<Integer>();
        for (TreePath path = treePath; path != null; path = path.getParentPath()) {
            rows.add(templateTree.getRowForPath(path));
        }
        return rows;
    }

    /**
     * Builds a fresh tabbed pane for the model's selected actions and set, and replaces the split
     * pane's right side. It carries over the previously chosen tab and the divider position so a
     * rebuild does not visibly jump.
     */
    private void createTabbedTemplatePanel() {
        TemplatePresentationModel model = sketchPanel.getTemplatePresentationModel();
        JComponent templatePanel = createTemplatePanel(model.getSelectedTemplateActions());
        new TemplateLibraryManagerDropTarget(this, sketchPanel.getTemplateHandler());
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);
        tabbedPane.addTab(RESOURCES.getString(TEMPLATES_TAB_TITLE), templatePanel);
        tabbedPane.addTab(RESOURCES.getString(PROPERTIES_TAB_TITLE), createPropertiesPanel(model
                .getSelectedTemplateSet()));
        // JSplitPane reports -1 until a divider position has been set, so on the first build the
        // split pane keeps its own default location.
        int oldLoc = splitPane.getDividerLocation();
        Component rightComponent = splitPane.getRightComponent();
        if (rightComponent instanceof JTabbedPane) {
            // Only an earlier tabbed pane has a tab index to keep; on the first call the right
            // side is not a JTabbedPane.
            tabbedPane.setSelectedIndex(((JTabbedPane) rightComponent).getSelectedIndex());
        }
        splitPane.setRightComponent(tabbedPane);
        if (oldLoc != -1) {
            splitPane.setDividerLocation(oldLoc);
        }
    }

    /**
     * Returns a scroll pane around a white panel. A null list gives an empty panel with the
     * default layout. Otherwise each template becomes a cell holding a bordered icon label and a
     * name label numbered from 1 in list order, for example "1: name", "2: name".
     */
    private JComponent createTemplatePanel(List<TemplateAction> templates) {
        JPanel templatePanel = new JPanel();
        templatePanel.setBackground(Color.white);
        templatePanel.setOpaque(true);
        templatePanel.setBorder(Borders.TABBED_DIALOG);
        JScrollPane scrollPane = new JScrollPane(templatePanel);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);
        if (templates != null) {
            templatePanel.setLayout(new FlowScrollLayout(scrollPane));
            int i = 1;
            for (final TemplateAction action : templates) {
                JPanel panel = new JPanel();
                panel.setBackground(Color.white);
                panel.setOpaque(true);
                panel.setLayout(new BorderLayout());

                // the template image is rendered lazily on first paint
                Icon molIcon = new Icon() {
                    // Cached after the first paint with the displayOptions in effect at that time.
                    // Width and height are read live, so a size change needs new icons, which
                    // setTemplateLabelSize gets by rebuilding the whole panel.
                    Icon image = null;

                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        if (image == null) {
                            image = TemplateIconFactory.getInstance().getIcon(action.getTemplate(), displayOptions);
                        }
                        image.paintIcon(c, g, x, y);
                    }

                    public int getIconWidth() {
                        return displayOptions.getSize();
                    }

                    public int getIconHeight() {
                        return displayOptions.getSize();
                    }
                };

                JLabel label = new JLabel();
                label.setBorder(new LineBorder(Color.lightGray));
                label.setIcon(molIcon);
                panel.add(label, BorderLayout.CENTER);
                // SHORT_DESCRIPTION must be set on every template action, because toString is
                // called on it directly.
                String name = action.getValue(Action.SHORT_DESCRIPTION).toString();
                label.setToolTipText(name);
                JLabel nameLabel = new JLabel();
                nameLabel.setText(i + ": " + name);
                nameLabel.setToolTipText(name);
                nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
                // The name label is fixed to the icon width, so long names are clipped instead of
                // widening the cell; its height stays the font's preferred height.
                nameLabel.setPreferredSize(new Dimension(displayOptions.getSize(), nameLabel.getPreferredSize().height));
                panel.add(nameLabel, BorderLayout.SOUTH);
                // Gives the label hover borders and click-to-select behaviour.
                addMouseListener(label, action);

                // Only editable templates get the model's popup menu on their label.
                if (action.getTemplate().isEditable()) {
                    sketchPanel.getTemplatePresentationModel().addPopupMenu(label, action);
                }

                templatePanel.add(panel);
                i++;
            }
        }
        return scrollPane;
    }

    /**
     * A null set yields empty name and location fields. The form has five columns: labels, a gap,
     * a stretching field column, a gap, and a button column at least 80px wide. Content sits in
     * odd rows with gaps in the even rows, and row 11 grows vertically with its content centred.
     */
    private JComponent createPropertiesPanel(final TemplateSet selectedTemplateSet) {
        final String name = selectedTemplateSet == null ? "" : selectedTemplateSet.getName();
        final String location = selectedTemplateSet == null ? "" : selectedTemplateSet.getLocation();
        JPanel propertiesPanel = new JPanel();
        propertiesPanel.setBorder(Borders.TABBED_DIALOG);

        propertiesPanel.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.DEFAULT_COLSPEC,
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC, new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0),
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("max(default;80px)"), }, new RowSpec[] {
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC, new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1.0),
                FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, }));
        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        CellConstraints cc = new CellConstraints();
        JLabel templateSetTitle = compFactory.createTitle(RESOURCES.getString("Properties.TemplateSet") + ":");
        JLabel nameLabel = compFactory.createLabel(RESOURCES.getString("Properties.Name") + ":");
        JLabel locationLabel = compFactory.createLabel(RESOURCES.getString("Properties.Location") + ":");
        JTextField locationField = new JTextField();
        JTextField nameField = new JTextField();

        JLabel settingsTitle = compFactory.createTitle(RESOURCES.getString("Properties.Settings") + ":");
        JCheckBox toolbarCheckBox = new JCheckBox();
        JCheckBox clean2DCheckBox = new JCheckBox();

        propertiesPanel.add(templateSetTitle, cc.xy(1, 1));
        propertiesPanel.add(nameLabel, cc.xy(1, 3));

        nameField.setText(name);
        nameField.setEditable(false);
        // Text fields span columns 3 to 5, under both the stretching column and the button column.
        propertiesPanel.add(nameField, cc.xywh(3, 3, 3, 1));

        propertiesPanel.add(locationLabel, cc.xy(1, 5));
        locationField.setText(location);
        locationField.setEditable(false);
        propertiesPanel.add(locationField, cc.xywh(3, 5, 3, 1));

        propertiesPanel.add(settingsTitle, cc.xy(1, 7));
        toolbarCheckBox.setText(RESOURCES.getString("Properties.DisplayOnToolBar"));
        // The saved state is set before the item listener is attached, so building the panel does
        // not write the value back to the handler.
        toolbarCheckBox.setSelected(sketchPanel.getTemplateHandler().isTemplateSetVisibleOnToolbar(selectedTemplateSet));
        // Toolbar display can be toggled only when the handler allows customization and the set
        // exists and holds templates.
        boolean enabled = sketchPanel.getTemplateHandler().isToolBarCustomizationEnabled() && selectedTemplateSet != null
                && selectedTemplateSet.isContainsTemplates();
        toolbarCheckBox.setEnabled(enabled);

        toolbarCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;

                sketchPanel.getTemplateHandler().setTemplateSetVisibleOnToolbar(selectedTemplateSet, selected, true);
                // Repainting lets CustomTreeRenderer redraw the toolbar badge on the set's node.
                templateTree.repaint();
            }
        });
        propertiesPanel.add(toolbarCheckBox, cc.xywh(3, 7, 3, 1));

        clean2DCheckBox.setText(RESOURCES.getString("Properties.Clean2DTemplate"));

        // If a non-root node is selected, the box shows the stored setting. If nothing is
        // selected, it is disabled. If the root is selected, it stays enabled and unchecked. As
        // with the toolbar box, the listener is attached only after this initial state is set.
        if (templateTree.getLastSelectedPathComponent() != null && getSelectedTemplateSet() != null) {
            clean2DCheckBox.setSelected(sketchPanel.getTemplateHandler().isClean2DTemplates(selectedTemplateSet));
        } else if (templateTree.getLastSelectedPathComponent() == null) {
            clean2DCheckBox.setEnabled(false);
        }
        clean2DCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                sketchPanel.getTemplateHandler().setClean2DTemplates(selectedTemplateSet, selected);
                // The pending template insertion is run again so it uses the new 2D cleaning
                // setting.
                performSelectedTemplateAction("clean_type_of_template_changed");
                templateTree.repaint();
            }
        });
        propertiesPanel.add(clean2DCheckBox, cc.xywh(3, 9, 3, 1));

        JButton reloadButton = new JButton(RESOURCES.getString("Properties.Reload"));
        reloadButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                sketchPanel.getTemplateHandler().reloadTemplateSet(selectedTemplateSet);
            }
        });

        propertiesPanel.add(reloadButton, cc.xy(5, 11));

        return propertiesPanel;
    }

    /**
     * Hover switches the label border between black and light gray. A release that is not a popup
     * trigger moves the highlight to this label and makes its action the selected one. The
     * previous label goes back to transparent with a null background, so the white cell behind it
     * shows through.
     */
    private void addMouseListener(final JComponent component, final TemplateAction action) {
        component.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                component.setBorder(new LineBorder(Color.black));
            }

            public void mouseExited(MouseEvent e) {
                component.setBorder(new LineBorder(Color.lightGray));
            }

            public void mouseReleased(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    if (selectedTemplate != null) {
                        selectedTemplate.setOpaque(false);
                        selectedTemplate.setBackground(null);
                    }
                    selectedTemplate = component;
                    // A JLabel paints its background only while opaque, so opacity is switched on
                    // before the gray background is set.
                    selectedTemplate.setOpaque(true);
                    selectedTemplate.setBackground(selectedTemplateBackground);
                    selectedTemplateAction = action;

                    // Runs the newly selected action at once, with the command
                    // "template_selected".
                    performSelectedTemplateAction("template_selected");
                }
            }
        });
    }

    private void init(SketchPanel panel) {
        // Registers the pointer-enter listener on the dialog itself.
        addMouseListener(focusGainer);
        // indexed by template behaviour: 0 = as defined, 1 = 2D clean, 2 = 3D clean
        cleaningActions = new ArrayList<AbstractAction>(3);
        // Explicit indices keep list position equal to behaviour value, which buttonUpdater, the
        // options dialog callback and the toolbar all rely on.
        cleaningActions.add(0, new PerformAsDefinedAction());
        cleaningActions.add(1, new Perform2DCleanAction());
        cleaningActions.add(2, new Perform3DCleanAction());
        this.sketchPanel = panel;
        this.displayOptions = new TemplateDisplayOption(100);
        displayOptions.setDisplayMode(1);
        displayOptions.setBackground(Color.white);
        displayOptions.setSimpleMoleculeScale(18.0);

        RESOURCES = MolPanel.getResourceBundle(TemplateLibraryManagerDialogImpl.class.getName());
        setTitle(RESOURCES.getString(TITLE_KEY));
        setResizable(true);
    }

    private JToolBar createToolBar(final TemplatePresentationModel templateModel) {
        return new TemplateLibraryManagerToolbar(templateModel);
    }

    @Override
    protected JComponent buildContentPanel() {
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());

        JScrollPane scrollPane = new JScrollPane();

        TemplatePresentationModel templateModel = sketchPanel.getTemplatePresentationModel();
        templateModel.addListener(this);
        templateTree = new JTree(templateModel.getTemplateSetTreeModel());
        templateTree.setSelectionModel(templateModel.getTemplateTreeSelectionModel());

        templateTree.setShowsRootHandles(true);
        // Expanding or collapsing a node needs a double click, so a single click only selects.
        templateTree.setToggleClickCount(2);
        templateTree.setCellRenderer(new CustomTreeRenderer());
        templateTree.addTreeSelectionListener(buttonUpdater);

        scrollPane.setViewportView(templateTree);
        scrollPane.setMinimumSize(new java.awt.Dimension(150, 150));

        splitPane = new JSplitPane();
        splitPane.setLeftComponent(scrollPane);

        splitPane.setPreferredSize(new Dimension(650, 300));

        createTabbedTemplatePanel();
        contentPanel.add(splitPane, BorderLayout.CENTER);

        contentPanel.add(createToolBar(templateModel), BorderLayout.NORTH);
        // The selection model is shared, so a selection may already exist before the listener was
        // added. Calling the updater once here syncs the toggles and move buttons with it.
        if (templateTree.getLastSelectedPathComponent() != null) {
            buttonUpdater.valueChanged(null);
        }
        return contentPanel;
    }

    @Override
    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    /**
     * Changes the size in the shared display options, then rebuilds the panel later on the event
     * thread. This is needed because existing icons keep the image they cached at the old size.
     */
    public void setTemplateLabelSize(int templateLabelSize) {
        displayOptions.setSize(templateLabelSize);

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                createTabbedTemplatePanel();

            }
        });
    }

    /**
     * Sets up one cleaning toggle. The action starts disabled until buttonUpdater sees a
     * selection. Its keystroke is bound in the root pane's maps, using the name as the action key,
     * so the three names must differ. A JToggleButton built from an action follows the action's
     * SELECTED_KEY, and the group keeps only one selected.
     */
    private JToggleButton createToggleButton(AbstractAction action, KeyStroke key, String name, String command,
            ButtonGroup group) {
        action.putValue(Action.ACCELERATOR_KEY, key);
        action.putValue(Action.ACTION_COMMAND_KEY, command);
        action.putValue(Action.NAME, name);
        action.setEnabled(false);
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, name);
        getRootPane().getActionMap().put(name, action);
        JToggleButton button = new JToggleButton(action);
        group.add(button);
        return button;
    }

    /**
     * Built in a fixed order: add, remove, up, down, options, then the three cleaning toggles,
     * with separators between groups. The first library is selected last, because that selection
     * fires buttonUpdater, which needs the move buttons and cleaning actions already in place.
     */
    class TemplateLibraryManagerToolbar extends JToolBar {
        private static final long serialVersionUID = 1L;

        TemplateLibraryManagerToolbar(final TemplatePresentationModel templateModel) {
            setRollover(true);

            JButton addLibraryButton = createAddLibraryButton();
            add(addLibraryButton);

            final JButton removeLibraryButton = createRemoveLibraryButton();
            PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    final String property = propertyChangeEvent.getPropertyName();
                    // The remove button's enabled state follows the model's
                    // "removeTemplateSetEnabled" property, and nothing else in this dialog changes
                    // it.
                    if ("removeTemplateSetEnabled".equals(property)) {
                        removeLibraryButton.setEnabled((Boolean) propertyChangeEvent.getNewValue());
                    }
                }
            };
            templateModel.addListener(propertyChangeListener);
            add(removeLibraryButton);

            addSeparator();

            moveLibraryUp = createMoveLibraryUpButton();
            add(moveLibraryUp);

            moveLibraryDown = createMoveLibraryDownButton();
            add(moveLibraryDown);

            // the 2 buttons above are enabled later, when a template set is selected
            enableMoveLibraryButtons(false);

            addSeparator();

            JButton optionsButton = createTemplateOptionsButton();
            add(optionsButton);

            addSeparator();

            ButtonGroup group = new ButtonGroup();
            add(createToggleButton(cleaningActions.get(0), KeyStroke.getKeyStroke(
                    KeyEvent.VK_1, KeyEvent.CTRL_MASK), "NoClean", "AsDefined", group));
            add(createToggleButton(cleaningActions.get(1), KeyStroke.getKeyStroke(
                    KeyEvent.VK_2, KeyEvent.CTRL_MASK), "2D", "2DClean", group));
            add(createToggleButton(cleaningActions.get(2), KeyStroke.getKeyStroke(
                    KeyEvent.VK_3, KeyEvent.CTRL_MASK), "3D", "3DClean", group));

            selectFirstLibrary();
        }

        /**
         * Only runs when the tree shows at least one row. Row 0 is the root under JTree's default
         * visible root, so row 1 is the first library when the root is expanded.
         */
        private void selectFirstLibrary() {
            int r = templateTree.getRowCount();
            if (r > 0) {
                templateTree.setSelectionRow(1);
            }
        }

        /**
         * Uses the shared templateOptionsAction, so the button's icon and tooltip are stored on
         * that action.
         */
        private JButton createTemplateOptionsButton() {
            templateOptionsAction.putValue(Action.LARGE_ICON_KEY, new ImageIcon(getClass().getResource(
                    "/com/beldetia/icons/common/options24.png")));
            templateOptionsAction.putValue(Action.SHORT_DESCRIPTION, RESOURCES.getString("Options"));

            return new JButton(templateOptionsAction);
        }

        private JButton createAddLibraryButton() {
            JButton addLibraryButton = new JButton();
            addLibraryButton.setIcon(new ImageIcon(getClass().getResource(
                    "/com/beldetia/icons/templates/templates_add24.png")));
            addLibraryButton.setToolTipText(RESOURCES.getString("AddLibrary"));
            addLibraryButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The add dialog is owned by this dialog and receives the same sketch panel.
                    AddTemplateSetDialogImpl content = new AddTemplateSetDialogImpl(TemplateLibraryManagerDialogImpl.this,
                            sketchPanel);
                    content.open();
                }
            });
            return addLibraryButton;
        }

        private JButton createRemoveLibraryButton() {
            JButton removeLibraryButton = new JButton();
            removeLibraryButton.setIcon(new ImageIcon(getClass().getResource(
                    "/com/beldetia/icons/templates/templates_remove24.png")));
            removeLibraryButton.setToolTipText(RESOURCES.getString("RemoveLibrary"));
            removeLibraryButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Acts on the node currently selected in the tree. Only a TemplateSet user
                    // object leads to the confirmation and the removal.
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) templateTree.getSelectionPath()
                            .getLastPathComponent();
                    final Object o = node.getUserObject();
                    if (o instanceof TemplateSet) {
                        String name = ((TemplateSet) o).getName();
                        int answer = JOptionPane.showConfirmDialog(TemplateLibraryManagerDialogImpl.this, "Remove the Template Set '"
                                + name + "' from the Library?\n" + "No files will be deleted on disk.",
                                "Remove Template Set", JOptionPane.OK_CANCEL_OPTION);
                        // Removal happens only after OK; cancelling or closing the confirmation
                        // leaves the library unchanged.
                        if (answer == JOptionPane.OK_OPTION)
                            sketchPanel.getTemplateHandler().removeTemplateSet(((TemplateSet) o));
                    }
                }
            });
            return removeLibraryButton;
        }

        private JButton createMoveLibraryUpButton() {
            JButton moveLibraryUpButton = new JButton();
            moveLibraryUpButton.setIcon(new ImageIcon(getClass().getResource(
                    "/com/beldetia/icons/common/up_arrow24.png")));
            moveLibraryUpButton.setToolTipText(RESOURCES.getString("MoveLibraryUp"));
            moveLibraryUpButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    // The handler returns true only when the set actually moved. The selection
                    // then follows it to the row above, for example from row 3 to row 2. The r > 0
                    // guard keeps the selection off negative rows.
                    if (sketchPanel.getTemplateHandler().moveTemplateSetUp(
                            sketchPanel.getTemplatePresentationModel().getSelectedTemplateSet())) {
                        int r = templateTree.getRowForPath(templateTree.getSelectionPath());
                        if (r > 0) {
                            templateTree.setSelectionPath(templateTree.getPathForRow(r - 1));
                        }
                    }
                }
            });
            return moveLibraryUpButton;
        }

        private JButton createMoveLibraryDownButton() {
            JButton moveLibraryDownButton = new JButton();
            moveLibraryDownButton.setIcon(new ImageIcon(getClass().getResource(
                    "/com/beldetia/icons/common/down_arrow24.png")));
            moveLibraryDownButton.setToolTipText(RESOURCES.getString("MoveLibraryDown"));
            moveLibraryDownButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Mirror of moving up: after a successful move, selection goes to the next
                    // row, for example from row 2 to row 3, unless it is already the last visible
                    // row.
                    if (sketchPanel.getTemplateHandler().moveTemplateSetDown(
                            sketchPanel.getTemplatePresentationModel().getSelectedTemplateSet())) {
                        int r = templateTree.getRowForPath(templateTree.getSelectionPath());
                        if (r < templateTree.getRowCount() - 1) {
                            templateTree.setSelectionPath(templateTree.getPathForRow(r + 1));
                        }
                    }
                }
            });
            return moveLibraryDownButton;
        }
    }

    /**
     * Adds badges to leaf template-set nodes. A blue mark shows the set is on the toolbar, a teal
     * square shows 2D cleaning is on, and both badges appear when both settings hold. The three
     * badge icons are built once, in the constructor.
     */
    private class CustomTreeRenderer extends DefaultTreeCellRenderer {
        private static final long serialVersionUID = 1L;

        Icon customToolBarIcon = null;
        Icon customClean2DIcon = null;
        Icon customToolBarClean2DIcon = null;

        public CustomTreeRenderer() {
            customToolBarIcon = createCustomIcon(true, false);
            customClean2DIcon = createCustomIcon(false, true);
            customToolBarClean2DIcon = createCustomIcon(true, true);
        }

        private Icon createCustomIcon(boolean paintToolBar, boolean paintClean2D) {
            // Starts from the look and feel's leaf icon as it is at construction time, painted
            // into a 16x16 image with an alpha channel so the badges can be drawn over it.
            Icon icon = getLeafIcon();
            BufferedImage result = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = result.createGraphics();
            icon.paintIcon(this, g, 0, 0);
            if (paintToolBar) {
                paintToolBarBadget(g);
            }
            if (paintClean2D) {
                paintClean2DBadget(g);
            }

            return new ImageIcon(result);
        }

        /**
         * Draws a small T in the lower left. A 3px white stroke goes under a 1px blue stroke, so
         * the mark stays visible over any icon colours.
         */
        private void paintToolBarBadget(Graphics2D g) {
            g.setColor(Color.white);
            g.setStroke(new BasicStroke(3));
            g.drawLine(3, 13, 3, 8);
            g.drawLine(0, 8, 5, 8);
            g.setColor(Color.blue);
            g.setStroke(new BasicStroke(1));
            g.drawLine(3, 13, 3, 8);
            g.drawLine(0, 8, 5, 8);
        }

        /**
         * Fills a 7x7 square from (8,7) to (14,13) in the lower right. White rows of widths 5, 3
         * and 1 at y 11, 10 and 9 form a small upward triangle inside it.
         */
        private void paintClean2DBadget(Graphics2D g) {
            g.setColor(new Color(8, 118, 147));
            int basey = 7;
            g.fillRect(8, basey, 7, 7);
            g.setColor(Color.white);
            g.drawLine(9, basey + 4, 13, basey + 4);
            g.drawLine(10, basey + 3, 12, basey + 3);
            g.drawLine(11, basey + 2, 11, basey + 2);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasfocus) {
            // super sets the default text and icon; the overrides below replace only the icon.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasfocus);

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            // Only leaves holding a TemplateSet get a badge. A set with neither setting keeps the
            // default leaf icon chosen by super.
            if (leaf && node.getUserObject() instanceof TemplateSet) {
                TemplateSet set = (TemplateSet) node.getUserObject();
                boolean toolbar = sketchPanel.getTemplateHandler().isTemplateSetVisibleOnToolbar(set);
                boolean clean = sketchPanel.getTemplateHandler().isClean2DTemplates(set);
                if (toolbar && clean) {
                    setIcon(customToolBarClean2DIcon);
                } else if (toolbar) {
                    setIcon(customToolBarIcon);
                } else if (clean) {
                    setIcon(customClean2DIcon);
                }
            }
            return this;
        }
    }

    /**
     * Returns null both when nothing is selected and when the root is selected; callers treat both
     * as meaning the default behaviour.
     */
    private TemplateSet getSelectedTemplateSet() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) templateTree.getLastSelectedPathComponent();
        if (node == null || node.isRoot()) {
            return null;
        }
        return (TemplateSet) node.getUserObject();
    }

    /**
     * Marks the action selected, then stores the behaviour on the selected set object and in the
     * handler under the set's name. With no set selected, the value becomes the handler's default
     * behaviour instead. Finally the pending template action is run again.
     */
    private void handleCleaningAction(Action action, int behaviour) {
        action.putValue(Action.SELECTED_KEY, true);
        if (getSelectedTemplateSet() != null) {
            // need to update the template options too
            getSelectedTemplateSet().setBehaviour(behaviour);
            sketchPanel.getTemplateHandler().setTemplateSetBehaviour(getSelectedTemplateSet().getName(), behaviour);
        } else {
            sketchPanel.getTemplateHandler().setDefaultTemplateBehavior(behaviour);
        }
        performSelectedTemplateAction("clean_type_of_template_changed");
    }

    /**
     * The selected action is unregistered before it is given the sketch panel again and fired with
     * the given command. The dialog is the event's source.
     */
    private void performSelectedTemplateAction(String cmdStr) {
        if (selectedTemplateAction != null) {
            selectedTemplateAction.unregister();
            selectedTemplateAction.setSketchPanel(sketchPanel);
            selectedTemplateAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, cmdStr));
        }
    }

    /**
     * Behaviour 2, list index 2.
     */
    private class Perform3DCleanAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            handleCleaningAction(this, 2);
        }
    }

    /**
     * Behaviour 1, list index 1.
     */
    private class Perform2DCleanAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            handleCleaningAction(this, 1);
        }
    }

    /**
     * Behaviour 0, list index 0.
     */
    private class PerformAsDefinedAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            handleCleaningAction(this, 0);
        }
    }

    /**
     * Opens the options dialog preset with the selected set's behaviour, or with the default
     * behaviour when the root or nothing is selected. It also passes whether any node is selected.
     * When the dialog closes without being cancelled and holds a value from 0 to 2, the matching
     * cleaning action runs with a null event, which goes through handleCleaningAction like a
     * toolbar click. Other values are ignored.
     */
    private AbstractAction templateOptionsAction = new AbstractAction() {

        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            int behaviour = getSelectedTemplateSet() == null ? sketchPanel.getTemplateHandler().getDefaultTemplateBehavior()
                    : getSelectedTemplateSet().getBehaviour();
            final TemplateOptionsDialogImpl dialog = new TemplateOptionsDialogImpl(TemplateLibraryManagerDialogImpl.this,
                    sketchPanel, behaviour, templateTree.getLastSelectedPathComponent() != null);

            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent we) {
                    if (dialog.getSelectedBehaviour() >= 0 && dialog.getSelectedBehaviour() <= 2 && !dialog.isCanceled()) {
                        cleaningActions.get(dialog.getSelectedBehaviour()).actionPerformed(null);
                    }
                }
            });
            dialog.open();
        }
    };
}
