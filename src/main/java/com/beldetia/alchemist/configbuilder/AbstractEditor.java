/*
 * Builds a panel with an editable bold title field above a component supplied by the subclass, and
 * keeps the title text in step with the edited item's name property. getEditorComponent(T) binds
 * an item: it loads the name into the title with the document listener detached, sets editability,
 * stores the item, calls prepareEditor and returns the lazily built main panel. While the item is
 * renamable, each title edit is written into the item, Enter keeps the text and Escape restores
 * the name captured on focus gain. Mouse, focus and paint hooks switch between a plain and a
 * framed border and draw an edit icon after the text while unfocused.
 */
package com.beldetia.alchemist.configbuilder;

import com.beldetia.alchemist.utils.UIHelper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Abstract implementation of the {@link Editor} interface.
 */
public abstract class AbstractEditor<T extends Item> implements Editor<T> {

    /**
     * Padding used when the title is neither hovered nor focused; the listeners compare borders by
     * reference, so only this instance counts as the default state.
     */
    protected static final Border DEFAULT_TITLE_BORDER = BorderFactory.createEmptyBorder(6, 6, 2, 6);
    /**
     * Insets add up to the default border's: top 4+1+1=6, left and right 6, bottom 0+1+1=2, so
     * switching borders frames the text without moving it.
     */
    protected static final Border FOCUSED_EDITABLE_TITLE_BORDER = BorderFactory
                    .createCompoundBorder(BorderFactory.createMatteBorder(4,
                                                                          4,
                                                                          0,
                                                                          4,
                                                                          UIManager
                                                                                  .getColor("Panel.background")),
                                          BorderFactory.createCompoundBorder(BorderFactory
                                                  .createLineBorder(Color.GRAY),
                                                                             BorderFactory
                                                                                     .createEmptyBorder(1,
                                                                                                        1,
                                                                                                        1,
                                                                                                        1)));
    /**
     * Icon painted just after the title text to signal that the name can be edited.
     */
    protected static final Image EDIT_IMAGE = UIHelper
            .getImage("/com/beldetia/alchemist/configbuilder/ui/edit.png");

    /**
     * Built once by getMainPanel and returned for every item.
     */
    protected JPanel mainPanel = null;
    protected JTextField editorTitle = null;
    protected JScrollPane scrollPane = null;

    /**
     * Stays null while a new item is being loaded, so the listeners and setItemName ignore text
     * changes made during the switch.
     */
    private T item = null;
    /**
     * Name captured when the title gains focus; Escape puts it back.
     */
    private String lastItemName = null;

    protected JPanel getMainPanel() {
        if (mainPanel == null) {
            // One growing column; rows are the title at minimum height, a 4dlu gap, then the
            // editor component filling the rest.
            mainPanel = new JPanel(new FormLayout("fill:default:grow", "min, 4dlu, fill:default:grow"));
            CellConstraints cc = new CellConstraints();

            mainPanel.add(getEditorTitle(), cc.xy(1, 1));
            // The subclass component is fetched only once, when the panel is first built.
            mainPanel.add(getEditorComponent(), cc.xy(1, 3));
        }
        return mainPanel;
    }

