package beldetia.marvin.space.monitor;

import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * A scene component that watches other components or their elements (atoms, whole molecules,
 * other monitors): labels, measurements and position controls. It collects a fixed number of
 * items; once full it follows them, and it is told through the association mechanism of
 * {@link GraphicComponent} when they move, hide or show.
 */
public abstract class Monitor extends GraphicComponent {

    /** Hit value of a pick on a monitor's 2D part: in front of anything drawn in 3D. */
    protected static final double PICK_IN_FRONT = -1.001;

    /**
     * Items are kept in the order they were selected, which is the order the measurement and the
     * drawn line use.
     */
    protected final List<ComponentElement> items = new ArrayList<>();
    private final int capacity;

    /** @param capacity the number of items the monitor watches */
    protected Monitor(int capacity) {
        this.capacity = capacity;
        modifiesOrigin = false;
    }

    /** Adds an element to watch; ignored once the monitor is full. */
    public void selectItem(ComponentElement ce) {
        // Null and surplus elements are dropped without calling itemsChanged.
        if (ce == null || isFull())
            return;
        items.add(ce);
        itemsChanged();
    }

    /**
     * Adds a whole component to watch: its current element (the component itself when it is
     * selected), or an element for the entire component.
     */
    public void selectItem(GraphicComponent gc) {
        ComponentElement ce = gc.getComponentElement();
        // The component's current element is reused only if it belongs to gc. Otherwise an element
        // for the entire component (index 0) stands for it.
        if (ce == null || ce.getComponent() != gc)
            ce = new ComponentElement(gc, COMPONENT_TYPE_ENTIRE, 0);
        selectItem(ce);
    }

    /** True when all items have been chosen. */
    public boolean isFull() {
        // selectItem never adds beyond capacity, so the size reaches capacity exactly.
        return items.size() >= capacity;
    }

    public ComponentElement[] getSelectedElements() {
        // This is a copy, so callers cannot change the watched items through it.
        return items.toArray(new ComponentElement[0]);
    }

    /** The first watched item, or null. */
    public ComponentElement getSelectedItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    /** The component of the first watched item, or null. */
    public GraphicComponent getComponent() {
        return items.isEmpty() ? null : items.get(0).getComponent();
    }

    /** The current coordinates of item i. */
    protected float[] itemPosition(int i) {
        float[] c = new float[3];
        ComponentElement ce = items.get(i);
        ce.getComponent().getCoordinates(ce, c);
        return c;
    }

    /** Called when an item was added or a watched component moved. */
    protected void itemsChanged() {
    }

    @Override
    public void receiveNotificationOnCoordinateChange(GraphicComponent gc) {
        // The monitor recomputes first and then passes the move on, so anything watching this
        // monitor sees the new state.
        itemsChanged();
        notifyCoordinateChange();
    }

    @Override
    public void receiveNotificationOnVisibility(GraphicComponent gc) {
        // Visibility follows the last notification from any watched component.
        setVisible(true);
    }

    @Override
    public void receiveNotificationOnInvisibility(GraphicComponent gc) {
        setVisible(false);
    }

    @Override
    public void getCoordinates(float[] c) {
        // With no items the monitor is placed at the origin.
        if (items.isEmpty()) {
            c[0] = c[1] = c[2] = 0;
            return;
        }
        float[] sum = new float[3];
        for (int i = 0; i < items.size(); i++) {
            float[] p = itemPosition(i);
            for (int k = 0; k < 3; k++)
                sum[k] += p[k] / items.size();
        }
        System.arraycopy(sum, 0, c, 0, 3);
    }

    @Override
    public void getCoordinates(ComponentElement ce, float[] c) {
        // The element is ignored: every element of a monitor is at the mean of its items.
        getCoordinates(c);
    }
}
