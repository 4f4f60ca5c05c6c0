package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.events.CanvasEventListener;

/**
 * The component that holds the current editor tool and delivers canvas mouse events to it.
 */
public interface ToolOwner {

    /**
     * Each listener added here should be removed with the matching call once it no longer needs
     * canvas events.
     */
    void addCanvasEventListener(CanvasEventListener listener);

    void removeCanvasEventListener(CanvasEventListener listener);

    EditorTool getTool();

    /** Activates the tool, keeping the selection and without marking the document modified. */
    void setTool(EditorTool tool);

    /**
     * Activates the tool.
     * @param changeSel whether the selection may be changed by the switch
     * @param modChanged whether the switch is a change of the editing mode
     */
    void setTool(EditorTool tool, boolean changeSel, boolean modChanged);
}