    /**
     * @return Returns the editable text field shown on top of the editable
     *         component.
     */
    protected JTextField getEditorTitle() {
        if (editorTitle == null) {
            editorTitle = new JTextField() {

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    if (isRenamable(item) && !editorTitle.hasFocus()) {
                        // Draws on a copy of the graphics so the caller's context is left
                        // unchanged.
                        Graphics2D g2 = (Graphics2D) g.create();
                        // x is the text width plus 10 px; y centres the image then shifts it 2 px
                        // down, e.g. height 28 and icon 16 give (28-16)/2+2 = 8.
                        g2.drawImage(EDIT_IMAGE,
                                     SwingUtilities.computeStringWidth(getFontMetrics(getFont()),
                                                                       getText()) + 10,
                                     (getHeight()
                                             - EDIT_IMAGE.getHeight(null)) / 2 + 2,
                                     null);
                        g2.dispose();
                    }
                }
            };
            editorTitle.setFont(editorTitle.getFont().deriveFont(Font.BOLD));
            editorTitle.setBorder(DEFAULT_TITLE_BORDER);
            MouseAdapter adapter = new MouseAdapter() {

                @Override
                public void mouseExited(MouseEvent e) {
                    // Keeps the framed border while a renamable title has focus; otherwise leaving
                    // the field restores the plain one.
                    if ((!isRenamable(item) || !editorTitle.hasFocus())
                            && editorTitle.getBorder() != DEFAULT_TITLE_BORDER) {
                        editorTitle.setBorder(DEFAULT_TITLE_BORDER);
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    if (isRenamable(item)
                            && editorTitle.getBorder() != FOCUSED_EDITABLE_TITLE_BORDER) {
                        editorTitle.setBorder(FOCUSED_EDITABLE_TITLE_BORDER);
                    }
                }

                // Also registered as a motion listener, so the hover check runs on every move, not
                // only on entry.
                @Override
                public void mouseMoved(MouseEvent e) {
                    // event listener for hover effect

                    mouseEntered(e);
                }
            };

            editorTitle.addMouseListener(adapter);
            editorTitle.addMouseMotionListener(adapter);
            editorTitle.addFocusListener(new FocusAdapter() {

                @Override
                public void focusGained(FocusEvent e) {
                    // Records the current name before editing; String.valueOf turns a missing name
                    // into "null".
                    if (item != null && isRenamable(item)
                            && editorTitle.getBorder() != FOCUSED_EDITABLE_TITLE_BORDER) {
                        editorTitle.setBorder(FOCUSED_EDITABLE_TITLE_BORDER);
                    }
                    if (item != null) {
                        lastItemName = String.valueOf(item.getProperty(Item.NAME));
                    } else {
                        lastItemName = null;
                    }
                    // Opaque while focused so the field background shows; repaint also hides the
                    // icon.
                    editorTitle.setOpaque(true);
                    editorTitle.repaint();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    // Focus loss always restores the plain border, even if the pointer is still
                    // over the field.
                    if (editorTitle.getBorder() != DEFAULT_TITLE_BORDER) {
                        editorTitle.setBorder(DEFAULT_TITLE_BORDER);
                    }

                    // Transparent again so the title blends into the panel; repaint brings the
                    // icon back.
                    editorTitle.setOpaque(false);
                    editorTitle.repaint();
                }
            });
            editorTitle.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent e) {
                    if (item != null && isRenamable(item)) {
                        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                            // Moving focus to the panel fires focusLost; the name was already
                            // written by the document listener as the user typed.
                            getMainPanel().requestFocusInWindow();
                            lastItemName = editorTitle.getText();

                        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                            // Setting the text fires the document listener, and setItemName then
                            // writes the restored name again directly.
                            editorTitle.setText(lastItemName);
                            setItemName(lastItemName);
                            getMainPanel().requestFocusInWindow();
                        }
                    }
                }
            });
            // Starts transparent, matching the unfocused state.
            editorTitle.setOpaque(false);
        }

        return editorTitle;
    }

    /**
     * Every insert, removal or attribute change writes the whole title text as the name, e.g.
     * typing "ab" sets "a" then "ab"; setItemName drops it unless an item is bound and renamable.
     */
    private final DocumentListener documentListener = new DocumentListener() {

        @Override
        public void removeUpdate(DocumentEvent e) {
            setItemName(editorTitle.getText());
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            setItemName(editorTitle.getText());
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            setItemName(editorTitle.getText());
        }
    };

    @Override
    public Component getEditorComponent(T item) {
        // Unbinding the old item first means nothing below can rename it.
        this.item = null;
        // Detaching the listener keeps the text load from calling setItemName.
        getEditorTitle().getDocument().removeDocumentListener(documentListener);
        getEditorTitle().setText(String.valueOf(item.getProperty(Item.NAME)));
        getEditorTitle().getDocument().addDocumentListener(documentListener);
        getEditorTitle().setEditable(isRenamable(item));
        // Resets the border in case the previous item left the framed one in place.
        getEditorTitle().setBorder(BorderFactory.createEmptyBorder(6, 6, 2, 6));
        // Bound before prepareEditor so the subclass and listeners see the new item.
        this.item = item;
        prepareEditor(item);
        return getMainPanel();
    }

    /**
     * @return Returns the component showing the element editor fields.
     */
    protected abstract JComponent getEditorComponent();

    /**
     * Sets up the editor Component
     */
    protected abstract void prepareEditor(T item);

    /**
     * Return true only if the item can be renamed on the fly in the editor.
     */
    protected boolean isRenamable(Item item) {
        // True for Boolean.TRUE or any value whose string form is "true" in any case, such as
        // "TRUE"; null becomes "null" and gives false.
        Object value = item.getProperty(Item.RENAMABLE);
        return value instanceof Boolean && (Boolean) value
                || Boolean.parseBoolean(String.valueOf(value));
    }

    protected void setItemName(String name) {
        // Setting the property goes through the item, which fires a property change for listeners.
        if (item != null && isRenamable(item)) {
            item.setProperty(Item.NAME, name);
        }
    }
}
