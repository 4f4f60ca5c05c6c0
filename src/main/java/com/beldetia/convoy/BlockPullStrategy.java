package com.beldetia.convoy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of PullStrategy that pulls a block from the specified inputport. A block is a packet set witch one shared identifier
 * with the first pulled packet. A packet belongs to a block if it has the same value for the specified property as the first element of the block. 
 */
public class BlockPullStrategy implements PullStrategy {

    private final String blockPropertyKey;
    private final String inputPortId;
    private Packet<?> blockStart;

    /**
     * Creates a new BlockPullStrategy for the specified input port.
     *
     * @param blockIdKey the packets ids. see blockPropertyKey
     * @param inputPortId attached input port
     */
    public BlockPullStrategy(final String blockIdKey, final String inputPortId) {
        blockPropertyKey = blockIdKey;
        this.inputPortId = inputPortId;
    }

    @Override
    public Payload pullData(final Collection<InputPort<?>> inputPorts) {
        final InputPort<?> port = getInputPort(inputPorts);
        final Payload input = new Payload(inputPortId);

        // A packet read past the end of the previous block is held over and starts this block.
        Packet<?> packet = blockStart;
        if (packet == null) {
            packet = port.pull();
        }
        
        // A packet without the block key is sent alone.
        if (packet.getPropertyKeys().contains(blockPropertyKey)) {
            input.push(pullBlock(port, packet));
        } else {
            blockStart = null;
            input.push(packet);
        }
        return input;
    }

    private List<Packet<?>> pullBlock(final InputPort<?> port, Packet<?> packet) {
        final List<Packet<?>> packets = new ArrayList<Packet<?>>();
        Packet<?> lastPacket = packet;
        Object blockId = packet.getProperty(blockPropertyKey);
        // Pulls until a packet with a different or missing block value; that packet is kept for
        // the next call, not returned now.
        while (isSameBlock(blockId, lastPacket)) {
            packets.add(lastPacket);
            lastPacket = port.pull();
        }
        blockStart = lastPacket;
        return packets;
    }

    private boolean isSameBlock(final Object blockId, final Packet<?> packet) {
        if (hasBlockProperty(packet)) {
            // A null block value matches only packets whose value is also null.
            if (blockId == null) {
                return packet.getProperty(blockPropertyKey) == null;
            } else {
                return blockId.equals(packet.getProperty(blockPropertyKey));
            }
        }
        return false;
    }

    private boolean hasBlockProperty(final Packet<?> packet) {
        return packet.getPropertyKeys().contains(blockPropertyKey);
    }

    private InputPort<?> getInputPort(final Collection<InputPort<?>> inputPorts) {
        for (final InputPort<?> inputPort : inputPorts) {
            if (this.inputPortId == null) {
                if (inputPort.getId() == null) {
                    return inputPort;
                }
            } else {
                if (this.inputPortId.equals(inputPort.getId())) {
                    return inputPort;
                }
            }
        }
        // Null when no port has the id; pullData then fails on the pull.
        return null;
    }
}
