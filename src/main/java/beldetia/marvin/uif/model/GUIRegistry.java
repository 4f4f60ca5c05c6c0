package beldetia.marvin.uif.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where the toolbars of a GUI module are laid out: each toolbar id has a row (from the top) and an
 * index within the row.
 */
public class GUIRegistry {

    /** The place of one toolbar. */
    public static class ToolBarInfo {
        private final String id;
        private final int row;
        private final int index;

        public ToolBarInfo(String id, int row, int index) {
            this.id = id;
            this.row = row;
            this.index = index;
        }

        public String getId() {
            return id;
        }

        public int getRow() {
            return row;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * A later place for the same id replaces the earlier one and keeps its position in the map.
     */
    private final Map<String, ToolBarInfo> toolBars = new LinkedHashMap<>();

    /** Records the place of a toolbar. */
    public void addToolBar(ToolBarInfo info) {
        toolBars.put(info.getId(), info);
    }

    /** The place of a toolbar; an unknown id is placed after the known ones in row 0. */
    public ToolBarInfo getToolBar(String id) {
        ToolBarInfo t = toolBars.get(id);
        // An unknown id gets a new place on each call, and it is not stored. With 3 known toolbars
        // it gets row 0, index 3.
        return t != null ? t : new ToolBarInfo(id, 0, toolBars.size());
    }
}
