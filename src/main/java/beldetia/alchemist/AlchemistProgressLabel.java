package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistIconFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * JLabel used for progress info of the alchemist dialog.
 * It includes a state and an area
 */
public class AlchemistProgressLabel extends JLabel {

    /**
     * serial version identifier
     */
    private static final long serialVersionUID = -2026203285204334201L;

    /**
     * Property key to be jumped to that property value in the alchemist
     */
    public static final String JUMP_TO_STEP = "JumpToStep";

    /**
     * Action of object
     */
    private final Action jumpAction;

    /**
     * Normal state
     */
    public static final String NORMAL = "normal";
    /**
     * Active state
     */
    public static final String ACTIVE = "active";
    /**
     * Done state
     */
    public static final String DONE = "done";
    /**
     * Disabled state
     */
    public static final String DISABLED = "disabled";

    /**
     * Actual state of button
     */
    private String state = NORMAL;

    /**
     * Label text for the step
     */
    private String text = null;

    /**
     * Icons by state
     */
    private final Map<String, Icon> iconMap = new HashMap<String, Icon>();

    /**
     * Step index sent as the ActionEvent id when the label is clicked.
     */
    private int id;

    /**
     * Constructor with text and step index.
     *
     * @param text Label text of progress
     * @param id step index
     */
    public AlchemistProgressLabel(String text, int id) {
        this(text, id, null);
    }

    /**
     * Constructor with text, step index and jump action.
     *
     * @param text Label text of progress
     * @param id step index
     * @param a action invoked when the label is clicked
     */
    public AlchemistProgressLabel(String text, int id, Action a) {
        super(text);

        this.jumpAction = a;
        this.text = text;
        this.id = id;
        // The state here is always the starting NORMAL, so the hand cursor shows exactly when an
        // action is given.
        setCursor(a != null && !state.equals(DISABLED) && !state.equals(ACTIVE) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        // NORMAL has no icon, so a normal label shows text only.
        iconMap.put(ACTIVE, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/active.gif"));
        iconMap.put(DONE, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/done.gif"));
        iconMap.put(DISABLED, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/disabled.gif"));

        this.setHorizontalTextPosition(SwingConstants.LEFT);
        this.setHorizontalAlignment(SwingConstants.LEFT);
        this.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        this.setOpaque(false);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                AlchemistProgressLabel.this.itemClicked();
            }
        });
        this.setForeground(Color.WHITE);
    }

    /**
     * Performs action assigned.
     */
    protected void itemClicked() {
        // Clicks on the active or disabled step do nothing, matching the cursor set in refresh.
        if (!state.equals(DISABLED) && !state.equals(ACTIVE) && jumpAction != null) {
            jumpAction.actionPerformed(new ActionEvent(this, id,
                    AlchemistProgressLabel.JUMP_TO_STEP));
        }
    }

    /**
     * Refresh progress state and visibility
     */
    private void refresh() {
        if (state != null) {
            Icon icon = iconMap.get(state);
            super.setIcon(icon);
            Font font = getFont();
            // Deriving from the current font keeps its family and size; only the weight changes.
            setFont(state.equalsIgnoreCase(ACTIVE) ? font.deriveFont(Font.BOLD)
                            : font.deriveFont(Font.PLAIN)
            );
            setCursor(jumpAction != null && !state.equals(DISABLED) && !state.equals(ACTIVE) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        }
    }

    /**
     * return object's state information string
     *
     * @return state info string
     */
    public String getState() {
        return state;
    }

    /**
     * Sets the state to the given text.
     *
     * @param state type text
     */
    public void setState(String state) {
        this.state = state;
        refresh();
    }

    /**
     * Get the icon for the current state
     *
     * @return icon for state or null in the defined state doesn't exist
     */
    public Icon getIcon() {
        return getIcon(state);
    }

    /**
     * Get the icon for the given state
     *
     * @param state of alchemist
     * @return icon of this state
     */
    public Icon getIcon(String state) {
        return ((state != null) ? iconMap.get(state) : null);
    }

    /**
     * Set the icon for the default state
     *
     * @param icon an Icon for the actual state
     */
    public void setIcon(Icon icon) {
        // This overrides JLabel.setIcon, so the icon is stored for the current state instead of
        // being set directly.
        setIcon(icon, state);
    }

    /**
     * Set the icon for a defined state
     *
     * @param icon  an Icon for the defined state
     * @param state name of state (NORMAL, ACTIVE, DONE, DISABLED)
     */
    public void setIcon(Icon icon, String state) {
        if (state != null) {
            iconMap.put(state, icon);
            refresh();
        }
    }

    /**
     * If we use container for all labels, allow shrink
     *
     * @param b boolean for shrink
     */
    public void setCollapsed(boolean b) {
        // Collapsed labels show a single dot; the saved text is restored when expanded.
        setText(b ? "." : text);
    }
}
