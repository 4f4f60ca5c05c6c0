/*
 * Attaches code completion to a styled text pane. The constructor builds a pane that paints a
 * centred grey hint while it is empty and shows item descriptions as tooltips, and installs an
 * editor kit whose documents are ChemTermDocument instances listening to the caret. One shared key
 * listener and one shared mouse listener, set on both the pane and the popup list, open an
 * undecorated popup window that holds a sorted list of matching Completable items above a help
 * pane. While the list has focus, typed characters are forwarded into the pane's document and the
 * list is filtered again. Accepting an item replaces the partial word before the caret with the
 * item's name or macro, adding "()" to functions, and then disposes the popup. The pane is held
 * only through a weak reference, so methods read it through getTextPane and skip their work when
 * it returns null.
 */
package beldetia.marvin.util.codeassist;

import beldetia.nfunk.jep.ParseException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledEditorKit;

/**
 * GUI class
 *
 */
public class CodeAssist {

    /**
     * Help text which should be shown in {@link JTextPane} when it is empty.
     */
    static final String DEFAULT_HELPTEXT = "Type your Chemical Terms here.\nPress <ctrl> and <space> to get a list of available commands.";

    // default popup size
    private static final int DEFAULT_WIDTH = 320;
    /**
     * Together with DEFAULT_WIDTH this is the preferred size of the list scroll pane, which
     * popupWindow.pack() then uses to size the popup.
     */
    private static final int DEFAULT_HEIGHT = 150;

    // images of Completable types
    static final ImageIcon fuctionIcon = new ImageIcon(
            CodeAssist.class.getResource("images/builtin.gif"));
    /**
     * The list renderer picks one of these icons by CompletableType: FUNCTION gets fuctionIcon,
     * PLUG_IN gets pluginIcon and USER_DEFINED gets userdefinedIcon. Any other type, such as
     * CONSTANT, is drawn without an icon.
     */
    static final ImageIcon pluginIcon = new ImageIcon(
            CodeAssist.class.getResource("images/plugin.gif"));
    static final ImageIcon userdefinedIcon = new ImageIcon(
            CodeAssist.class.getResource("images/userdefined.gif"));

    // associated text pane
    private final WeakReference<JTextPane> textPaneReference;

    // popup ui components
    private JPanel popupContent;
    /**
     * This is null whenever no popup is showing. The listeners test it to decide whether a new
     * popup may be opened, and hideWindow sets it back to null after disposing the window.
     */
    private Window popupWindow = null;
    /**
     * The help pane and the popup list are created lazily by their getters, so code reads them
     * through getHelpPane() and getPopupList() and never through these fields.
     */
    private JEditorPane helpPane = null;
    private JList popupList = null;

    // listeners for code completion support
    private KeyListener globalKeyListener = null;
    /**
     * A single instance serves both the text pane and the popup list; the handler tells them apart
     * by the event source.
     */
    private MouseListener globalMouseListener = null;

    // name of constant prefix like #
    private String prefix = null;

    // ui componentes and layout of popup list
    private JScrollPane listScrollPane = null;
    private JScrollPane helpScrollPane = null;

    // data source of the completable items
    private final CodeAssistDataProvider dataProvider;

    /**
     * When this is true, pressing a plain letter key in the pane opens the popup without
     * ctrl+space.
     */
    private boolean autoPopup = false;
    /**
     * Expert mode expands each DefaultCompletable into one list entry per parameter signature,
     * renders entries with toString instead of toSimpleString, and is passed on to the help text
     * builder.
     */
    private boolean expertMode = false;

