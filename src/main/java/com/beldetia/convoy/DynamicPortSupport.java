package com.beldetia.convoy;

/**
 * If the node implements this interface, that means it allows to add/remove
 * ports on runtime.
 */
public interface DynamicPortSupport {

    /**
     * Adds an input port to the node
     *
     * @param port The port to be added.
     * @return Returns true if successfully added.
     */
    boolean addInputPort(final InputPort<?> port);

    /**
     * Removes an input port. (Only if it is disconnected)
     *
     * @param port The input port to be removed.
     * @return Returns true if succesfully removed.
     */
    boolean removeInputPort(final InputPort<?> port);

    /**
     * Removes an input port. (Only if it is disconnected)
     *
     * @param key
     *            The id of the input port to be removed.
     * @return Returns true if succesfully removed.
     */
    boolean removeInputPort(final String key);

    /**
     * Adds an output port to the node
     *
     * @param outputPort The port to be added.
     * @return Returns true if succesfully added.
     */
    boolean addOutputPort(final OutputPort<?> outputPort);

    /**
     * Removes an output port. (Only if it is disconnected)
     *
     * @param port The port to be removed.
     * @return Returns true if succesfully removed.
     */
    boolean removeOutputPort(final OutputPort<?> port);

    /**
     * Removes an output port. (Only if it is disconnected)
     *
     * @param key The id of port to be removed.
     * @return Returns true if succesfully removed.
     */
    boolean removeOutputPort(final String key);
}
