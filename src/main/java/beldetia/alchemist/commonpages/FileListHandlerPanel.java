/*
 * Provides a wizard page where the user builds an ordered list of File objects through a
 * multi-select file chooser, removes entries after a confirmation dialog, and moves a contiguous
 * selected block up or down one row. The constructor calls initialize(), which builds the Swing
 * components through lazy getters, each creating its component on first call. A selection listener
 * on the list enables or disables the remove, up and down controls and, in preview mode, loads the
 * first selected file into a molecule view. Changes are announced through getNotifier() under the
 * PROPERTY_KEY constants; leavePage writes the list and last directory into the state, and
 * enterPage restores the directory.
 */
package beldetia.alchemist.commonpages;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistFileChooserForMarvin;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistMViewAccessory;
import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.alchemist.utils.AlchemistState;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Customizable FileListHandlerPanel.
 * 
 */
public class FileListHandlerPanel extends AlchemistPage {

    private static final long serialVersionUID = -1923661099622302455L;

    /**
     * alchemist state property storing the last used directory
     */
    public static final String PROPERTY_KEY_LAST_USED_DIR = "FileListHandlerPanel_LastUsedDir";

    /**
     * alchemist state property storing the file list
     */
    public static final String PROPERTY_KEY_INPUT_FILE_LIST =
            "FileListHandlerPanel_InputFileList";

    /**
     * alchemist state property storing the file list order
     */
    public static final String PROPERTY_KEY_INPUT_FILE_ORDER =
            "FileListHandlerPanel_InputFileOrder";

    private JPanel contentPanel = null;

    private JButton addButton = null;

    private JButton removeButton = null;

    private JScrollPane scrollPane = null;

    private JSplitPane previewSplit = null;

    /**
     * Every element in its DefaultListModel is a File, because the add action only appends chooser
     * results; getFile relies on this when it casts.
     */
    private JList fileList = null;

    private AlchemistFileChooserForMarvin openDialog = null;

    private JButton upButton = null;

    private JButton downButton = null;

    /**
     * Fixed at construction; getContentPanel reads it once to choose between the split pane with a
     * preview and the plain scroll pane.
     */
    private final boolean preview;

    private AlchemistMoleculeView view = null;

    /**
     * Constructs a fileListHandler panel.
     */
    public FileListHandlerPanel() {
        this(false);
    }

    /**
     * Constructor with preview option
     * @param preview designates if input files should be previewed
     */
    public FileListHandlerPanel(final boolean preview) {
        this.preview = preview;
        // The action fields are instance initializers, so they already exist here when the button
        // getters bind them and call setEnabled on them.
        initialize();
    }

    private void initialize() {
        setLayout(new BorderLayout());
        setSize(380, 380);
        setMinimumSize(new Dimension(300, 300));
        setPreferredSize(new Dimension(380, 380));
        add(getContentPanel(), BorderLayout.CENTER);
        // This is the only place the chooser is created, so getOpenDialog returns null until
        // initialize reaches this line.
        setOpenDialog(new AlchemistFileChooserForMarvin(true));
        getOpenDialog().setMultiSelectionEnabled(true);
        getOpenDialog().addDefaultOpenFileFilters();
    }

    private JPanel getContentPanel() {
        if (contentPanel == null) {
            contentPanel = new JPanel();
            // Column 2 grows to hold the list and column 4 holds the buttons in rows 2, 4, 6 and
            // 8; row 9 grows, so the list, which spans rows 2 to 9, takes any extra height.
            final FormLayout layout =
                    new FormLayout("4dlu, fill:default:grow, 2dlu, pref, 4dlu",
                            "4dlu, default, 2dlu, pref, 4dlu, pref, 2dlu, pref, fill:pref:grow, 4dlu");
            final CellConstraints cc = new CellConstraints();
            contentPanel.setLayout(layout);
            // The scroll pane is either placed directly or nested as the top half of the preview
            // split, never both.
            contentPanel.add(isPreview() ? getPreviewSplit() : getScrollPane(),
                    cc.xywh(2, 2, 1, 8));
            final String placeConstraint = "left, center";
            contentPanel.add(getUpButton(), cc.xy(4, 2, placeConstraint));
            contentPanel.add(getDownButton(), cc.xy(4, 4, placeConstraint));
            contentPanel.add(getAddbutton(), cc.xy(4, 6, placeConstraint));
            contentPanel.add(getRemoveButton(), cc.xy(4, 8, placeConstraint));
        }
        return contentPanel;
    }

