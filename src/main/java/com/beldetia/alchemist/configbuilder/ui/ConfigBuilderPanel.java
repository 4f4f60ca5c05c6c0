package com.beldetia.alchemist.configbuilder.ui;

import com.beldetia.alchemist.configbuilder.ConfigurationHandler;
import com.beldetia.alchemist.configbuilder.DefaultEditorProvider;
import com.beldetia.alchemist.configbuilder.Editor;
import com.beldetia.alchemist.configbuilder.EditorProvider;
import com.beldetia.alchemist.configbuilder.Item;
import com.beldetia.alchemist.utils.UIHelper;
import com.beldetia.alchemist.utils.collections.MatchHighlightListCellRenderer;
import com.beldetia.alchemist.utils.collections.SynchronizedFilteringListModel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A general configuration builder panel in which you can manage
 * a configuration via an {@link Item}-based list.
 */
public class ConfigBuilderPanel extends JPanel {
    /** Property name corresponding to the instance of the configuration list */
    public static final String ITEMS_CHANGED = "itemsChanged";
    
    /** The property name for {@link ConfigBuilderPanel#getItems() rightList model}*/
    public static final String ITEMS = "itemsChanged";

    /** The property name for {@link ConfigBuilderPanel#getEditorProvider() editor provider}*/
    public static final String EDITOR_PROVIDER = "editorProvider";

    /** The property name for {@link ConfigBuilderPanel#getConfigurationHandler() configuration handler}*/
    public static final String CONFIGURATION_HANDLER = "configurationHandler";

    private static final long serialVersionUID = -2599920756706367259L;

    private static final String EMPTY_RIGHT_LIST_TEXT =
        "Add items from the list on the left by selecting them, and press the 'Add' button.";
    private static final String HELP_PANEL = "helpPanel";
    private static final String DEFAULT_HELP_TEXT =
        "<html><b>Build Your Configuration</b>"
        +"<br>"
        +"Select an item from the list on the left, and press the 'Add' button "+
        "to append it to the end of your configuration."
        +" In some cases, "
        +"You will be asked for additional informations in order to set the"
        +" correct parameters of the corresponding item."
        +" You can change the order of items in the right list with "
        +"the up and down arrow buttons at the right side.</html>";

    private static final String MULTIPLE_HELP_TEXT =
        "<html><b>Multiple actions selected</b>"
        +"<br>"
        +"You may move your selection block upwards or downwards in the list on the "
        +"right, or you can add or remove all selected items from the list on the left.\n"
        +"For detailed configuration of certain actions, select only one of them at a"
        +" time from the right list.</html>";

    private static final String NO_EDITOR_HELP_TEXT =
        "<html><b>No compatible editor found</b>"
        +"<br>"
        +"There is no editor set for this type of item.\n"
        +"The usage of this item is restricted, you can not edit this item type,"
        +" however you can remove it from the list.</html>";

    private static final String CONFIRM_SINGLE_ITEM_REMOVAL =
        "This item is already configured!\n"
        +"Remove it anyway?";

    private static final String CONFIRM_MULTIPLE_ITEM_REMOVAL =
        "Remove selected items?";
    
