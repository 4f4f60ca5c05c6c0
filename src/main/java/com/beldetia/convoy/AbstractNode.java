package com.beldetia.convoy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of node interface. Intended for use as superclass of
 * different nodes.
 */
public abstract class AbstractNode implements Node {

    /**
     * Polling interval in milliseconds while waiting for a stop or for a full output port.
     */
    private static final int DELAY = 100;
    private final Map<String, InputPort<?>> inputPortMap = new HashMap<String, InputPort<?>>();
    private final Map<String, OutputPort<Object>> outputPortMap = new HashMap<String, OutputPort<Object>>();
    private volatile boolean cancelled = false;
    private volatile boolean running = false;
    private final PullStrategy pullStrategy;
    /**
     * Holds packets not yet delivered when a send was cancelled, so a restart delivers them before
     * pulling new data.
     */
    private Map<String, List<Packet<?>>> cacheMap;
    /**
     * Ids of output ports whose last sent packet was the end packet; reset on each start.
     */
    private Set<String> closedPorts;

    protected AbstractNode(final PullStrategy pullStrategy) {
        this.pullStrategy = pullStrategy;
    }

    @Override
    public InputPort<?> getInputPort(final String id) {
        return inputPortMap.get(id);
    }

    @Override
    public OutputPort<?> getOutputPort(final String id) {
        return outputPortMap.get(id);
    }

    @Override
    public Set<InputPort<?>> getInputPorts() {
        return new HashSet<InputPort<?>>(inputPortMap.values());
    }

    @Override
    public Set<OutputPort<?>> getOutputPorts() {
        return new HashSet<OutputPort<?>>(outputPortMap.values());
    }

    @Override
    public synchronized void start() {
        // Starts when not running, or restarts after a cancel once the previous worker has
        // finished.
        if (cancelled) {
            stop();
        }
        if (!running | cancelled) {
            closedPorts = new HashSet<String>();
            cancelled = false;
            for (final InputPort<?> port : getInputPorts()) {
                port.start();
            }
            process();
        }
    }

