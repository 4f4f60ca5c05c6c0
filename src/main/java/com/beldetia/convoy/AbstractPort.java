package com.beldetia.convoy;

/**
 * Default implementation of `Port` inteface. Intended for use as superclass of
 * different ports.
 *
 * @param <T> The type of the data which is held by the packets passing through
 * the port.
 */
public abstract class AbstractPort<T> implements Port<T> {

    private final String id;
    private final Class<T> dataType;
    /**
     * Every port starts disconnected.
     */
    private Status status = Status.DISCONNECTED;

    protected AbstractPort(final String id, final Class<T> dataType) {
        this.id = id;
        this.dataType = dataType;
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public Class<T> getDataType() {
        return dataType;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    protected void setStatus(final Status status) {
        this.status = status;
    }

    /**
     * Pushes a data packet to the next port.
     *
     * @param packet Packet to push.
     * @return Returns the operation was successful or not.
     */
    protected abstract boolean push(final Packet<? extends T> packet);

}