    /**
     * Buttons built from an Action follow that action's enabled state, which is how the up and
     * down buttons are switched on and off through MOVE_UP_ACTION and MOVE_DOWN_ACTION.
     */
    private JButton getAddbutton() {
        if (addButton == null) {
            addButton = new JButton(ADD_FILE_ACTION);
            addButton.setIcon(AlchemistIconFactory
                    .getIcon("/beldetia/alchemist/images/toolbar/addmolecule.gif"));
            addButton.setToolTipText("Add file...");
            addButton.setPreferredSize(new Dimension(23, 23));
        }
        return addButton;
    }

    protected JButton getRemoveButton() {
        if (removeButton == null) {
            removeButton = new JButton(REMOVE_FILE_ACTION);
            removeButton.setIcon(AlchemistIconFactory
                    .getIcon("/beldetia/alchemist/images/toolbar/removemolecule.gif"));
            removeButton.setToolTipText("Remove selected file");
            removeButton.setPreferredSize(new Dimension(23, 23));
            // Starts disabled because the list starts with no selection; the selection listener
            // re-enables it by calling setEnabled on the button itself.
            removeButton.setEnabled(false);
        }
        return removeButton;
    }

    private JButton getUpButton() {
        if (upButton == null) {
            upButton = new JButton(MOVE_UP_ACTION);
            upButton.setToolTipText("Move selected items upwards");
            upButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
            upButton.setPreferredSize(new Dimension(23, 23));
            // The action is disabled rather than the button, so the shared action object decides
            // the state of both this button and any other component bound to it.
            MOVE_UP_ACTION.setEnabled(false);
        }
        return upButton;
    }

    private JButton getDownButton() {
        if (downButton == null) {
            downButton = new JButton(MOVE_DOWN_ACTION);
            downButton.setToolTipText("Move selected items downwards");
            downButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
            downButton.setPreferredSize(new Dimension(23, 23));
            MOVE_DOWN_ACTION.setEnabled(false);
        }
        return downButton;
    }

    private JSplitPane getPreviewSplit() {
        if (previewSplit == null) {
            previewSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            previewSplit.setTopComponent(getScrollPane());
            previewSplit.setBottomComponent(getView());
            // Gives 80 percent of any extra height to the file list and 20 percent to the preview.
            previewSplit.setResizeWeight(0.8f);
            previewSplit.setOneTouchExpandable(true);
        }
        return previewSplit;
    }

