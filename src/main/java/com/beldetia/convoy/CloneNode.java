package com.beldetia.convoy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Node for cloning packet data object. The copied data will be inserted into a new packet
 * for each output port.
 *
 * @param <T> data type of the packets
 */
public final class CloneNode<T extends Cloneable> extends AbstractNode{
    
    private static final String CLONE_NOT_SUPPORTED = "Could not clone packet data.";
    
    /**
     * Creates a new CloneNode.
     * @param inputPort the single input port of node
     * @param outputPorts the output ports receiving the cloned packets
     */
    public CloneNode(InputPort<T> inputPort, Collection<OutputPort<T>> outputPorts) {
        super(new SimplePullStrategy());
        addInputPort(inputPort);
        for(OutputPort<T> op : outputPorts) {
            addOutputPort(op);
        }
    }

    @Override
    protected Payload processNode(Payload payload) {
        final Payload output = new Payload();
        // Expects one packet per payload; each output port gets its own copy.
        final Packet<T> packet = (Packet<T>) payload.pop();
        for (OutputPort<?> op : getOutputPorts()) {
            output.push(op.getId(), clonePacket(packet));
        }
        return output;
    }
    
    private Packet<T> clonePacket(Packet<T> packet) {
        // The end packet is a shared marker and is passed on uncloned.
        if (packet.equals(EndPacket.getInstance())) {
            return packet;
        }
        final T clonedData = clonePacketData(packet);
        return new DefaultPacket<T>(clonedData, packet.getDataType());
    }
    
    private static <T> T clonePacketData(Packet<T> packet) {
        final T data = packet.getData();
        if (data != null) {
            T clonedData;
            try {
                // Calls the public clone method by reflection, since Cloneable does not make clone
                // public; a protected clone leads to NoSuchMethodException.
                final Method cloneMethod = data.getClass().getMethod("clone");
                clonedData = (T) cloneMethod.invoke(data);
            } catch (NoSuchMethodException ex) {
                throw new IllegalArgumentException(CLONE_NOT_SUPPORTED, ex);
            } catch (InvocationTargetException ex) {
                throw new IllegalArgumentException(CLONE_NOT_SUPPORTED, ex);
            } catch (IllegalAccessException ex) {
                throw new IllegalArgumentException(CLONE_NOT_SUPPORTED, ex);
            }
            return clonedData;
        }
        // Null data is sent on as a new packet with null data.
        return null;
    }
}
