package beldetia.marvin.sketch.swing.canvas.guides;

import java.util.ArrayList;
import java.util.List;

/**
 * Guide and grid state of one sketch canvas: the guidelines placed so far and whether guides and
 * the grid are shown.
 */
public class GuideSettings {

    /**
     * Handed out live by getGuideLines; changes made by callers show here.
     */
    private final List<GuideLine> guideLines = new ArrayList<GuideLine>();
    /**
     * Guides start hidden, even once lines are added.
     */
    private boolean guidesVisible = false;
    /** The grid has no switch in this version of the sketcher, so it stays hidden. */
    private boolean gridVisible = false;

    /** The guidelines in the order they were added; the list is live. */
    public List<GuideLine> getGuideLines() {
        return guideLines;
    }

    public void addGuideLine(GuideLine line) {
        guideLines.add(line);
    }

    public boolean hasGuideLines() {
        // True even while the guides are hidden.
        return !guideLines.isEmpty();
    }

    public boolean isGuidesVisible() {
        return guidesVisible;
    }

    /** Shows the guides if hidden, hides them if shown. */
    public void toggleGuides() {
        guidesVisible = !guidesVisible;
    }

    public boolean isGridVisible() {
        return gridVisible;
    }
}
