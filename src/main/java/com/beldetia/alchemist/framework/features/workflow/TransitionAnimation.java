package com.beldetia.alchemist.framework.features.workflow;

import java.awt.Component;
import java.beans.PropertyChangeListener;

/**
 * Animation shown while the workflow switches from one stage to another. The
 * animation fires the boolean property "animating" when it starts and stops.
 */
public interface TransitionAnimation {

    /**
     * The direction of a stage transition.
     */
    enum Direction {
        /**
         * The value is passed to animate together with both stages. How each direction is drawn
         * depends on the implementation.
         */
        Forward, Backward, First, Last, Custom
    }

    /**
     * Starts the animation between the components of the two stages.
     *
     * @param source the stage left
     * @param destination the stage entered
     * @param direction the direction of the move
     */
    void animate(Stage<?> source, Stage<?> destination, Direction direction);

    /**
     * @return true while the animation runs
     */
    boolean isAnimating();

    /**
     * @return the component painting the animation
     */
    Component getComponent();

    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Registering under "animating" delivers only the changes fired when the animation starts and
     * when it stops.
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