    private static final String ITEM_REMOVAL = "Remove item";
    private static final String CONFIGURATION_VIEW = "configurationView";
    
    
    /**
     * The item list cell renderer
     */
    public static class ItemListCellRenderer extends MatchHighlightListCellRenderer {
        private static final long serialVersionUID = -3382810362506676984L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            if ( value instanceof Item ) {
                setEnabled( ((Item)value).isEnabled() );
                JLabel label = (JLabel) super.getListCellRendererComponent(list, ((Item)value).getProperty("name"), index, isSelected,
                        cellHasFocus);
                label.setIcon( (Icon) ((Item)value).getProperty("icon") );
                return label;
            }
            return super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);   
        }
    }    
    private JSplitPane configurationPane = null;
    private JPanel editorPane = null;
    private JPanel mainPanel = null;
    private JTextPane helpTextpane = null;
    private JComboBox leftListFilter = null;
    private JScrollPane leftListScroll = null;
    private JScrollPane rightListScroll = null;
    private JButton addButton = null;
    private JButton removeButton = null;
    private JButton moveUpButton = null;
    private JButton moveDownButton = null;
    private JList leftList = null;
    private JList rightList = null;
    private JRootPane leftListFilterRoot = null;
    
    private EditorProvider editorProvider = new DefaultEditorProvider();
    private String defaultHelpText = DEFAULT_HELP_TEXT;
    private JPanel centerAccessoryPanel = null;
    private JPanel rightAccessoryPanel = null;
    private JPanel rightListAccessoryPanel = null;

    private Component centerAccessory = null;
    private Component rightAccessory = null;
    private Component rightListAccessory = null;
    
    private ConfigurationHandler handler = null;
    
    /**
     * The list model that can be filtered (for displaying).
     */
    protected final class LeftListModel extends SynchronizedFilteringListModel<Item> {
        private static final long serialVersionUID = 4256292365520374151L;

        @Override
        public synchronized boolean check(Item element) {
            // A selected index of -1 means the user typed free text into the editable combo box
            // instead of picking a tag, so name matching is used. Any other index means tag
            // matching is used.
            if ( getLeftListFilter().getSelectedIndex() == -1 ) {
                //filter by name
                //split filter string to words: space between words represent AND
                //match is done on element's name
                final String name =  element.hasProperty("name") ?
                        String.valueOf(element.getProperty("name")).toLowerCase() : "";
                //clean filter string
                final String[] filterWords = getLeftListFilter().getEditor().getItem() == null ?
                        new String[0] :
                        getLeftListFilter().getEditor().getItem().toString().trim().toLowerCase().split(" ");
                // Every word of the filter must occur somewhere in the lowercased name, so spaces
                // act as AND. Trimming an empty filter and splitting it on spaces yields one empty
                // word, and every name contains it, so an empty filter lets all items through.
                // Items without a name are matched against "", so only the empty filter matches
                // them.
                int matchCount = 0;
                //name must contain all words in words
                for ( int i = 0; i < filterWords.length; i++ ) {
                    if ( name.contains(filterWords[i]) ) {
                        matchCount++;
                    }
                }
                return matchCount == filterWords.length;
            } else if ( getLeftListFilter().getSelectedItem() != null &&
                        element.getProperty("tags") instanceof String[] ) {
                //filter by tag
                for ( String tag : (String[])element.getProperty("tags") ) {
                    // Tags are compared ignoring case; an item whose tags property is not a
                    // String[] never passes a tag filter.
                    if ( tag.equalsIgnoreCase(""+getLeftListFilter().getSelectedItem())) {
                        //at least one tag matches the selected item: it passes the filter
                        return true;
                    }
                }
            }
            // Reached when a tag is selected but none of the item's tags match, or when the item
            // has no String[] tags.
            return false;
        }
        
        @Override
        public synchronized void filter() {
            ((ItemListCellRenderer) getLeftList().getCellRenderer()).setNeedles(
                    getLeftListFilter().getSelectedIndex() == -1 && getLeftListFilter().getEditor().getItem() == null ?
                    new String[0] : 
                        getLeftListFilter().getEditor().getItem().toString().trim().toLowerCase().split(" ")
            );
            super.filter();
        }
    };

    
    protected final AbstractAction ADD_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 3473620375504235954L;

        @Override
        public void actionPerformed(ActionEvent e) {
            Object[] selections = getLeftList().getSelectedValues();
            Item[] items = new Item[selections.length];
            for ( int i = 0; i < items.length; i++ ) {
                // Clones are added, so each entry in the configuration is independent of the
                // template item in the left list and of other copies of the same template.
                items[i] = ((Item) selections[i]).cloneItem();
            }
            addItems(items);
        }
    };

    protected final AbstractAction REMOVE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -8690457413167384809L;

        @Override
        public void actionPerformed(ActionEvent e) {
            final Object[] selections = getRightList().getSelectedValues();
            if ( selections.length == 0 ) {
                return;
            }
            // Confirmation is skipped only for a single item whose isDefault() is true. Several
            // items, or one item that has been configured, always ask first, and answering No
            // cancels the removal.
            if ( (selections.length > 1 || !((Item)selections[0]).isDefault() ) &&
                 JOptionPane.showConfirmDialog(ConfigBuilderPanel.this, 
                         selections.length > 1 ? CONFIRM_MULTIPLE_ITEM_REMOVAL : CONFIRM_SINGLE_ITEM_REMOVAL, ITEM_REMOVAL, 
                         JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION  ) {
                return;
            }
            Item[] items = new Item[selections.length];
            for ( int i = 0; i < items.length; i++ ) {
                items[i] = (Item) selections[i];
            }
            removeItems(items);
        }
    };

    protected final AbstractAction MOVE_UP_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 9062455272256210223L;

        @Override
        public void actionPerformed(ActionEvent e) {
            DefaultListModel model = (DefaultListModel) getRightList().getModel();
            final int pos = getRightList().getSelectedIndex();
            final int length = getRightList().getSelectedIndices().length;
            // The right list allows only a single interval, so the first selected index plus the
            // count of selected indices describes the whole block.
            if ( pos > 0 ) {
                // Moving a contiguous block up is done by taking the single item just above it and
                // reinserting it right after the block's last element. With a selection of indices
                // 3..5 (pos 3, length 3), the item at 2 is removed, the block shifts to 2..4, and
                // the item goes back in at index 5.
                final Item item = (Item)model.remove( pos-1 );
                model.add(pos+length-1, item);
                firePropertyChange(ITEMS_CHANGED, false, true);
            }
            updateActions();
        }
    };
    
    
    protected final AbstractAction MOVE_DOWN_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 5531717380790111487L;

        @Override
        public void actionPerformed(ActionEvent e) {
            DefaultListModel model = (DefaultListModel) getRightList().getModel();
            final int pos = getRightList().getSelectedIndex();
            final int length = getRightList().getSelectedIndices().length;
            // The block's last index is pos+length-1, and it may only move down while that index
            // is below the last index of the model.
            if ( pos+length-1 < model.getSize()-1 ) {
                // Mirror of the move-up step: the item just below the block (index pos+length) is
                // removed and reinserted at pos, which pushes the block down by one. For a block
                // at 2..3 (length 2), the item at 4 moves to 2 and the block becomes 3..4.
                final Item item = (Item)model.remove(pos+length);
                model.add(pos, item);
                // The selection is set again explicitly so it follows the block to its new
                // position, pos+1 through pos+length.
                getRightList().setSelectionInterval(pos+1, pos+length);
                firePropertyChange(ITEMS_CHANGED, false, true);
            }
            updateActions();
        }
    };

    private final LeftListModel leftListModel = new LeftListModel();
    
    private final transient ListSelectionListener listSelectionListener = new ListSelectionListener() {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Only the final event of a selection gesture is handled; the intermediate events
            // fired while the mouse is dragging are ignored so editors are not rebuilt on every
            // step.
            if ( !e.getValueIsAdjusting() ) {
                Item selected = (Item)((JList)e.getSource()).getSelectedValue();
                if (selected == null) {
                    //No item is selected
                    //show help text for the current context
                    getHelpTextPane().setText(getDefaultHelpText());
                    ((CardLayout)getEditorPane().getLayout()).show(getEditorPane(), HELP_PANEL);
                } else {
                    // Selecting in one list clears the selection in the other, so at most one list
                    // drives the editor area at a time. Clearing the other list fires this
                    // listener again with a null selection, which shows the default help text
                    // before the new content below replaces it.
                    if (e.getSource() == getRightList()) {
                        //Apply/modify action is selected
                        //deselect actions in the left list
                        getLeftList().clearSelection();
                        if (getRightList().getSelectedIndices().length > 1 ) {
                            //show help
                            getHelpTextPane().setText(MULTIPLE_HELP_TEXT);
                            ((CardLayout)getEditorPane().getLayout()).show(getEditorPane(), HELP_PANEL);
                        } else {
                            //show editor dialog of the selected item
                            //If there is a component corresponding to the selected item's class
                            //(static fields)
                            Editor<Item> editor = getEditorProvider().getEditor(selected);
                            if ( editor != null) {
                                //Get editor component
                                //(dynamic fields)
                                Component editorComponent = editor.getEditorComponent(selected);
                                // Editor components are registered in the card layout once, keyed
                                // by the editor's class name. Later selections handled by the same
                                // editor class reuse that card instead of adding another copy.
                                if ( !getEditorPane().isAncestorOf(editorComponent) ) {
                                    //Add to the editor pane if the panel is not registered yet via the
                                    //class name (static field)
                                    getEditorPane().add( editorComponent ,
                                            editor.getClass().getName() );
                                }
                                //And now show it as the current card
                                ((CardLayout)getEditorPane()
                                        .getLayout())
                                        .show(getEditorPane(),editor.getClass().getName());
                            } else {
                                //there is no editor corresponding to the item type:
                                //just show a help text
                                getHelpTextPane().setText(NO_EDITOR_HELP_TEXT);
                                ((CardLayout)getEditorPane().getLayout()).show(getEditorPane(), HELP_PANEL);             
                            }
                            // The card content may have just been added or changed, so the layout
                            // is redone and the area repainted.
                            getEditorPane().revalidate();
                            getEditorPane().repaint();
                        }
                    } else {
                        //Add action is selected
                        //deselect actions in the right list
                        getRightList().clearSelection();
                        if ( getLeftList().getSelectedIndices().length > 1 ) {
                            //show help
                            getHelpTextPane().setText(MULTIPLE_HELP_TEXT);
                        } else {
                            //show description of the selected action
                            getHelpTextPane().setText(selected.hasProperty("description") ?
                                    String.valueOf(selected.getProperty("description")) : "No Description");
                        }
                        //show the help panel (the same for all actions)
                        ((CardLayout)getEditorPane().getLayout()).show(getEditorPane(), HELP_PANEL); 
                    }
                }
                updateActions();
            }
        }
    };
    
    private final PropertyChangeListener itemPropertyListener = new PropertyChangeListener() {
        
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Any property change on an item in the right list is reported as a change of the
            // whole configuration, and the list is repainted because the name or icon may have
            // changed.
            firePropertyChange(ITEMS_CHANGED, false, true);
            getRightList().repaint();
        }
    };
    
    
    public ConfigBuilderPanel() {
        this(new Item[0]);
    }

    public ConfigBuilderPanel(Item[] availableItems) {
        for (Item item : availableItems) {
            leftListModel.addElement(item);
        }
        initUI();
        updateLeftListFilter();
    }

    private void initUI() {
        // The UI is assembled later on the event dispatch thread, so the panel has no child
        // components until that runnable runs, even after the constructor returns.
        SwingUtilities.invokeLater(new Runnable() {
        
            @Override
            public void run() {
                CardLayout layout = new CardLayout();
                setLayout(layout);
                add(getConfigurationPane(), CONFIGURATION_VIEW);
                layout.show(ConfigBuilderPanel.this, CONFIGURATION_VIEW);
                updateActions();
            }
        });
    }


    private void updateActions() {
        ADD_ACTION.setEnabled( getLeftList().getSelectedIndex() != -1 );
        REMOVE_ACTION.setEnabled( getRightList().getSelectedIndex() != -1 );
        MOVE_UP_ACTION.setEnabled( getRightList().getSelectedIndex() > 0 );
        // Move down is enabled only when something is selected and the block's last index lies
        // before the end of the list. This uses the same bound as MOVE_DOWN_ACTION.
        MOVE_DOWN_ACTION.setEnabled( getRightList().getSelectedIndex() > -1 &&
                getRightList().getSelectedIndex()+
                getRightList().getSelectedIndices().length-1 < getRightList().getModel().getSize()-1 );
    }


    private JSplitPane getConfigurationPane() {
        if (configurationPane == null) {
            configurationPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
            configurationPane.setTopComponent(getMainPanel());
            configurationPane.setBottomComponent(getEditorPane());
            // All extra vertical space goes to the list area on top; the editor area keeps its
            // preferred or minimum height.
            configurationPane.setResizeWeight(1);
            configurationPane.setBorder(null);
        }
        return configurationPane;
    }

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            FormLayout layout = new FormLayout(
                "fill:pref:grow, 4dlu, pref, 4dlu, fill:pref:grow, 4dlu, pref",
                "fill:pref, 2dlu ,fill:pref, 2dlu, fill:pref:grow, pref");
            // Columns 1 and 5 (the two lists) are grouped so they always have equal width. Rows 1
            // and 3 (the button rows) are grouped so they have equal height.
            layout.setColumnGroups(new int[][]{{1, 5}});
            layout.setRowGroups(new int[][]{{1, 3}});
            CellConstraints cc = new CellConstraints();
            mainPanel.setLayout( layout );
            mainPanel.add( getLeftListScroll(), cc.xywh(1, 1, 1, 5) );
            mainPanel.add( getLeftListFilterRoot(), cc.xy(1,6) );
            mainPanel.add( getAddButton(), cc.xy(3, 1) );
            mainPanel.add( getRemoveButton(), cc.xy(3, 3) );
            mainPanel.add( getCenterAccessoryPanel(), cc.xywh(3, 5, 1, 2) );
            // Without a right-list accessory, the right list spans all six rows.
            // setRightListAccessory replaces this constraint when an accessory is set.
            mainPanel.add( getRightListScroll(), cc.xywh(5, 1, 1, 6) );
            mainPanel.add( getMoveUpButton(), cc.xy(7, 1) );
            mainPanel.add( getMoveDownButton(), cc.xy(7, 3) );
            mainPanel.add( getRightAccessoryPanel(), cc.xywh(7, 5, 1, 2) );
        }
        return mainPanel;
    }

    /**
     * The {@link JRootPane} that contains the {@link JComboBox} containing the filtering
     * options for the items.
     * @return The root pane of the left list filter, with a hint label on its glass pane.
     */
    protected JRootPane getLeftListFilterRoot() {
        if (leftListFilterRoot == null) {
            leftListFilterRoot = new JRootPane();
            leftListFilterRoot.getContentPane().setLayout( 
                    new FormLayout("fill:pref:grow","2dlu, pref"));
            CellConstraints cc = new CellConstraints();
            leftListFilterRoot.getContentPane().add( getLeftListFilter(), cc.xy(1, 2) );
            JLabel glassLabel = new JLabel("<Type keywords or pick a category>");
            glassLabel.setEnabled(false);
            glassLabel.setOpaque(false);
            glassLabel.setName("leftlistfilterhelper");
            glassLabel.setHorizontalAlignment(SwingConstants.CENTER);
            glassLabel.setVerticalAlignment(SwingConstants.CENTER);
            JPanel glassPanel = new JPanel(new BorderLayout());
            glassPanel.setOpaque(false);
            glassPanel.add(glassLabel, BorderLayout.CENTER);
            // The glass pane shows a hint label over the filter combo box. Its visibility is
            // toggled by the combo's listeners so the hint appears only while no filter is in
            // effect.
            leftListFilterRoot.setGlassPane(glassPanel);
            glassPanel.setVisible(true);
        }
        return leftListFilterRoot;
    }

    /**
     * @return The combobox that contains the filtering options for the items in the left list.
     */
    protected JComboBox getLeftListFilter() {
        if (leftListFilter == null) {
            leftListFilter = new JComboBox(new DefaultComboBoxModel());
            leftListFilter.addActionListener(new ActionListener() {
            
                @Override
                public void actionPerformed(ActionEvent e) {
                    ((LeftListModel)getLeftList().getModel()).filter();
                    // Picking a tag moves focus to the list so the user can continue choosing with
                    // the keyboard. Typed text keeps focus in the editor.
                    if ( getLeftListFilter().getSelectedIndex() != -1 ) {
                        getLeftList().requestFocus();
                    }
                    getLeftListFilterRoot().getGlassPane().setVisible(getLeftListFilter().getSelectedIndex() == -1);
                }
            });
            leftListFilter.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    // The key event has not yet been applied to the editor's document while
                    // keyTyped runs. Deferring makes the hint and the filter see the text that
                    // includes the typed character.
                    SwingUtilities.invokeLater(new Runnable() {
                    
                        @Override
                        public void run() {
                            getLeftListFilterRoot().getGlassPane().setVisible( "".equals(leftListFilter.getEditor().getItem()) );
                            ((LeftListModel)getLeftList().getModel()).filter();
                        }
                    });
                    // Typing switches the combo back to free-text mode (index -1), which makes
                    // check() match by name instead of tag.
                    getLeftListFilter().setSelectedIndex(-1);
                }
            });
            leftListFilter.setEditable(true);
        }
        return leftListFilter;
    }


    protected JPanel getEditorPane() {
        if (editorPane == null) {
            editorPane = new JPanel();
            CardLayout layout = new CardLayout();
            editorPane.setLayout(layout);
            // This minimum size bounds how far the split divider can shrink the editor area.
            editorPane.setMinimumSize(new Dimension(200, 175));
            editorPane.add(new JScrollPane(getHelpTextPane()), HELP_PANEL);
            layout.show(editorPane, HELP_PANEL);
        }
        return editorPane;
    }

    private JButton getAddButton() {
        if (addButton == null) {
            addButton = new JButton(ADD_ACTION);
            addButton.setToolTipText("Adds the selected items to the right list");
            addButton.setText("Add");
            addButton.setMnemonic(KeyEvent.VK_A);
            addButton.setIcon(UIHelper.getIcon("/com/beldetia/alchemist/resources/images/right16.png"));
            addButton.setHorizontalTextPosition(SwingConstants.LEFT);
        }
        return addButton;
    }

    private JButton getRemoveButton() {
        if (removeButton == null) {
            removeButton = new JButton(REMOVE_ACTION);
            removeButton.setToolTipText("Removes the selected items from the right list");
            removeButton.setText("Remove");
            removeButton.setMnemonic(KeyEvent.VK_R);
            removeButton.setIcon(UIHelper.getIcon("/com/beldetia/alchemist/resources/images/left16.png"));
            removeButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        }
        return removeButton;
    }

    private JButton getMoveUpButton() {
        if (moveUpButton == null) {
            moveUpButton = new JButton(MOVE_UP_ACTION);
            moveUpButton.setToolTipText("Moves the selected items upwards in the list");
            moveUpButton.setMinimumSize(new Dimension(23, 23));
            moveUpButton.setIcon(
                    UIHelper.getIcon("/com/beldetia/alchemist/resources/images/up16.png"));
        }
        return moveUpButton;
    }

    private JButton getMoveDownButton() {
        if (moveDownButton == null) {
            moveDownButton = new JButton(MOVE_DOWN_ACTION);
            moveDownButton.setToolTipText("Moves the selected items downwards in the list");
            moveDownButton.setMinimumSize(new Dimension(23, 23));
            moveDownButton
                    .setIcon(UIHelper
                            .getIcon("/com/beldetia/alchemist/resources/images/down16.png"));
        }
        return moveDownButton;
    }

    
    private JPanel getCenterAccessoryPanel() {
        if ( centerAccessoryPanel == null ) {
            centerAccessoryPanel = new JPanel( new BorderLayout() );
            centerAccessoryPanel.setName("centeraccessorypanel");
        }
        return centerAccessoryPanel;
    }


    private JPanel getRightAccessoryPanel() {
        if ( rightAccessoryPanel == null ) {
            rightAccessoryPanel = new JPanel( new BorderLayout() );
            rightAccessoryPanel.setName("rightaccessorypanel");
        }
        return rightAccessoryPanel;
    }

    private JPanel getRightListAccessoryPanel() {
        if ( rightListAccessoryPanel == null ) {
            rightListAccessoryPanel = new JPanel( new BorderLayout() );
            rightListAccessoryPanel.setName("rightlistaccessorypanel");
        }
        return rightListAccessoryPanel;
    }
    private JScrollPane getLeftListScroll() {
        if (leftListScroll == null) {
            leftListScroll = new JScrollPane();
            leftListScroll.setViewportView(getLeftList());
        }
        return leftListScroll;
    }

    private JScrollPane getRightListScroll() {
        if (rightListScroll == null) {
            rightListScroll = new JScrollPane() {
                private static final long serialVersionUID = 5728492647701011928L;

                @Override
                public void paint(Graphics g) {
                    super.paint(g);
                    // When the right list is empty, a hint is drawn over the scroll pane after the
                    // normal painting.
                    if (getRightList().getModel().getSize() == 0) {
                        UIHelper.renderString(this, g, EMPTY_RIGHT_LIST_TEXT, Color.GRAY);
                    }
                }
            };
            rightListScroll.setViewportView(getRightList());
        }
        return rightListScroll;
    }

    protected JList getLeftList() {
        if (leftList == null) {
            leftList = new JList(leftListModel);
            leftList.setCellRenderer(new ItemListCellRenderer());
            leftList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            leftList.addListSelectionListener(listSelectionListener);
            leftList.setSelectionBackground(
                    UIHelper.grayscale(leftList.getSelectionBackground()) );
            leftList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                        // A double click with the left button adds the selected items, the same as
                        // pressing Add.
                        ADD_ACTION.actionPerformed(null);
                    }
                }
            });
        }
        return leftList;
    }

    protected JList getRightList() {
        if (rightList == null) {
            rightList = new JList(new DefaultListModel());
            rightList.setCellRenderer(new ItemListCellRenderer());
            // The Delete key on the right list runs the same removal as the Remove button,
            // including the confirmation dialog.
            rightList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteItems");
            rightList.getActionMap().put("deleteItems", REMOVE_ACTION);
            // Only a single contiguous interval can be selected here, which the move actions rely
            // on to treat the selection as one block.
            rightList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            rightList.addListSelectionListener(listSelectionListener);
            rightList.setSelectionBackground(
                    UIHelper.grayscale(rightList.getSelectionBackground()) );
        }
        return rightList;
    }

    protected JTextPane getHelpTextPane() {
        if (helpTextpane == null) {
            helpTextpane = UIHelper
                    .getHelpArea(DEFAULT_HELP_TEXT, UIHelper.getInfoBackgroundColor());
        }
        return helpTextpane;
    }



    /**
     * Returns the default help text that is shown when no item is selected. Override
     * this method to get the default help text corresponding to your application's
     * context. The returned value can be an HTML-formatted string.
     * @return The default help text that is shown when no item is selected.
     */
    public String getDefaultHelpText() {
        return defaultHelpText;
    }



    /**
     * Sets the default help text that is shown when no item is selected. 
     * The parameter can be an HTML-formatted string.
     * @param text The new default help text that is shown when no item is selected.
     */
    public void setDefaultHelpText(String text) {
        defaultHelpText = text;
        // The shown text is replaced only when nothing is selected in the left list. Otherwise the
        // selection's description stays until the selection changes.
        if ( getHelpTextPane().isVisible() && getLeftList().getSelectedIndex() == -1 ) {
            //update help text only if no item is selected in the left list and the help pane is visible
            getHelpTextPane().setText(text);
        }
    }

    /**
     * Returns the current accessory component if it is present,
     * otherwise returns null. The accessory component 
     * is placed below the <b>add</b> and <b>remove</b> buttons,
     * on the left-center side of the panel.
     * @return The current accessory component if it is present,
     * otherwise null. 
     */
    public Component getCenterAccessory() {
        return centerAccessory;
    }
    
    /**
     * Returns true if a component is added to the center portion of the panel,
     * otherwise false.
     * @return True if a component is added to the center portion of the panel,
     * otherwise false.
     */
    public boolean hasCenterAccessory() {
        return getCenterAccessory() != null;
    }
    
    /**
     * Sets the accessory component. 
     * The accessory component is placed below the <b>add</b> and <b>remove</b> buttons,
     * on the left-center side of the panel.
     * 
     * @param component The accessory component, or null if none.
     */
    public void setCenterAccessory( Component component ) {
        // The previous accessory is detached before it is replaced; passing null just removes it.
        if ( hasCenterAccessory() ) {
            getCenterAccessoryPanel().remove( getCenterAccessory() );
        }
        centerAccessory = component;
        if ( component != null ) {
            getCenterAccessoryPanel().add( component, BorderLayout.CENTER );
        }
    }

    
    /**
     * Returns the current accessory component if it is present,
     * otherwise returns null. The accessory component 
     * is placed below the <b>move up</b> and <b>move down</b> buttons,
     * on the far right side of the panel.
     * @return The current accessory component if it is present,
     * otherwise null. 
     */
    public Component getRightAccessory() {
        return rightAccessory;
    }
    
    /**
     * Returns true if a component is added to the right portion of the panel,
     * otherwise false.
     * @return True if a component is added to the right portion of the panel,
     * otherwise false.
     */
    public boolean hasRightAccessory() {
        return getRightAccessory() != null;
    }
    
    /**
     * Sets the accessory component. 
     * The accessory component is placed below the <b>move up</b> and <b>move down</b> buttons,
     * on the far right side of the panel.
     * @param component The accessory component, or null if none.
     */
    public void setRightAccessory( Component component ) {
        if ( hasRightAccessory() ) {
            getRightAccessoryPanel().remove( getRightAccessory() );
        }
        rightAccessory = component;
        if ( component != null ) {
            getRightAccessoryPanel().add( component, BorderLayout.CENTER );
        }
    }

    

    /**
     * Returns the current accessory component if it is present,
     * otherwise returns null. The accessory component 
     * is placed below the selected item list,
     * the content is resized as the selected items list is resized.
     * @return The current accessory component if it is present,
     * otherwise null. 
     */
    public Component getRightListAccessory() {
        return rightListAccessory;
    }
    
    /**
     * Returns true if a component is added to the right list portion of the panel (below that lists region),
     * otherwise false.
     * @return True if a component is added to the right list portion of the panel (below that lists region),
     * otherwise false.
     */
    public boolean hasRightListAccessory() {
        return rightListAccessory != null;
    }
    
    /**
     * Sets the accessory component. 
     * The accessory component is placed below the selected item list (the right list).
     * @param component The accessory component, or null if none.
     */
    public void setRightListAccessory( Component component ) {
        // The scroll pane and the accessory panel are removed so they can be added again with new
        // constraints. The right list takes rows 1 to 5 when an accessory occupies row 6, and rows
        // 1 to 6 otherwise.
        if ( hasRightListAccessory() ) {
            getRightListAccessoryPanel().remove( getRightListAccessory() );
            getMainPanel().remove( getRightListAccessoryPanel() );
            getMainPanel().remove( getRightListScroll() );
        }
        CellConstraints cc = new CellConstraints();
        rightListAccessory = component;
        if ( component != null ) {
            getRightListAccessoryPanel().add( component, BorderLayout.CENTER );
            getMainPanel().add( getRightListScroll(), cc.xywh(5, 1, 1, 5) );
            getMainPanel().add( getRightListAccessoryPanel(), cc.xy(5,6) );
        } else {
            getMainPanel().add( getRightListScroll(), cc.xywh(5, 1, 1, 6) );
        }
        // The components were re-added to a panel that may already be displayed, so the layout
        // must be recomputed.
        getMainPanel().validate();
    }



    /**
     * Adds some items to the available list: elements from this list can be selected for
     * further configuration.
     * @param items The item to be added to the available items list.
     * @see Item
     */
    public void addAvailableItems(Item ... items) {
        //all of them are added to the model
        for (Item item : items) {
            leftListModel.addElement(item);
        }
        //update filter
        updateLeftListFilter();
    }

    /**
     * Removes the items from the available items list.
     * @param items The item to be removed.
     */
    public void removeAvailableItems(Item ... items) {
        for (Item item : items) {
            leftListModel.removeElement(item);
        }
        updateLeftListFilter();
    }

    /**
     * Removes the items with the given ID's from the list.
     * @param ids The list of ID's of the item to be removed.
     */
    public void removeAvailableItems(String ... ids) {
        List<Item> itemsToRemove = new ArrayList<Item>(ids.length);
        List<String> idList = Arrays.asList(ids);
        // The unfiltered model is scanned so items hidden by the current filter are still found by
        // id.
        for (int i = 0; i < leftListModel.getUnfilteredSize(); i++) {
            Item item = leftListModel.getUnfilteredElementAt(i);
            if (idList.contains(item.getProperty("id") )) {
                itemsToRemove.add(item);
            }
        }
        // Collecting matches first and removing afterwards avoids changing the model while
        // iterating over it by index.
        if (!itemsToRemove.isEmpty() ) {
            removeAvailableItems(
                    itemsToRemove.toArray(new Item[itemsToRemove.size()]));
        }
    }
    
    /**
     * Removes all items from the available list.
     */
    public void clearAvailableItems() {
        // Elements are removed from the unfiltered model one at a time, always at index 0, until
        // none remain.
        while ( leftListModel.getUnfilteredSize() > 0 ) {
            leftListModel.removeUnfilteredElement(0);
        }
        updateLeftListFilter();
    }
    
    /**
     * Adds all specified items to the right list and listens to their property changes.
     * @param items The items to be added.
     * @see Item
     */
    public void addItems(Item ... items) {
        for (int i = 0; i < items.length; i++) {
            // Each added item is observed so that later edits fire ITEMS_CHANGED. removeItems
            // detaches the same listener.
            items[i].getPropertyChangeSupport().addPropertyChangeListener(
                itemPropertyListener);
            ((DefaultListModel)getRightList().getModel()).addElement(items[i]);
        }
        // The view scrolls so the newly appended items at the end are visible.
        getRightList().ensureIndexIsVisible( getRightList().getModel().getSize()-1 );
        //fire property change
        firePropertyChange(ITEMS_CHANGED, false, true);

    }

    private void updateLeftListFilter() {
        Set<String> tags = new HashSet<String>();
        //collect tags (from the left list's properties)
        for (int i = 0; i < getLeftList().getModel().getSize(); i++) {
            if ( getLeftList().getModel().getElementAt(i) instanceof Item ) {
                Item item = (Item) getLeftList().getModel().getElementAt(i);
                if ( item.getProperty("tags") instanceof String[] ) {
                    tags.addAll( Arrays.asList((String[])item.getProperty("tags") ));
                }
            }
        }
        
        //from filter as well, to make sure all of them are there
        for (int i = 0; i < getLeftListFilter().getModel().getSize(); i++) {
            if ( getLeftListFilter().getModel().getElementAt(i) instanceof String ) {
                tags.add( (String)getLeftListFilter().getModel().getElementAt(i) );
            }
        }
        
        //remove empty string
        tags.remove("");
        //sort
        List<String> list = new ArrayList<String>( tags );
        Collections.sort(list);
        //update filter content
        ((DefaultComboBoxModel)getLeftListFilter().getModel()).removeAllElements();
        for (String tag : list) {
            ((DefaultComboBoxModel)getLeftListFilter().getModel()).addElement(tag);
        }
        //set selection to empty string
        getLeftListFilter().setSelectedItem("");        
    }


    /**
     * Adds all specified items to the right list and listens to their property changes.
     * @param items The items to be added.
     * @see Item
     */
    public void addItems(List<Item> items) {
        addItems(items.toArray(new Item[items.size()]));
    }


    /**
     * Removes specified items from the list model.
     * @param items The array of items to be removed.
     */
    public void removeItems(Item ... items) {
        for (int i = 0; i < items.length; i++) {
            items[i].getPropertyChangeSupport().removePropertyChangeListener(
                itemPropertyListener);
            ((DefaultListModel)getRightList().getModel()).removeElement(items[i]);
        }
        //fire property change
        firePropertyChange(ITEMS_CHANGED, false, true);
    }

    public void removeItems(List<Item> items) {
        removeItems(items.toArray(new Item[items.size()]));
    }

    /**
     * Returns the array of items that corresponds to the right list's 
     * state. The resulting list contains the items that are clones of their original
     * instances, so you can later modify any values of the returned structures
     * and it is guaranteed that the list model of the panel will keep up its
     * previous state.
     * @return The clones of the items added to the list
     */
    public Item[] getItems() {
        Item[] items = new Item[getRightList().getModel().getSize()];
        for (int i = 0; i < items.length; i++) {
            // Clones are returned, so callers can modify them without changing the items in the
            // list.
            items[i] = ((Item)getRightList().getModel().getElementAt(i)).cloneItem();
        }
        return items;
    }


    /**
     * Return true if no items are added to the list.
     * @return True if no items are added to the list, false
     * otherwise.
     */
    public boolean isEmpty() {
        return getRightList().getModel().getSize()==0;
    }

    /**
     * @return The number of items added to the right list.
     */
    public int getItemCount() {
        return getRightList().getModel().getSize();
    }


    /**
     * Returns the {@link List list of items} that corresponds to the right list's 
     * state. The resulting list of items contains item clones of their originals,
     * so modifying it will not affect the internal state of the panel.
     * @return The a {@link List list of items} that corresponds to the right list's 
     * state
     * @see #getItems()
     */
    public List<Item> getItemList() {
        return Arrays.asList( getItems() );
    }

    /**
     * Clears the content of the right list. 
     */
    public void clear() {
        ((DefaultListModel)getRightList().getModel()).clear();
        firePropertyChange(ITEMS_CHANGED, false, true);
    }


    /**
     * Return true if the current configuration is valid: it means
     * that all the items included to the right list must be valid.
     * @return True if the current configuration is valid.
     */
    public boolean isValidConfiguration() {
        for (int i = 0; i < getRightList().getModel().getSize(); i++) {
            Item item = (Item) getRightList().getModel().getElementAt(i);
            if (!item.isValid() ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the visible content of the tag combo box.
     * @return The visible content of the tag combo box.
     */
    public String[] getTags() {
        String[] tags = new String[getLeftListFilter().getItemCount()];
        for (int i = 0; i < tags.length; i++) {
            // Returns every entry in the combo model, not only the entries currently matching the
            // typed text.
            tags[i] = getLeftListFilter().getItemAt(i).toString();
        }
        return tags;
    }
    
    /** 
     * Selects the given tag (if exists) in the left list filter.
     * @param tag The tag that should be selected. It must 
     * be one of the tags that are visible by calling {@link #getTags()}.
     */
    public void setTag(String tag) {
        // Tags are compared ignoring case, and the first match is selected. An unknown tag leaves
        // the selection unchanged, and a null tag throws a NullPointerException.
        for (int i = 0; i < getLeftListFilter().getItemCount(); i++) {
            if ( tag.equalsIgnoreCase(getLeftListFilter().getItemAt(i).toString()) ) {
                getLeftListFilter().setSelectedIndex(i);
                return;
            }
        }
    }

    
    public EditorProvider getEditorProvider() {
        return editorProvider;
    }
    
    public void setEditorProvider(EditorProvider editorProvider) {
        EditorProvider oldValue = getEditorProvider();
        this.editorProvider = editorProvider;
        firePropertyChange(EDITOR_PROVIDER, oldValue, editorProvider);
    }



    
    /**
     * Sets the configuration handler that handles the configuration loading
     * and saving. The object can be null if loading and saving is not possible,
     * and no method {@link #loadConfiguration(InputStream)} or {@link #saveConfiguration(OutputStream)} is
     * called.
     * @param handler The configuration handler, or null.
     */
    public void setConfigurationHandler(ConfigurationHandler handler) {
        ConfigurationHandler oldValue = getConfigurationHandler();
        this.handler = handler;
        firePropertyChange(CONFIGURATION_HANDLER, oldValue, handler);
    }
    
    /**
     * Returns the configuration processor that handles the configuration loading
     * and saving.
     * @return The {@link ConfigurationHandler} instance, or null if loading and saving are
     * not possible.
     */
    public ConfigurationHandler getConfigurationHandler() {
        return handler;
    }
    
    /**
     * Loads the configuration from the input stream by using the {@link ConfigurationHandler}
     * configuration handler that is set for this panel (see {@link #setConfigurationHandler(ConfigurationHandler)} method).
     * The current content of the right list is cleared first.
     * @param input The input stream which contains the serialized configuration.
     * You should close the stream after this method is invoked.
     * @return true if the loading was successful (a configuration handler is set and 
     * the {@link ConfigurationHandler#readConfiguration(InputStream)} method is called
     * on it), false otherwise.
     */
    public boolean loadConfiguration(InputStream input) {
        if ( handler != null ) {
            // The current configuration is cleared before reading. If readConfiguration throws,
            // the right list stays empty.
            clear();
            addItems(handler.readConfiguration(input) );
            return true;
        }
        return false;
    }
    
    /**
     * Saves the current configuration to the output stream by using a 
     * {@link ConfigurationHandler} that should be set by 
     * {@link #setConfigurationHandler(ConfigurationHandler)} method. 
     * @param output The output stream where the serialized configuration is 
     * written. You should flush and close the stream after the method is invoked.
     * @return true if the saving was successful (a proper configuration processor is
     * set and the {@link ConfigurationHandler#writeConfiguration(List, OutputStream)} method is
     * invoked), false otherwise.
     */
    public boolean saveConfiguration(OutputStream output) {
        if ( handler != null ) {
            // The handler receives clones, so it cannot change the items in the panel.
            handler.writeConfiguration(getItemList(), output);
            return true;
        }
        return false;
    }
    
}
