package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog drawn inside the application window (on its wait layer, over the disabled content):
 * a title bar with close and, if allowed, maximize buttons, a content pane with the layout given,
 * and a button per action below. Its parent lays nothing out, so the dialog keeps the bounds
 * {@link #pack()}, {@link #setCentered(AlchemistInnerDialog)} or maximizing give it.
 */
public class AlchemistInnerDialog extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JLabel title = new JLabel();
    private final JPanel contentPane;
    private final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final JButton maximizeButton = new JButton("\u25a1");
    private final JButton closeButton = new JButton("\u00d7");
    private Action closeAction;
    /**
     * Non-null exactly while maximized; holds the bounds to go back to.
     */
    private Rectangle normalBounds;
    /** Whether the dialog keeps itself centred; set by setCentered. */
    private boolean centered;
    /** The parent whose resizing the dialog follows. */
    private Container followed;

    /**
     * @param text the title
     * @param actions the actions of the buttons below the content
     * @param layout the layout of the content pane
     */
    public AlchemistInnerDialog(String text, Action[] actions, LayoutManager layout) {
        super(new BorderLayout());
        contentPane = new JPanel(layout);
        setBorder(BorderFactory.createLineBorder(Color.GRAY));
        JPanel titleBar = new JPanel(new BorderLayout());
        titleBar.setBackground(new Color(0xdde4ee));
        titleBar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 2));
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        titleBar.add(title, BorderLayout.CENTER);
        JPanel titleButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        titleButtons.setOpaque(false);
        // Not focusable, so clicking them does not take the focus from the content.
        for (JButton b : new JButton[] {maximizeButton, closeButton}) {
            b.setMargin(new java.awt.Insets(0, 4, 0, 4));
            b.setFocusable(false);
            titleButtons.add(b);
        }
        titleBar.add(titleButtons, BorderLayout.EAST);
        // Hidden until setMaximizable(true).
        maximizeButton.setVisible(false);
        maximizeButton.addActionListener(e -> {
            // normalBounds tells whether the dialog is maximized, so the button toggles.
            if (normalBounds == null) {
                maximize();
            } else {
                setNormal();
            }
        });
        closeButton.addActionListener(e -> {
            // A close action replaces hiding; it must hide the dialog itself if it should
            // disappear. The event source is the dialog.
            if (closeAction != null) {
                closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close"));
            } else {
                setVisible(false);
            }
        });
        add(titleBar, BorderLayout.NORTH);
        add(contentPane, BorderLayout.CENTER);
        add(buttonBar, BorderLayout.SOUTH);
        setText(text);
        setActions(actions);
    }

    /** A dialog without buttons below the content (set them with {@link #setActions(Action[])}). */
    public AlchemistInnerDialog(String text, LayoutManager layout) {
        this(text, new Action[0], layout);
    }

    /**
     * Makes a dialog showing the content (a component, or any other object as a text) with a
     * button per action.
     */
    public static AlchemistInnerDialog createCustomBox(String text, Object content, Action[] actions) {
        AlchemistInnerDialog d = new AlchemistInnerDialog(text, actions, new BorderLayout());
        // Content that is not a component is shown as text via String.valueOf, so null shows
        // "null".
        Component c = content instanceof Component ? (Component) content : new JLabel(String.valueOf(content));
        if (c instanceof JComponent) {
            ((JComponent) c).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        }
        d.getContentPane().add(c, BorderLayout.CENTER);
        // Sized here because the parent lays nothing out.
        d.pack();
        return d;
    }

    /**
     * Centres the dialog in its parent, now and whenever the parent is resized; a dialog not yet
     * added is centred when it is.
     */
    public static void setCentered(AlchemistInnerDialog d) {
        // The flag keeps a second call from adding another hierarchy listener.
        if (!d.centered) {
            d.centered = true;
            // Hierarchy changes, such as being added to a parent, centre the dialog again.
            d.addHierarchyListener(e -> d.center());
        }
        d.center();
    }

    private void center() {
        Container p = getParent();
        if (p == null) {
            return;
        }
        // A listener is added once for each new parent. Listeners left on former parents ignore
        // events, because followed no longer matches them.
        if (followed != p) {
            followed = p;
            p.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    if (followed != e.getComponent()) {
                        return;
                    }
                    // A maximized dialog fills the resized parent again; a normal one is
                    // recentred.
                    if (normalBounds != null) {
                        maximize();
                    } else {
                        center();
                    }
                }
            });
        }
        // A maximized dialog keeps its position at 0,0.
        if (normalBounds == null) {
            // A dialog never sized is packed first; otherwise it would be centred as a point.
            if (getWidth() == 0 || getHeight() == 0) {
                pack();
            }
            // Example: parent 800x600 and dialog 300x200 give (250, 200). A dialog larger than its
            // parent is pinned at 0 so the title bar stays reachable.
            setLocation(Math.max(0, (p.getWidth() - getWidth()) / 2), Math.max(0, (p.getHeight() - getHeight()) / 2));
        }
    }

    public JPanel getContentPane() {
        return contentPane;
    }

    /** Sets the title. */
    public void setText(String text) {
        title.setText(text);
    }

    /** Replaces the buttons below the content by one per action. */
    public void setActions(Action[] actions) {
        buttonBar.removeAll();
        for (Action a : actions) {
            buttonBar.add(new JButton(a));
        }
        // Hidden without actions, so no empty strip shows below the content.
        buttonBar.setVisible(actions.length > 0);
        // The buttons changed, so the layout is redone.
        revalidate();
    }

    /** Sets what the close button does (by default it hides the dialog). */
    public void setCloseAction(Action action) {
        closeAction = action;
    }

    /** Shows or hides the maximize button. */
    public void setMaximizable(boolean maximizable) {
        maximizeButton.setVisible(maximizable);
    }

    /** Sizes the dialog to its preferred size. */
    public void pack() {
        Dimension d = getPreferredSize();
        Dimension min = getMinimumSize();
        // Never smaller than the minimum size.
        setSize(Math.max(d.width, min.width), Math.max(d.height, min.height));
        // Lays out the children here, since the parent never lays out the dialog.
        validate();
    }

    private void maximize() {
        Container p = getParent();
        if (p != null) {
            // Saved only on the first call, so re-maximizing on a parent resize keeps the size to
            // restore.
            if (normalBounds == null) {
                normalBounds = getBounds();
            }
            setBounds(0, 0, p.getWidth(), p.getHeight());
            validate();
        }
    }

    /** Returns a maximized dialog to its size before. */
    public void setNormal() {
        if (normalBounds != null) {
            setBounds(normalBounds);
            // Cleared so the dialog counts as normal again.
            normalBounds = null;
            validate();
        }
    }
}
