package beldetia.alchemist.utils.transition;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * A scroll pane whose content fades into the background at its top and bottom edges where more
 * content lies beyond them. The vertical scroll bar is shown only during the transition (while
 * the mouse is over the panel it belongs to, see {@link AlchemistTransitionUtils}).
 */
public class AlchemistFadeScrollPane extends JScrollPane {

    private static final long serialVersionUID = 1L;

    private final int topFade;
    private final int bottomFade;

    /**
     * @param view the scrolled component
     * @param topFade height of the fade at the top edge, in pixels
     * @param bottomFade height of the fade at the bottom edge, in pixels
     */
    public AlchemistFadeScrollPane(Component view, int topFade, int bottomFade) {
        // Both bars start hidden. Only the vertical one is switched on by the transition.
        super(view, VERTICAL_SCROLLBAR_NEVER, HORIZONTAL_SCROLLBAR_NEVER);
        this.topFade = topFade;
        this.bottomFade = bottomFade;
        // Repaints on every scroll so that each fade appears or disappears as the view reaches an
        // end.
        getViewport().addChangeListener(e -> repaint());
    }

    /** Shows the vertical scroll bar (when the content is higher than the view). */
    public void startTransition() {
        setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_AS_NEEDED);
    }

    /** Hides the vertical scroll bar again. */
    public void startTransitionReversed() {
        setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
    }

    @Override
    protected void paintChildren(Graphics g) {
        // The fades are painted after the children so that they lie over the content.
        super.paintChildren(g);
        JViewport vp = getViewport();
        Component view = vp.getView();
        if (view == null) {
            return;
        }
        Color bg = vp.getBackground();
        // Same colour at alpha 0, so the gradient changes only in opacity, not in hue.
        Color clear = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0);
        int x = vp.getX();
        int y = vp.getY();
        int w = vp.getWidth();
        int h = vp.getHeight();
        int pos = vp.getViewPosition().y;
        // Painting goes to a copy of the Graphics, so the paint settings do not carry over to
        // later painting. The copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        // The top fade is drawn only when the view is scrolled down from the top.
        if (pos > 0 && topFade > 0) {
            g2.setPaint(new GradientPaint(0, y, bg, 0, y + topFade, clear));
            g2.fillRect(x, y, w, topFade);
        }
        // The bottom fade is drawn only when content continues below the view. For example,
        // position 100 with height 200 ends at 300, which is less than a view 400 high, so it
        // fades.
        if (pos + h < view.getHeight() && bottomFade > 0) {
            g2.setPaint(new GradientPaint(0, y + h - bottomFade, clear, 0, y + h, bg));
            g2.fillRect(x, y + h - bottomFade, w, bottomFade);
        }
        g2.dispose();
    }
}