    @Override
    public synchronized void stop() {
        // Blocks until the worker thread finishes; interrupts are logged and the waiting
        // continues.
        stop1();
        while (isRunning()) {
            try {
                Thread.sleep(DELAY);
            } catch (InterruptedException ex) {
                Logger.getLogger(AbstractNode.class.getName()).log(
                        Level.WARNING, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Only signals cancellation and stops inputs, without waiting, so the worker thread itself can
     * call it.
     */
    protected void stop1() {
        cancelled = true;
        for (final InputPort<?> port : getInputPorts()) {
            port.stop();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Adds an input port to the node
     *
     * @param port
     *            The port to be added.
     * @return Returns true if successfully added.
     */
    protected boolean addInputPort(final InputPort<?> port) {
        if (inputPortMap.containsKey(port.getId())) {
            return false;
        }
        inputPortMap.put(port.getId(), port);
        return true;
    }

    /**
     * Removes an input port. (Only if it is disconnected)
     *
     * @param port
     *            The input port to be removed.
     * @return Returns true if succesfully removed.
     */
    protected boolean removeInputPort(final InputPort<?> port) {
        if (Port.Status.DISCONNECTED == port.getStatus()
                && inputPortMap.containsValue(port)) {
            // Removes by value, so any entry mapped to this exact port is dropped.
            return inputPortMap.values().remove(port);
        }
        return false;
    }

    /**
     * Removes an input port. (Only if it is disconnected)
     *
     * @param key
     *            The id of the input port to be removed.
     * @return Returns true if succesfully removed.
     */
    protected boolean removeInputPort(final String key) {
        if (inputPortMap.containsKey(key)
                && Port.Status.DISCONNECTED == inputPortMap.get(key).getStatus()) {
            inputPortMap.remove(key);
            return true;
        }
        return false;
    }

    /**
     * Adds an output port to the node
     *
     * @param outputPort
     *            The port to be added.
     * @return Returns true if succesfully added.
     */
    protected boolean addOutputPort(final OutputPort<?> outputPort) {
        if (outputPortMap.containsKey(outputPort.getId())) {
            return false;
        }

        // Stored as Object typed so any packet can be pushed; send checks the packet type against
        // the port type first.
        outputPortMap.put(outputPort.getId(),
                (OutputPort<Object>) outputPort);
        return true;
    }

    /**
     * Removes an output port. (Only if it is disconnected)
     *
     * @param port
     *            The port to be removed.
     * @return Returns true if succesfully removed.
     */
    protected boolean removeOutputPort(final OutputPort<?> port) {
        if (Port.Status.DISCONNECTED == port.getStatus()
                && outputPortMap.containsValue(port)) {
            return outputPortMap.values().remove(port);
        }
        return false;
    }

    /**
     * Removes an output port. (Only if it is disconnected)
     *
     * @param key
     *            The id of port to be removed.
     * @return Returns true if succesfully removed.
     */
    protected boolean removeOutputPort(final String key) {
        if (outputPortMap.containsKey(key)
                && Port.Status.DISCONNECTED == outputPortMap.get(key).getStatus()) {
            outputPortMap.remove(key);
            return true;
        }

        return false;
    }

    private Payload pullData() {
        return pullStrategy.pullData(getInputPorts());
    }

    /**
     * Does the node specific processing.
     *
     * @param obj
     *            The pulled payload.
     *
     * @return Returns the processed payload.
     */
    protected abstract Payload processNode(final Payload obj);

    protected final synchronized void process() {
        running = true;
        // A fresh single thread per start; shutdown lets the submitted task finish and then the
        // thread ends.
        final ExecutorService process = Executors.newSingleThreadExecutor();
        process.execute(new ProcessStrategy());
        process.shutdown();
    }

    private final class ProcessStrategy implements Runnable {

        @Override
        public void run() {
            try {
                // Undelivered data from a cancelled run goes first; if it cannot be sent because
                // of another cancel, no new data is pulled.
                final Map<String, List<Packet<?>>> cached = cacheMap;
                boolean success = cached == null ? true : send(cached);
                if (success && cached != null) {
                    closePortsWithEndPacket(cached);
                    if (isAllPortsClosed()) {
                        stop1();
                    }
                }
                while (success && !cancelled) {
                    final Payload payload = processNode(pullData());
                    if (payload != null) {
                        Map<String, List<Packet<?>>> result = payload.mapify();
                        send(result);
                        closePortsWithEndPacket(result);
                        // The node stops once every output port has received its end packet or is
                        // disconnected.
                        if (isAllPortsClosed()) {
                            stop1();
                        }
                    }
                }
            } catch (final Exception ex) {
                Logger.getLogger(AbstractNode.class.getName()).log(
                        Level.WARNING, "Node failed:", ex);
                // On failure every output receives an end packet so downstream nodes can finish.
                sendFinish();
                stop1();
            } finally {
                // Cleared in every case so stop, which waits on isRunning, can return.
                running = false;
            }
        }

        private void closePortsWithEndPacket(Map<String, List<Packet<?>>> result) {
            for (Map.Entry<String, List<Packet<?>>> entry : result.entrySet()) {
                if (isLastPacketEndPacket(entry.getValue())) {
                    closedPorts.add(entry.getKey());
                }
            }
        }

        private boolean isLastPacketEndPacket(List<Packet<?>> valueList) {
            if (!valueList.isEmpty()) {
                final Packet<?> lastPacket = valueList.get(valueList.size() - 1);
                return EndPacket.getInstance() == lastPacket;
            }
            return false;
        }

        private boolean isAllPortsClosed() {
            // Counting alone is enough when every output port has already been closed.
            if (closedPorts.size() == getOutputPorts().size()) {
                return true;
            }
            for (OutputPort<?> port : getOutputPorts()) {
                if (!closedPorts.contains(port.getId())) {
                    if (port.getStatus() != Port.Status.DISCONNECTED) {
                        return false;
                    }
                }
            }
            return true;
        }

        private boolean send(Map<String, List<Packet<?>>> result) {
            // The cache starts as a copy of the input and each delivered packet is dropped from its
            // port's list, so after a cancel it keeps the packets still pending.
            cacheMap = new HashMap<String, List<Packet<?>>>();
            cacheMap.putAll(result);
            for (Map.Entry<String, List<Packet<?>>> entry : result.entrySet()) {
                final OutputPort<Object> out = outputPortMap.get(entry.getKey());
                for (Packet<?> packet : entry.getValue()) {
                    // The end packet is exempt from the type check because it carries no data of
                    // the port type.
                    if (!packet.equals(EndPacket.getInstance()) && !out.getDataType().isAssignableFrom(packet.getDataType())) {
                        throw new IllegalArgumentException("Output port "
                                + entry.getKey()
                                + " is not compatible with the given packet.");
                    }

                    // Retries until the port accepts the packet; only a cancel breaks the wait and
                    // leaves the rest cached.
                    while (!out.push(packet)) {
                        if (cancelled) {
                            return false;
                        }
                        try {
                            Thread.sleep(DELAY);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(AbstractNode.class.getName()).log(
                                    Level.WARNING, ex.getMessage(), ex);
                        }

                    }
                    final List<Packet<?>> rest = cacheMap.get(entry.getKey());
                    if (rest.size() > 1) {
                        cacheMap.put(entry.getKey(), rest.subList(1, rest.size()));
                    } else {
                        cacheMap.remove(entry.getKey());
                    }
                }

            }
            cacheMap = null;
            return true;
        }

        private boolean sendFinish() {
            Map<String, List<Packet<?>>> data = new HashMap<String, List<Packet<?>>>();
            List<Packet<?>> list = new ArrayList<Packet<?>>();
            list.add(EndPacket.getInstance());
            for (OutputPort<?> port : getOutputPorts()) {
                // The same single element list is shared by every port.
                data.put(port.getId(), list);
            }
            return send(data);
        }

    }

    public boolean connect(String outputPort, Node inputNode,
            String inputPortId) {
        InputPort<?> inPort = inputNode.getInputPort(inputPortId);
        return connect(outputPort, inPort);
    }

    public boolean connect(String outputPort, InputPort<?> inputPort) {
        OutputPort<?> outPort = getOutputPort(outputPort);
        // False when no output port has this id.
        return null != outPort && outPort.connect(inputPort);
    }

    public void disconnect(String outputPort) {
        OutputPort<?> port = getOutputPort(outputPort);
        if(null != port) {
            port.disconnect();
        }
    }

    public void disconnect() {
        for(OutputPort<?> port: getOutputPorts()) {
            port.disconnect();
        }
    }

    protected PullStrategy getPullStrategy() {
        return pullStrategy;
    }

}