    /**
     * If prefix is non-null, completion only opens when the whole pane text starts with it, and it
     * is stripped from a word that begins at offset 0. helpText is the grey hint painted while the
     * pane is empty; when it is null, no hint is painted.
     */
    CodeAssist(CodeAssistDataProvider dataProvider, final String prefix,
            final String helpText, boolean expertMode) {

        this.prefix = prefix;
        this.expertMode = expertMode;

        // Anonymous pane subclass that adds hint painting and tooltips that look up the word under
        // the mouse.
        final JTextPane textPane = new JTextPane() {

            private static final long serialVersionUID = -4935696358622718118L;


            @Override
            protected void paintComponent(Graphics g) {

                super.paintComponent(g);
                // The hint is drawn after super.paintComponent, so it sits on top of the painted
                // background, and only while the document holds no text.
                if (helpText != null && getText().length() == 0) {
                    // Drawing happens on a copy of the graphics context, so the grey colour does
                    // not leak into later painting; the copy is disposed after the loop.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setColor(Color.GRAY);

                    String text[] = helpText.split("\n");

                    // Line spacing is the line-metrics height of the whole hint text plus 5
                    // pixels.
                    float height = getFontMetrics(getFont())
                            .getLineMetrics(helpText, g2).getHeight() + 5f;
                    // This centres the block vertically. For example, a pane height of 100 with
                    // two lines of height 20 gives top = (100 - 40) / 2 = 30, so the baselines
                    // fall at 30 and 50.
                    float top = (getHeight() - (text.length * height)) / 2f;

                    for (int i = 0; i < text.length; i++) {
                        // Each line is centred on its own width; the division by 2 is integer
                        // division, done before the result becomes a float.
                        float left = (getWidth() - getFontMetrics(getFont())
                                .stringWidth(text[i])) / 2;
                        g2.drawString(text[i], left, top + (i * height));
                    }

                    g2.dispose();
                }
            }


            @Override
            public String getToolTipText(MouseEvent event) {

                // viewToModel maps the mouse point to the nearest character offset in the
                // document.
                int charIndex = viewToModel(event.getPoint());
                String word = getWordContainsPosition(charIndex);
                String help = null;

                // An empty word leaves help null, and a null tooltip text makes Swing show no
                // tooltip.
                if (word.length() > 0) {
                    Iterator<Completable> iterator = dataProvider
                            .getItemIterator();

                    // The search stops at the first item whose name equals the word, ignoring
                    // case.
                    while (iterator.hasNext() && help == null) {
                        Completable item = iterator.next();

                        if (item.getName().equalsIgnoreCase(word)) {
                            help = item.getDescription();

                            if (item instanceof DefaultCompletable) {
                                String img = ((DefaultCompletable) item)
                                        .getImageTag();

                                // With an image tag, the tooltip becomes HTML with a bold centred
                                // name, the image and the description. Without one, the plain
                                // description is shown.
                                if (img.length() > 0) {
                                    help = "<html><body><center><b>"
                                            + item.getName() + "</b></center>"
                                            + "<br>" + img
                                            + "<br><center>"
                                            + help + "</center></body></html>";
                                }
                            }
                        }
                    }
                }

                return help;
            }
        };

        // A weak reference keeps this assist from holding the pane alive. It must be set before
        // setEditorKit below, because createDefaultDocument reads the pane back through
        // getTextPane.
        this.textPaneReference = new WeakReference(textPane);

        this.dataProvider = dataProvider;

        // Every default document made by this kit is a ChemTermDocument built from the same data
        // provider and prefix.
        EditorKit editorKit = new StyledEditorKit() {

            private static final long serialVersionUID = -5603397288488848353L;


            @Override
            public Document createDefaultDocument() {

                ChemTermDocument doc = new ChemTermDocument(dataProvider, prefix);
                // This runs when setEditorKit installs a fresh document. The reference is already
                // set by then, so the new document is registered as a caret listener of the pane.
                JTextPane textPane = getTextPane();
                if (textPane != null) {
                    textPane.addCaretListener(doc);
                }
                return doc;
            }
        };

        textPane.setEditorKit(editorKit);

        // These are the same listener instances that getPopupList attaches to the list, so both
        // components share one handler of each kind.
        textPane.addKeyListener(getGlobalKeyListener());
        textPane.addMouseListener(getGlobalMouseListener());

        // Registering is needed because the pane has no tooltip text set; without it the
        // getToolTipText override would not be consulted.
        ToolTipManager.sharedInstance().registerComponent(textPane);
    }

