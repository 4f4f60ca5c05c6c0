package beldetia.alchemist.utils.transition;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.Timer;

/**
 * A strip that shows a resting component (a table header, or nothing) and, while the transition
 * is on (the mouse is over the panel it belongs to, see {@link AlchemistTransitionUtils}), a
 * toolbar in its place. With the effect enabled the new content fades in over a quarter of a
 * second.
 */
public class AlchemistTransitionPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final String REST = "rest";
    private static final String TOOLBAR = "toolbar";
    /**
     * 8 steps at 30 ms each take 240 ms, the quarter second of the fade.
     */
    private static final int STEPS = 8;

    private final CardLayout cards = new CardLayout();
    private final Timer timer;
    private boolean effectEnabled = true;
    private float alpha = 1f;

    /** A strip that is empty at rest and shows the toolbar during the transition. */
    public AlchemistTransitionPanel(JToolBar toolBar) {
        this(toolBar, new JPanel());
    }

    /** A strip that shows the header at rest and the toolbar during the transition. */
    public AlchemistTransitionPanel(JToolBar toolBar, Component rest) {
        setLayout(cards);
        // A non-opaque resting panel lets the strip's own background show while at rest.
        if (rest instanceof JPanel) {
            ((JPanel) rest).setOpaque(false);
        }
        add(rest, REST);
        add(toolBar, TOOLBAR);
        toolBar.setFloatable(false);
        toolBar.setOpaque(false);
        cards.show(this, REST);
        timer = new Timer(30, e -> {
            // Alpha rises by 1/8 per tick. The min keeps float rounding from going past 1.
            alpha = Math.min(1f, alpha + 1f / STEPS);
            if (alpha >= 1f) {
                ((Timer) e.getSource()).stop();
            }
            repaint();
        });
    }

    /** Switches to the toolbar. */
    public void startTransition() {
        show(TOOLBAR);
    }

    /** Switches back to the resting component. */
    public void startTransitionReversed() {
        show(REST);
    }

    private void show(String card) {
        cards.show(this, card);
        if (effectEnabled) {
            // Starts again from 0 even during a running fade, so a quick re-entry fades in anew.
            alpha = 0f;
            timer.restart();
        }
        repaint();
    }

    public boolean isEffectEnabled() {
        return effectEnabled;
    }

    public void setEffectEnabled(boolean enabled) {
        effectEnabled = enabled;
        if (!enabled) {
            timer.stop();
            // Alpha goes back to 1 so that switching the effect off mid-fade leaves the content
            // fully drawn.
            alpha = 1f;
            repaint();
        }
    }

    /** As high as the higher of the two contents, so the strip does not jump. */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        for (Component c : getComponents()) {
            d.height = Math.max(d.height, c.getPreferredSize().height);
        }
        return d;
    }

    @Override
    protected void paintChildren(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        // The alpha is applied to everything the children paint. At 0 they are invisible, at 1
        // they are unchanged.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        super.paintChildren(g2);
        g2.dispose();
    }
}
