package beldetia.marvin.space;

import java.awt.AWTEvent;

/**
 * A request queued for the scene: an id ("Quality", "mouseDragged", "ExportImage", ...), a value,
 * and the range it applies to: the whole scene, the active cell, or one component. Mouse and key
 * events carry the AWT event they came from; component events carry the component.
 */
public class Event {

    private final String eventID;
    private final String eventValue;
    private final int eventRange;
    private final AWTEvent event;
    private final Object component;

    /** A scene-wide event. */
    public Event(String eventID, String eventValue) {
        this(eventID, eventValue, GraphicScene.SCENE_RANGE);
    }

    /** An event of the given range ({@link GraphicScene#SCENE_RANGE}, {@code CELL_RANGE}, ...). */
    public Event(String eventID, String eventValue, int eventRange) {
        this(null, null, eventID, eventValue, eventRange);
    }

    /** A scene-wide event raised by an AWT (mouse, key) event. */
    public Event(AWTEvent event, String eventID, String eventValue) {
        this(event, null, eventID, eventValue, GraphicScene.SCENE_RANGE);
    }

    /** An event that applies to one component of the scene. */
    public Event(Object component, String eventID, String eventValue) {
        // An AWTEvent argument always picks the AWTEvent constructor above, because it is the more
        // specific type, so a component that is itself an AWTEvent never reaches this one.
        this(null, component, eventID, eventValue, GraphicScene.COMPONENT_RANGE);
    }

    /**
     * Every public constructor ends here. event and component stay null unless the caller's
     * constructor takes them, and the range is fixed by which constructor was used.
     */
    private Event(AWTEvent event, Object component, String eventID, String eventValue, int eventRange) {
        this.event = event;
        this.component = component;
        this.eventID = eventID;
        this.eventValue = eventValue;
        this.eventRange = eventRange;
    }

    public String getEventID() {
        return eventID;
    }

    public String getEventValue() {
        return eventValue;
    }

    public int getEventRange() {
        return eventRange;
    }

    /** The AWT event this one came from, or null. */
    public AWTEvent getEvent() {
        return event;
    }

    /** The component a component-range event applies to, or null. */
    public Object getComponent() {
        return component;
    }

    /** The range as the event log writes it: "Scene", "Cell" or "Component". */
    public String getRangeAsString() {
        // Any range other than CELL_RANGE or COMPONENT_RANGE, including an unknown value, is
        // written as "Scene".
        switch (eventRange) {
            case GraphicScene.CELL_RANGE:
                return "Cell";
            case GraphicScene.COMPONENT_RANGE:
                return "Component";
            default:
                return "Scene";
        }
    }

    @Override
    public String toString() {
        // A null value is printed as "null".
        return eventID + " " + eventValue + " " + getRangeAsString();
    }
}