    protected AlchemistMoleculeView getView() {
        if (view == null) {
            view = new AlchemistMoleculeView(1, 1, false);
        }
        return view;
    }

    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
            scrollPane.setViewportView(getFileList());
        }
        return scrollPane;
    }

    protected JList getFileList() {
        if (fileList == null) {
            fileList = new JList(new DefaultListModel());
            fileList.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
            fileList.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(final ListSelectionEvent e) {
                    // Events fired while the user is still dragging a selection are skipped, so
                    // the buttons and the preview update once the selection settles.
                    if (!e.getValueIsAdjusting()) {
                        final int length = getFileList().getSelectedIndices().length;
                        getRemoveButton().setEnabled(getFileList().getSelectedIndex() != -1);
                        // Because selection is a single interval, the first index plus the count
                        // minus one is the last selected index. With 5 files and rows 1 to 3
                        // selected (first 1, length 3), up is enabled since 1 > 0, and down is
                        // enabled since 3 < 4; with rows 2 to 4 selected, 4 < 4 fails and down is
                        // disabled.
                        MOVE_UP_ACTION.setEnabled(getFileList().getSelectedIndex() > 0);
                        MOVE_DOWN_ACTION.setEnabled(getFileList().getSelectedIndex() > -1
                                && getFileList().getSelectedIndex() + length - 1 < getFileList()
                                        .getModel().getSize() - 1);
                        if (isPreview()) {
                            if (getFileList().getSelectedValue() == null) {
                                getView().stopLoading();
                                getView().clear();
                            } else {
                                // Only the first selected file is previewed, passed as the File's
                                // path string.
                                getView().importMolecules(
                                        getFileList().getSelectedValue().toString());
                            }
                        }
                    }
                }
            });
            // The move actions compute the block as first index plus length, which only holds when
            // the selection is one contiguous interval.
            fileList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            fileList.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(final KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                        removeFromList();
                    }
                }
            });
        }
        return fileList;
    }

    /**
     * The model's get throws ArrayIndexOutOfBoundsException when index is outside 0 to
     * getFileCount() - 1.
     */
    public File getFile(final int index) {
        File result = null;
        result = (File) ((DefaultListModel) getFileList().getModel()).get(index);
        return result;
    }

    public int getFileCount() {
        return getFileList().getModel().getSize();
    }

    @Override
    public boolean isCorrect() {
        // The page counts as complete as soon as the list holds at least one file.
        return ((DefaultListModel) getFileList().getModel()).size() > 0;
    }

    /**
     * Returns the same chooser instance the add action uses, so settings changed through it apply
     * to the next add.
     */
    public AlchemistFileChooser getFileChooser() {
        return getOpenDialog();
    }

    private final Action ADD_FILE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -3064288345615610667L;

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The accessory is told to reload before the dialog opens, so its molecule view
            // reflects the chooser's current selection.
            final JComponent accessory = getOpenDialog().getAccessory();
            if (accessory instanceof AlchemistMViewAccessory) {
                ((AlchemistMViewAccessory) accessory).forceMoleculeReload();
            }
            if (getOpenDialog().showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                final File[] fileArray = getOpenDialog().getSelectedFiles();
                if (fileArray != null) {
                    // Files are appended in the order the chooser returns them, with no check for
                    // files already in the list.
                    for (int i = 0; i < fileArray.length; i++) {
                        ((DefaultListModel) getFileList().getModel()).addElement(fileArray[i]);
                    }
                }
                getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_LIST, null,
                        ((DefaultListModel) getFileList().getModel()).elements());
            }
            // Runs whether the dialog was approved or cancelled, so the chooser is reset and the
            // directory it ended in is announced either way.
            getOpenDialog().clear();
            getNotifier().firePropertyChange(PROPERTY_KEY_LAST_USED_DIR, null,
                    getOpenDialog().getCurrentDirectory().getAbsolutePath());
        }
    };

    private final Action REMOVE_FILE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 5982994604037685858L;

        @Override
        public void actionPerformed(final ActionEvent e) {
            if (getFileList().getSelectedIndex() != -1) {
                removeFromList();
            }
            // The list event is fired even when nothing was selected or the user declined the
            // confirmation.
            getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_LIST, null,
                    ((DefaultListModel) getFileList().getModel()).elements());
        }
    };

    /**
     * Moves the selected block up by taking the row just above it and reinserting that row after
     * the block. For A B C D E with B and C selected (pos 1, length 2), A is removed from index 0
     * to give B C D E, then inserted at 1 + 2 - 1 = 2, giving B C A D E.
     */
    protected final Action MOVE_UP_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -6211277297124760371L;

        @Override
        public void actionPerformed(final ActionEvent e) {
            final DefaultListModel model =
                    (DefaultListModel) getFileList().getModel();
            final int pos = getFileList().getSelectedIndex();
            final int length = getFileList().getSelectedIndices().length;
            if (pos > 0) {
                final Object obj = model.remove(pos - 1);
                model.add(pos + length - 1, obj);
                // The old and new values are the moved row's index before and after the move.
                getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_ORDER, pos - 1,
                        pos + length - 1);
            }
            // Uses the same formulas as the selection listener, so the buttons reflect the block's
            // new position.
            MOVE_UP_ACTION.setEnabled(getFileList().getSelectedIndex() > 0);
            MOVE_DOWN_ACTION.setEnabled(getFileList().getSelectedIndex() > -1
                    && getFileList().getSelectedIndex() + length - 1 < getFileList().getModel()
                            .getSize() - 1);
        }
    };

    /**
     * Moves the selected block down by taking the row just below it and inserting that row at the
     * block's start. For A B C D E with B and C selected (pos 1, length 2), the check 2 < 4
     * passes, D is removed from index 3 to give A B C E, then inserted at 1, giving A D B C E.
     */
    protected final Action MOVE_DOWN_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -4793814716331455030L;

        @Override
        public void actionPerformed(final ActionEvent e) {
            final DefaultListModel model =
                    (DefaultListModel) getFileList().getModel();
            final int pos = getFileList().getSelectedIndex();
            final int length = getFileList().getSelectedIndices().length;
            if (pos + length - 1 < model.getSize() - 1) {
                final Object obj = model.remove(pos + length);
                model.add(pos, obj);
                // The insertion at pos lands where the block began, so the selection is set
                // explicitly to the block's new rows; in the example above these are rows 2 to 3.
                getFileList().setSelectionInterval(pos + 1, pos + length);
                // The old and new values are the moved row's index before and after the move.
                getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_ORDER, pos + length, pos);
            }
            MOVE_UP_ACTION.setEnabled(getFileList().getSelectedIndex() > 0);
            MOVE_DOWN_ACTION.setEnabled(getFileList().getSelectedIndex() > -1
                    && getFileList().getSelectedIndex() + length - 1 < getFileList().getModel()
                            .getSize() - 1);
        }
    };

    @Override
    public void enterPage(final AlchemistState state) {
        // A null value means no directory is stored, and the chooser's directory is left
        // unchanged.
        final String path = (String) state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
        if (path != null) {
            getOpenDialog().setCurrentDirectory(new File(path));
        }
    }

    @Override
    public void leavePage(final AlchemistState state) {
        // The directory is saved as a persistent property, while the file list is stored as an
        // ordinary property holding an Object[] of File. The change events carry an Enumeration
        // instead.
        state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, getOpenDialog()
                .getCurrentDirectory().getAbsolutePath());
        state.setProperty(PROPERTY_KEY_INPUT_FILE_LIST,
                ((DefaultListModel) getFileList().getModel()).toArray());
    }

    protected void removeFromList() {
        // The prompt says "files" or "file" depending on how many rows are selected.
        if (JOptionPane.showConfirmDialog(FileListHandlerPanel.this,
                "Do You want to remove the selected "
                        + (getFileList().getSelectedIndices().length > 1 ? "files" : "file")
                        + " from the list?", "Remove Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            final int[] indices = getFileList().getSelectedIndices();
            // Rows are removed from the highest index down, so each removal leaves the indices
            // still to be removed unchanged. With indices 1, 2 and 3 removed in ascending order,
            // old row 3 would already have shifted to 2.
            for (int i = indices.length - 1; i > -1; i--) {
                ((DefaultListModel) getFileList().getModel()).remove(indices[i]);
            }
        }
    }

    /**
     * Subclasses can replace the chooser, and the add action and getFileChooser always use
     * whatever this holds.
     */
    protected void setOpenDialog(final AlchemistFileChooserForMarvin openDialog) {
        this.openDialog = openDialog;
    }

    protected AlchemistFileChooserForMarvin getOpenDialog() {
        return openDialog;
    }

    protected boolean isPreview() {
        return preview;
    }
}
