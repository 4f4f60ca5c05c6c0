package beldetia.clustering.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A slider with two thumbs that selects a range [minValue, maxValue] within
 * [minimum, maximum]; the dendrogram uses one per axis to zoom and pan. Dragging a thumb moves
 * that end, dragging between them moves the whole range.
 */
public class JDTSlider extends JComponent {

    private static final long serialVersionUID = 1L;
    private static final int THUMB = 8;
    private static final int THICKNESS = 14;

    private final int orientation;
    private int minimum;
    private int maximum;
    private int minValue;
    private int maxValue;
    private final EventListenerList listeners = new EventListenerList();

    /**
     * @param orientation SwingConstants.HORIZONTAL or VERTICAL
     * @param minimum the least value
     * @param maximum the greatest value
     * @param minValue the lower end of the range
     * @param maxValue the upper end of the range
     */
    public JDTSlider(int orientation, int minimum, int maximum, int minValue, int maxValue) {
        this.orientation = orientation;
        this.minimum = minimum;
        this.maximum = maximum;
        this.minValue = minValue;
        this.maxValue = maxValue;
        MouseAdapter drag = new MouseAdapter() {
            // lastValue is only used while the range is being dragged.
            private int grab = -1; // 0 lower thumb, 1 upper thumb, 2 range
            private int lastValue;

            @Override
            public void mousePressed(MouseEvent e) {
                int v = toValue(e);
                int lo = toPixel(JDTSlider.this.minValue);
                int hi = toPixel(JDTSlider.this.maxValue);
                int p = pos(e);
                // The thumbs take precedence over the range, and the lower thumb over the upper
                // one when both lie within THUMB pixels. A press outside the range sets -1, so the
                // drag is ignored.
                grab = Math.abs(p - lo) <= THUMB ? 0 : Math.abs(p - hi) <= THUMB ? 1 : (p > lo && p < hi ? 2 : -1);
                lastValue = v;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int v = toValue(e);
                if (grab == 0) {
                    // The lower end can't pass the upper one, and the upper can't pass the lower
                    // at the next branch.
                    setValues(Math.min(v, JDTSlider.this.maxValue), JDTSlider.this.maxValue);
                } else if (grab == 1) {
                    setValues(JDTSlider.this.minValue, Math.max(v, JDTSlider.this.minValue));
                } else if (grab == 2) {
                    int d = v - lastValue;
                    // The shift is clipped so the range keeps its width at the limits. For
                    // example, with limits 0..100 and a range of 80..95, a drag of +10 moves it to
                    // 85..100.
                    d = Math.max(d, JDTSlider.this.minimum - JDTSlider.this.minValue);
                    d = Math.min(d, JDTSlider.this.maximum - JDTSlider.this.maxValue);
                    setValues(JDTSlider.this.minValue + d, JDTSlider.this.maxValue + d);
                    lastValue = v;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                grab = -1;
            }
        };
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    /** Sets the greatest value; the range is clipped to it. */
    public void setMaximum(int maximum) {
        // The maximum never drops below the minimum; the range is then clipped to the new maximum.
        this.maximum = Math.max(maximum, minimum);
        setValues(Math.min(minValue, this.maximum), Math.min(maxValue, this.maximum));
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /** Sets both ends of the range (clipped to the limits) and tells the listeners. */
    public void setValues(int lo, int hi) {
        // This keeps minimum <= lo <= hi <= maximum. Listeners and repaint run only when an end
        // actually changes.
        lo = Math.max(minimum, Math.min(lo, maximum));
        hi = Math.max(lo, Math.min(hi, maximum));
        if (lo != minValue || hi != maxValue) {
            minValue = lo;
            maxValue = hi;
            ChangeEvent ev = new ChangeEvent(this);
            for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
                l.stateChanged(ev);
            }
            repaint();
        }
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    private boolean horizontal() {
        return orientation == SwingConstants.HORIZONTAL;
    }

    private int length() {
        // At least 1, so toValue never divides by zero on a tiny component.
        return Math.max(1, (horizontal() ? getWidth() : getHeight()) - 2 * THUMB);
    }

    private int pos(MouseEvent e) {
        return horizontal() ? e.getX() : e.getY();
    }

    private int toPixel(int v) {
        // At least 1, so an empty span (minimum == maximum) doesn't divide by zero.
        int span = Math.max(1, maximum - minimum);
        // The long product avoids overflow. For example, with width 116 the length is 100; with
        // limits 0..1000, the value 250 maps to pixel 8 + 250 * 100 / 1000 = 33.
        return THUMB + (int) ((long) (v - minimum) * length() / span);
    }

    private int toValue(MouseEvent e) {
        int span = maximum - minimum;
        // This can fall outside the limits when the mouse is past an end; setValues and the drag
        // clamps bring it back.
        return minimum + (int) ((long) (pos(e) - THUMB) * span / length());
    }

    @Override
    public Dimension getPreferredSize() {
        return horizontal() ? new Dimension(100, THICKNESS) : new Dimension(THICKNESS, 100);
    }

    @Override
    protected void paintComponent(Graphics g) {
        int lo = toPixel(minValue);
        int hi = toPixel(maxValue);
        g.setColor(getBackground() != null ? getBackground() : Color.LIGHT_GRAY);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(new Color(0x9db8d9));
        if (horizontal()) {
            g.fillRect(lo, 3, hi - lo, THICKNESS - 6);
            g.setColor(Color.DARK_GRAY);
            // Each thumb is centred on the pixel of its value.
            g.fillRect(lo - THUMB / 2, 1, THUMB, THICKNESS - 2);
            g.fillRect(hi - THUMB / 2, 1, THUMB, THICKNESS - 2);
        } else {
            g.fillRect(3, lo, THICKNESS - 6, hi - lo);
            g.setColor(Color.DARK_GRAY);
            g.fillRect(1, lo - THUMB / 2, THICKNESS - 2, THUMB);
            g.fillRect(1, hi - THUMB / 2, THICKNESS - 2, THUMB);
        }
    }
}
