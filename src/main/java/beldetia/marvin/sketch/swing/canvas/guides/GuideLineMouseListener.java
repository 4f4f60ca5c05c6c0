package beldetia.marvin.sketch.swing.canvas.guides;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.struc.DPoint3;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * This class detects the mouseover and click operation on guidelines, drags
 * guidelines.
 *
 */
public class GuideLineMouseListener implements MouseListener, MouseMotionListener {

    private GuideSettings guideSettings;
    private SketchCanvas sketchCanvas;
    private MolPainterTransformations transformations;
    private GuideLine focusedGuideLine;
    private EditorTool currentTool;

    /**
     * Creates a new {@literal GuideLineMouseListener} instance attached to an editor
     * tool given by <code>currentTool</code>.
     * @param canvas The attached sketcher canvas in which guidelines are
     * interactively edited.
     * @param tool The attached editor tool that will be temporary disabled during
     * dragging operation.
     * @param transformations The transformations that will be used in computation
     * during dragging operations.
     */
    public GuideLineMouseListener(
         SketchCanvas canvas, EditorTool tool,
         MolPainterTransformations transformations) {

        this.currentTool = tool;
        this.sketchCanvas = canvas;
        this.guideSettings = sketchCanvas.getGuideSettings();
        this.transformations = transformations;
    }

    /**
     * Sets the current editor tool. This method should be called before an
     * instance is set to listen.
     * @param currentTool The editor tool that will be temporary disabled when a
     * guideline is dragged.
     */
    public void setCurrentTool(EditorTool currentTool) {
        this.currentTool = currentTool;
    }

    /**
     * Sets tranformations for compuration during a dragging operation. This
     * method should be called before an instance is set to listen.
     *
     * @param transformations The new transformations that will apply.
     */
    public void setTransformations(MolPainterTransformations transformations) {
        this.transformations = transformations;
    }

    @Override
    public void mouseClicked(MouseEvent e) {}
    @Override
    public void mouseEntered(MouseEvent e) {}
    @Override
    public void mouseExited(MouseEvent e) {}

    /**
     * Disables the current editor tool if a guideline is focused.
     * @param event The event which occurred.
     */
    @Override
    public void mousePressed(MouseEvent event) {
        // The tool is disabled only while a guideline is focused, so a press elsewhere still
        // reaches the editor.
        if (focusedGuideLine != null) {
            currentTool.disable();
        }
    }

    /**
     * Enables the current editor tool if a guideline is focused.
     * @param event The event which occurred.
     */
    @Override
    public void mouseReleased(MouseEvent event) {
        // This mirrors mousePressed, but it relies on focusedGuideLine being unchanged between
        // press and release.
        if (focusedGuideLine != null) {
            currentTool.enable();
        }
    }

    /**
     * Changes the location of a guideline when it catched by a mouse pointer.
     *
     * @param e The event which occurred.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (focusedGuideLine != null ) {
            double newPos = 0.0;
            DPoint3 pointer = new DPoint3(e.getX(), e.getY(), 0.0);
            // The pointer is mapped back from view to model space because guideline locations are
            // stored in model coordinates.
            transformations.invTransform(pointer);

            if (focusedGuideLine.getOrientation() == Orientation.VERTICAL) {
                newPos = pointer.x;
            } else if (focusedGuideLine.getOrientation() == Orientation.HORIZONTAL) {
                newPos = pointer.y;
            } else {
                throw new IllegalStateException("Invalid guideline orientation.");
            }

            focusedGuideLine.setLocation(newPos);
            // Consuming the event keeps the drag from being handled again by the editing tool.
            e.consume();
            sketchCanvas.repaint();
        }
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        // With no guidelines nothing is done, so the cursor and the focus are not reset here.
        if (!guideSettings.getGuideLines().isEmpty()) {
            int hitGuideIndex = -1;
            for (GuideLine guideLine : guideSettings.getGuideLines()) {
                double mousePos = 0.0;
                if (guideLine.getOrientation() == Orientation.HORIZONTAL) {
                    mousePos = event.getY();
                } else if (guideLine.getOrientation() == Orientation.VERTICAL) {
                    mousePos = event.getX();
                } else {
                    throw new IllegalStateException("Invalid guideline orientation.");
                }

                // Every line is unfocused first, so at most one line is focused after the loop.
                guideLine.setFocused(false);
                // The distance is measured in view pixels along one axis only: y for horizontal
                // lines, x for vertical ones.
                if (Math.abs(mousePos - guideLine.getTransformedLocation(transformations)) < GuideLine.HIT_RADIUS) {
                    // If several lines are within the radius, the last one in list order wins,
                    // because the index is overwritten.
                    hitGuideIndex = guideSettings.getGuideLines().indexOf(guideLine);
                    event.consume();
                }
            }

            // A guideline takes focus only when the tool points at no object, so atoms and bonds
            // under the pointer keep priority over guidelines.
            if (hitGuideIndex >= 0 && currentTool.getPointedObject() == null) {
                focusedGuideLine = guideSettings.getGuideLines().get(hitGuideIndex);
                focusedGuideLine.setFocused(true);
                if (focusedGuideLine.getOrientation() == Orientation.VERTICAL) {
                    sketchCanvas.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                } else if (focusedGuideLine.getOrientation() == Orientation.HORIZONTAL) {
                    sketchCanvas.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                }
            } else {
                // Clearing focusedGuideLine here makes later presses, drags and releases ignore
                // guidelines until one is hovered again.
                sketchCanvas.setCursor(Cursor.getDefaultCursor());
                focusedGuideLine = null;
            }
            sketchCanvas.repaint();
        }
    }

}
