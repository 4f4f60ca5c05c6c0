package com.beldetia.alchemist.framework.features.workflow;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * One step of a workflow. The flow control calls {@link #leaveStage} on the
 * current stage and {@link #enterStage} on the next one with the shared
 * workflow state; either may veto the move.
 *
 * @param <T> the workflow state type
 */
public interface Stage<T> {

    /**
     * @return the name shown for this stage
     */
    String getName();

    /**
     * @return the component displaying this stage
     */
    JComponent getComponent();

    /**
     * @return true if the stage holds acceptable input
     */
    boolean isValid();

    /**
     * Called when the stage becomes the current one; loads the state into the
     * stage.
     *
     * @param state the workflow state
     * @throws TransitionVetoException if the stage can not be entered
     */
    void enterStage(T state) throws TransitionVetoException;

    /**
     * Called when the stage stops being the current one; stores the stage's
     * values into the state.
     *
     * @param state the workflow state
     * @throws TransitionVetoException if the stage must not be left
     */
    void leaveStage(T state) throws TransitionVetoException;

    /**
     * Listeners receive the stage's property changes. For AbstractStage these include
     * NOTIFICATIONS_UPDATING, fired true then false on the event dispatch thread around each
     * replacement of the notifications.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