    // //////////////////////////////////////////////////////////////////
    // user interface helper methods
    // //////////////////////////////////////////////////////////////////

    /**
     * Getter of component in {@link #popupWindow}.
     * 
     * @return A {@link JPanel} which has the {@link #getListScrollPane()} and
     *         {@link #getHelpScrollPane()}.
     */
    private JPanel getPopupContent() {

        // Built once and reused for every popup. The item list goes on top and the help pane below
        // it.
        if (popupContent == null) {
            popupContent = new JPanel();
            popupContent.setLayout(new BorderLayout());

            popupContent.add(getListScrollPane(), BorderLayout.NORTH);
            popupContent.add(getHelpScrollPane(), BorderLayout.SOUTH);
        }

        return popupContent;
    }

    /**
     * Getter of the {@link #popupList} which holds items to complete. If it is
     * null then it initializes items and adds {@link #globalMouseListener} and
     * {@link #globalKeyListener} to it.
     * 
     * @return A {@link JList} which holds the completable items.
     */
    private JList getPopupList() {

        // Built once; later popups reuse it and only its data is replaced by setList.
        if (popupList == null) {
            popupList = new JList();
            // The list must be focusable, because showList moves focus to it so that key events
            // reach keyTyped there.
            popupList.setFocusable(true);
            popupList.addMouseListener(getGlobalMouseListener());
            popupList.addKeyListener(getGlobalKeyListener());
            popupList.setCellRenderer(new DefaultListCellRenderer() {

                private static final long serialVersionUID = 8921012746315349556L;


                @Override
                public Component getListCellRendererComponent(JList list,
                        Object value, int index, boolean isSelected,
                        boolean hasFocus) {
                    JLabel label =
                            (JLabel) super.getListCellRendererComponent(list,
                                    value, index, isSelected, hasFocus);

                    if (value instanceof Completable) {

                        // In normal mode a DefaultCompletable shows its short form. Sorting in
                        // setList still uses toString, so the order follows the full text.
                        if (expertMode == false
                                && value instanceof DefaultCompletable) {
                            label.setText(((DefaultCompletable) value)
                                    .toSimpleString());
                        }

                        Completable.CompletableType type =
                                ((Completable) value).getType();
                        ImageIcon newIcon = null;

                        if (type == Completable.CompletableType.FUNCTION) {
                            newIcon = fuctionIcon;
                        } else if (type == Completable.CompletableType.PLUG_IN) {
                            newIcon = pluginIcon;
                        } else if (type == Completable.CompletableType.USER_DEFINED) {
                            newIcon = userdefinedIcon;
                        }

                        label.setIcon(newIcon);
                    }

                    return label;
                }
            });

            popupList.addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent e) {

                    // refreshHelp reads the selected value, so it only runs while an item is
                    // selected.
                    if (popupList.getSelectedIndex() != -1) {
                        refreshHelp();
                    }
                }
            });

            popupList.addFocusListener(new FocusAdapter() {

                @Override
                public void focusLost(FocusEvent e) {

                    // Losing focus, for example by clicking back into the pane, closes the popup.
                    hideWindow();
                }
            });
        }

        return popupList;
    }

    /**
     * Getter of the scroll list of code completable items.
     * 
     * @return A {@link List} scroll pane.
     */
    private JScrollPane getListScrollPane() {

        if (listScrollPane == null) {
            listScrollPane = new JScrollPane();
            // The scroll pane's preferred size is what pack() uses to size the list part of the
            // popup.
            listScrollPane.setViewportView(getPopupList());
            listScrollPane.setPreferredSize(new Dimension(DEFAULT_WIDTH,
                    DEFAULT_HEIGHT));
        }

        return listScrollPane;
    }

    /**
     * Getter of the scroll pane help text.
     * 
     * @return A {@link JScrollPane} which contains a help text.
     */
    private JScrollPane getHelpScrollPane() {

        if (helpScrollPane == null) {
            helpScrollPane = new JScrollPane();
            // The help pane never takes focus, because focus leaving the list would close the
            // popup.
            helpScrollPane.setFocusable(false);
            helpScrollPane.setHorizontalScrollBarPolicy(
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            helpScrollPane.setVerticalScrollBarPolicy(
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            helpScrollPane.setViewportView(getHelpPane());
            listScrollPane.setPreferredSize(new Dimension(DEFAULT_WIDTH,
                    DEFAULT_HEIGHT));
        }

        return helpScrollPane;
    }

    /**
     * Getter of the help information for completable items in this document.
     * 
     * @return A {@link JEditorPane} which contains descriptions of
     *         {@link Completable} items.
     */
    private JEditorPane getHelpPane() {

        if (helpPane == null) {
            // The description field comes from CompletableDisplayHelper, which also produces the
            // text that refreshHelp puts in it.
            helpPane = CompletableDisplayHelper.createDescriptionField();
        }

        return helpPane;
    }

    // //////////////////////////////////////////////////////////////////
    // Listener methods
    // //////////////////////////////////////////////////////////////////
    private KeyListener getGlobalKeyListener() {

        if (globalKeyListener == null) {
            globalKeyListener = new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent e) {

                    // keyPressed only acts on the text pane, and only while no popup is open; keys
                    // typed in the popup list are handled in keyTyped.
                    JTextPane textPane = getTextPane();
                    // listen only in textEditor
                    if (e.getComponent() == textPane && popupWindow == null) {
                        if (e.isControlDown()
                                && e.getKeyCode() == KeyEvent.VK_SPACE) {
                            // The event is consumed so that ctrl+space does not also reach the
                            // pane's own key handling.
                            e.consume();
                            showList();
                        } else if (autoPopup) {
                            // In auto mode only ASCII letters open the list, and setList is queued
                            // to fill it again after the events already waiting are handled.
                            if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                                final String key = String.valueOf(e.getKeyChar());
                                if (key.matches("[a-zA-Z]")) {
                                    showList();
                                    SwingUtilities.invokeLater(new Runnable() {

                                        public void run() {

                                            setList();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }


                @Override
                public void keyTyped(KeyEvent e) {

                    JTextPane textPane = getTextPane();
                    // This branch handles keys typed while the popup list has focus. It replays
                    // editing keys into the pane's document, so the user can keep typing with the
                    // list open.
                    if (e.getComponent() != textPane) {
                        // popup-be beepel
                        try {
                            if (e.getKeyChar() == '\n') {
                                // Enter accepts the current list selection.
                                acceptSelection();
                            } else if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                                hideWindow();
                            } else {
                                if (e.getKeyChar() == '\b') {
                                    // Backspace deletes the character before the caret. At offset
                                    // 0 the remove call throws BadLocationException, which the
                                    // catch below ignores.
                                    textPane.getDocument().remove(
                                            textPane.getCaretPosition() - 1, 1);
                                } else if (e.getKeyChar() == '\u007F') { // DEL
                                    // DEL deletes the character after the caret.
                                    textPane.getDocument().remove(
                                            textPane.getCaretPosition(), 1);
                                } else {
                                    // Any other character is inserted at the caret, as if typed
                                    // into the pane.
                                    textPane.getDocument().insertString(
                                            textPane.getCaretPosition(),
                                            String.valueOf(e.getKeyChar()),
                                            null);
                                }
                                // The list is filtered again against the new word. When setList
                                // finds no match, it returns false and the old entries stay.
                                if (popupWindow != null) {
                                    setList();
                                }
                            }
                        } catch (BadLocationException e1) {
                        }
                    }
                }
            };
        }

        return globalKeyListener;
    }

    private MouseListener getGlobalMouseListener() {

        if (globalMouseListener == null) {
            globalMouseListener = new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {

                    // A double left-click on the list accepts the clicked item. A right-click in
                    // the pane opens the list when no popup is showing.
                    if (e.getSource() == getPopupList()) {
                        if (e.getButton() == MouseEvent.BUTTON1
                                && e.getClickCount() == 2) {
                            acceptSelection();
                        }
                    } else if (e.getSource() == getTextPane()
                            && popupWindow == null
                            && e.getButton() == MouseEvent.BUTTON3) {
                        showList();
                    }
                }
            };
        }

        return globalMouseListener;
    }

    // //////////////////////////////////////////////////////////////////
    // Helper methods for handling the popup appearence
    // //////////////////////////////////////////////////////////////////
    private boolean setList() {

        // Filters the provider's items by the partial word before the caret, fills the list and
        // selects the first entry. It returns false, leaving the list as it was, when nothing
        // matches.
        String word = getCurrentWord();
        List<Completable> tmpItems = new LinkedList<Completable>();

        // In Molecule Constant list show only Constants
        String currentFuctionName = getCurrentFunctionName();
        // Inside the brackets of match or matchCount only CONSTANT items are offered. Everywhere
        // else constants are left out.
        if (currentFuctionName.equalsIgnoreCase("match")
                || currentFuctionName.equalsIgnoreCase("matchCount")) {
            Iterator<Completable> iterator = dataProvider.getItemIterator();
            while (iterator.hasNext()) {
                Completable item = iterator.next();
                String name = item.getName();

                if (item.getType() == Completable.CompletableType.CONSTANT) {
                    // This is a prefix test over the first min(word, name) characters, ignoring
                    // case. Word "log" matches name "logP", because "log" equals "log". Word "ab"
                    // does not match name "a", because "a" is compared with "ab".
                    if (word == ""
                            || name.substring(
                                    0,
                                    word.length() > name.length() ? name
                                            .length() : word.length())
                                    .equalsIgnoreCase(word)) {
                        tmpItems.add(item);
                    }
                }
            }

        } else {
            Iterator<Completable> iterator = dataProvider.getItemIterator();
            while (iterator.hasNext()) {
                Completable item = iterator.next();
                String name = item.getName();

                if (item.getType() != Completable.CompletableType.CONSTANT
                        && (word == ""
                        || name.substring(
                                0,
                                word.length() > name.length() ? name.length()
                                        : word.length()).equalsIgnoreCase(word))) {

                    // In expert mode, each parameter set produced by ParamSetWalker becomes a
                    // separate cloned entry.
                    if (expertMode && item instanceof DefaultCompletable) {
                        // expert mode - add all signature variants
                        ParamSetWalker walker = new ParamSetWalker(
                                ((DefaultCompletable) item).getParameters());

                        while (walker.hasNext()) {
                            DefaultCompletable clone = ((DefaultCompletable) item)
                                    .cloneCompletable();
                            clone.setParameters(walker.next());
                            tmpItems.add(clone);
                        }

                    } else {
                        tmpItems.add(item);
                    }
                }
            }
        }

        // With no matches, the list is left untouched, and showList then does not open the popup.
        if (tmpItems.size() > 0) {
            getPopupList().removeAll();

            Completable[] items = tmpItems.toArray(new Completable[0]);

            // Entries are ordered by toString, ignoring case, whichever short or long form the
            // renderer shows.
            Arrays.sort(items, new Comparator<Completable>() {

                public int compare(Completable o1, Completable o2) {

                    return o1.toString().compareToIgnoreCase(o2.toString());
                }
            });

            getPopupList().setListData(items);
            // Selecting index 0 fires the selection listener, which fills the help pane for that
            // item.
            getPopupList().setSelectedIndex(0);

            SwingUtilities.invokeLater(new Runnable() {

                public void run() {

                    // The scroll to the top is deferred until the new data has been laid out.
                    getPopupList().scrollRectToVisible(new Rectangle(0, 0));
                }
            });

            return true;
        }

        return false;
    }

    private void showList() {

        JTextPane textPane = getTextPane();

        if (textPane != null) {

            // With a prefix set, no popup opens unless the pane text begins with it.
            if (prefix != null && !textPane.getText().startsWith(prefix)) {
                return;
            }

            if (!setList())
                return;
            // A single match is inserted at once, without showing a popup.
            if (getPopupList().getModel().getSize() == 1) {
                acceptSelection();
                return;
            }
            Point position;
            // The magic caret position can be null, for example when the text was set from a
            // string; the popup then anchors at the pane's top-left corner.
            if (textPane.getCaret().getMagicCaretPosition() != null) {
                position =
                        (Point) textPane.getCaret().getMagicCaretPosition()
                                .clone();
            } else {
                // textPane is initialized from string
                position = new Point(0, 0);
            }

            // The popup is a top-level Window, so the caret point is turned from pane coordinates
            // into screen coordinates.
            SwingUtilities.convertPointToScreen(position, textPane);
            int xpos = position.x;

            FontRenderContext context =
                    ((Graphics2D) textPane.getGraphics())
                            .getFontRenderContext();
            LineMetrics metrics =
                    textPane.getFont().getLineMetrics("g", context);

            // The popup is placed below the caret line, by the line height of "g" plus 5 pixels.
            int ypos = position.y + (int) metrics.getHeight() + 5;

            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

            // Korrekcio
            if (xpos < 0)
                xpos = 0;
            if (ypos < 0)
                ypos = 0;
            // These checks keep the popup on screen. With a screen width of 1280 and xpos 1100,
            // 1100 + 320 > 1280, so xpos becomes 960. Vertically the popup is assumed to be 300
            // pixels tall (DEFAULT_WIDTH - 20): with a screen height of 800 and ypos 600, ypos
            // becomes 500.
            if (xpos + DEFAULT_WIDTH > screen.width)
                xpos = screen.width - DEFAULT_WIDTH;
            if (ypos + DEFAULT_WIDTH - 20 > screen.height)
                ypos = screen.height - (DEFAULT_WIDTH - 20);

            // Each popup is a new Window owned by the pane's window, while the content panel
            // inside it is reused.
            popupWindow =
                    new Window(SwingUtilities.getWindowAncestor(textPane));
            popupWindow.setLayout(new BorderLayout());
            popupWindow.add(getPopupContent(), BorderLayout.CENTER);
            // The window starts with zero size, and pack() then sizes it to the content's
            // preferred size.
            popupWindow.setBounds(xpos, ypos, 0, 0);

            popupWindow.pack();
            popupWindow.setVisible(true);

            // Focus moves to the list after the window is shown, so keystrokes go to keyTyped;
            // from then on, losing focus closes the popup.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {

                    if (getPopupList().getModel().getSize() != 0) {
                        getPopupList().setSelectedIndex(0);
                    }

                    getPopupList().requestFocus();
                }
            });
        }
    }

    /**
     * Replaces the partial word before the caret with the selected item, then closes the popup in
     * every case.
     */
    private void acceptSelection() {

        JTextPane textPane = getTextPane();
        if (textPane != null) {

            try {
                String word = getCurrentWord();

                // getCurrentWord returns only the trailing word characters before the caret, so
                // this removes exactly the partly typed name.
                textPane.getDocument().remove(
                        textPane.getCaretPosition() - word.length(),
                        word.length());

                boolean bracketNeeded = true;

                // If the character right after the caret is already "(", no brackets are added.
                if (textPane.getText().length() > textPane.getCaretPosition()) {
                    bracketNeeded =
                            textPane.getText().charAt(
                                    textPane.getCaretPosition()) != '(';
                }

                // The cast needs a selection; setList always selects index 0 before the list is
                // shown or accepted directly.
                Completable item =
                        (Completable) getPopupList().getSelectedValue();

                // constants and user defined macros need no brackets
                if (item.getType() == Completable.CompletableType.CONSTANT
                        || item.getType() == Completable.CompletableType.USER_DEFINED) {
                    bracketNeeded = false;
                }

                // A user-defined item inserts its macro text instead of its name.
                if (item instanceof UserDefinedCompletable) {
                    // Macro with definition
                    textPane.getDocument().insertString(
                            textPane.getCaretPosition(),
                            ((UserDefinedCompletable) item).getMacro()
                                    + (bracketNeeded ? "()" : ""), null);
                } else {
                    textPane.getDocument().insertString(
                            textPane.getCaretPosition(),
                            item.getName() + (bracketNeeded ? "()" : ""), null);
                }

                // After insertString the caret sits after the inserted text. With "()" it steps
                // back one place, so the cursor lands between the brackets.
                textPane.setCaretPosition(bracketNeeded ? textPane
                        .getCaretPosition() - 1 : textPane.getCaretPosition());

            } catch (BadLocationException e) {
            }
        }
        hideWindow();
    }

    private void hideWindow() {

        // Disposal is deferred, so popupWindow stays non-null until this runnable runs on the
        // event thread.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                if (popupWindow != null) {
                    popupWindow.dispose();
                    popupWindow = null;
                }

                JTextPane textPane = getTextPane();
                if (textPane != null) {
                    // Focus goes back to the pane, so typing continues there after the popup
                    // closes.
                    textPane.requestFocus();
                }

            }
        });
    }

    private String getCurrentWord() {

        String word = "";

        JTextPane textPane = getTextPane();
        if (textPane != null) {

            // The word is taken as ending at the caret.
            word = getCurrentWord(textPane.getCaretPosition());
        }

        return word;
    }

    /**
     * Takes the text from the start of the caret's line up to the given position, removes the
     * prefix when the text starts at offset 0, and then drops leading characters until only word
     * characters remain. For example, "max(lo" becomes "lo". A BadLocationException leaves the
     * word empty.
     */
    private String getCurrentWord(int position) {

        String word = "";

        JTextPane textPane = getTextPane();
        if (textPane != null) {
            try {
                int startpos = position;
                int endpos = startpos;

                while (startpos > 0
                        && !textPane.getText(startpos - 1, 1).equalsIgnoreCase(
                                "\n")) {
                    startpos--;
                }

                word = textPane.getText(startpos, endpos - startpos);

                if (prefix != null && startpos == 0 && word.startsWith(prefix)) {
                    word = word.substring(prefix.length());
                }

            } catch (BadLocationException e) {

            }
        }

        // Each pass drops one leading character; an empty string matches \w*, so the loop always
        // ends.
        while (!Pattern.matches("\\w*", word)) {
            word = word.substring(1);
        }

        return word;
    }

    /**
     * Walks left from the caret, counting ")" up and "(" down, until it passes the unmatched
     * opening bracket, and returns the word that ends there. For "match(ab" with the caret at 8,
     * the scan stops at 5 and getCurrentWord(5) gives "match". With no open bracket the scan
     * reaches 0, and the result is "".
     */
    private String getCurrentFunctionName() {

        String word = "";

        JTextPane textPane = getTextPane();
        if (textPane != null) {
            try {
                int startpos = textPane.getCaretPosition();
                int counter = 1;

                while (startpos > 0 && counter != 0) {
                    if (textPane.getText(startpos - 1, 1).equalsIgnoreCase(")"))
                        counter++;
                    if (textPane.getText(startpos - 1, 1).equalsIgnoreCase("("))
                        counter--;
                    startpos--;
                }

                word = getCurrentWord(startpos);

            } catch (BadLocationException e) {

            }
        }

        return word;
    }

    private void refreshHelp() {

        // The help text is rebuilt for the selected item in the current expert mode.
        Completable term = (Completable) getPopupList().getSelectedValue();
        getHelpPane().setText(
                CompletableDisplayHelper.getFullDescription(term, expertMode));

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                // Scrolling to the top is deferred until the new text has been laid out.
                getHelpPane().scrollRectToVisible(new Rectangle(0, 0));
            }
        });
    }

    /**
     * Widens a substring around index, first to the left and then to the right, while it still
     * matches \w*, and steps back once it overshoots. The result is the word under the given
     * offset. A non-word character at index is returned on its own, and an offset outside the text
     * leaves "".
     */
    private String getWordContainsPosition(int index) {

        String word = "";
        int leftEnd = index;
        int rightEnd = 1;

        JTextPane textPane = getTextPane();
        if (textPane != null) {

            int length = textPane.getText().length();

            try {
                word = textPane.getText(index, 1);

                if (Pattern.matches("\\w*", word)) {
                    while (Pattern.matches("\\w*",
                            textPane.getText(leftEnd--, index - leftEnd))
                            && leftEnd >= 0) {
                        word = textPane.getText(leftEnd, index - leftEnd + 1);
                    }

                    while (!Pattern.matches("\\w*", word)) {
                        leftEnd++;
                        word = textPane.getText(leftEnd, index - leftEnd + 1);
                    }

                    if (leftEnd < 0) {
                        leftEnd = 0;
                    }

                    while (Pattern.matches("\\w*", word)
                            && index + rightEnd + 1 <= length) {
                        word =
                                textPane.getText(leftEnd, index - leftEnd + 1
                                        + rightEnd);
                        rightEnd++;
                    }

                    while (!Pattern.matches("\\w*", word)) {
                        rightEnd--;
                        word =
                                textPane.getText(leftEnd, index - leftEnd + 1
                                        + rightEnd);
                    }
                }

            } catch (BadLocationException e) {

            }

        }

        // The prefix is removed only when the word starts at offset 0, just as in getCurrentWord.
        if (prefix != null && leftEnd == 0 && word.startsWith(prefix)) {
            word = word.substring(prefix.length());
        }

        return word;
    }

    /**
     * Getter of attached {@link #textPaneReference} to this Assist.
     * 
     * @return The attached {@link JTextPane} or null if there is no attached
     *         textPane.
     */
    public JTextPane getTextPane() {

        // This returns null once the pane has been garbage collected, and every caller checks for
        // that.
        return textPaneReference.get();
    }

    /**
     * Getter of the completable data provider.
     * 
     * @return The data provider of this assist.
     */
    public CodeAssistDataProvider getDataProvider() {

        return dataProvider;
    }

    public boolean isAutoPopup() {

        return autoPopup;
    }

    public void setAutoPopup(boolean autoPopup) {

        this.autoPopup = autoPopup;
    }

    public boolean isExpertMode() {

        return expertMode;
    }

    public void setExpertMode(boolean expertMode) {

        this.expertMode = expertMode;
    }

    public void setFontSize(int size) {

        // The font size lives in the ChemTermDocument; a pane with any other document is left
        // unchanged.
        if (textPaneReference != null) {
            JTextPane pane = textPaneReference.get();

            if (pane != null && pane.getStyledDocument() instanceof ChemTermDocument) {
                ((ChemTermDocument) pane.getStyledDocument()).setFontSize(size);
            }
        }
    }

    public int getFontSize() {

        if (textPaneReference != null) {
            JTextPane pane = textPaneReference.get();

            if (pane != null && pane.getStyledDocument() instanceof ChemTermDocument) {
                return ((ChemTermDocument) pane.getStyledDocument())
                        .getFontSize();
            }
        }

        // 0 means there is no pane or its document is not a ChemTermDocument.
        return 0;
    }

    public void reloadCodeCompletionData() {

        // Only EvaluatorCodeAssistDataProvider can reload its data. A ParseException from the
        // reload is caught and not reported.
        if (dataProvider instanceof EvaluatorCodeAssistDataProvider) {
            try {
                ((EvaluatorCodeAssistDataProvider) dataProvider)
                        .reloadEvaluatorData();
            } catch (ParseException e) {
            }
        }
    }
}
