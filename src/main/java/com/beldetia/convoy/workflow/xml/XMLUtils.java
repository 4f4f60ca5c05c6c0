package com.beldetia.convoy.workflow.xml;

import com.beldetia.convoy.DynamicPortSupport;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.Node;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.workflow.Workflow;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.ExceptionListener;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.Statement;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class encapsulates the static methods for the reflection based Workflow
 * XML persistence method.
 * 
 */
public final class XMLUtils {

    // DELEGATE_MAP is a static map that is filled with the predefined
    // persistence delegates for the different classes.
    private static final Map<Class<?>, PersistenceDelegate> DELEGATE_MAP = new ConcurrentHashMap<>();

    static {
        // A Connection has no no-arg constructor or setters, so it is rebuilt through its
        // four-argument constructor.
        DELEGATE_MAP.put(Workflow.Connection.class, new DefaultPersistenceDelegate() {
            @Override
            protected Expression instantiate(Object oldInstance, Encoder out) {
                Workflow.Connection connection = (Workflow.Connection) oldInstance;
                return new Expression(oldInstance, oldInstance.getClass(), "new",
                        new Object[] { connection.getFromNode(), connection.getFromPortId(),
                                connection.getToNode(), connection.getToPortId() });
            }//instantiate(Object, Encoder)
        });

        // Workflow state is written only as add statements followed by one setConnections call.
        // Decoding replays them, so port links are restored through connect() rather than as
        // properties. No other Workflow property is written.
        DELEGATE_MAP.put(Workflow.class, new DefaultPersistenceDelegate() {
            @Override
            protected void initialize(final Class<?> type, final Object oldInstance,
                    final Object newInstance, final Encoder out) {
                final Workflow workflow = (Workflow) oldInstance;
                for (Node node : workflow.getNodes()) {
                    out.writeStatement(new Statement(oldInstance, "add", new Object[] { node }));
                }
                out.writeStatement(new Statement(oldInstance, "setConnections", new Object[] { workflow
                        .getConnections() }));
            }//initialize(Class<?>, Object, Object, Encoder)
        });

        // After the default bean properties, nodes implementing DynamicPortSupport get one
        // addInputPort or addOutputPort statement per current port. Other nodes get no port
        // statements.
        DELEGATE_MAP.put(Node.class, new DefaultPersistenceDelegate() {
            @Override
            protected void initialize(final Class<?> type, final Object oldInstance,
                    final Object newInstance, final Encoder out) {
                super.initialize(type, oldInstance, newInstance, out);
                if (oldInstance instanceof DynamicPortSupport) {
                    for (InputPort<?> inputPort : ((Node) oldInstance).getInputPorts()) {
                        out.writeStatement(new Statement(oldInstance, "addInputPort",
                                new Object[] { inputPort }));
                    }
                    for (OutputPort<?> outputPort : ((Node) oldInstance).getOutputPorts()) {
                        out.writeStatement(new Statement(oldInstance, "addOutputPort",
                                new Object[] { outputPort }));
                    }
                }//if
            }//initialize(Class<?>, Object, Object, Encoder)
        });

        DELEGATE_MAP.put(OutputPort.class, new DefaultPersistenceDelegate() {
            @Override
            protected Expression instantiate(final Object oldInstance, final Encoder out) {
                // Every port class written this way needs a public (id, dataType) constructor, or
                // decoding cannot recreate it.
                return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[] {
                        ((OutputPort<?>) oldInstance).getId(), ((OutputPort<?>) oldInstance).getDataType() });
            }//instantiate(Object, Encoder)
        });

        DELEGATE_MAP.put(InputPort.class, new DefaultPersistenceDelegate() {
            @Override
            protected Expression instantiate(final Object oldInstance, final Encoder out) {
                return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[] {
                        ((InputPort<?>) oldInstance).getId(), ((InputPort<?>) oldInstance).getDataType() });
            }//instantiate(Object, Encoder)
        });
    }//static


    /**
     * Sets the given persistence delegate for the class. If the delegate is null,
     * then removes the delegate from the map.
     * 
     * @param type
     *            the class for which the delegate will be used
     * @param persistenceDelegate
     *            the persistence delegate for the class
     */
    public static void setPersistenceDelegate(final Class<?> type,
            final PersistenceDelegate persistenceDelegate) {
        // A null delegate removes the entry. A null type throws, because ConcurrentHashMap rejects
        // null keys. Changes apply to every later writeWorkflow call.
        if (persistenceDelegate == null) {
            DELEGATE_MAP.remove(type);
        } else {
            DELEGATE_MAP.put(type, persistenceDelegate);
        }
    }//setPersistenceDelegate(Class<?>, PersistenceDelegate)

    /**
     * Decodes the workflow from the given input stream. This is the same as
     * {@code (Workflow) new XMLDecoder(inputStream).readObject()}.
     * 
     * @param inputStream
     *            the input stream to read from; cannot be null
     * @return the read workflow instance
     */
    public static Workflow readWorkflow(final InputStream inputStream) {
        // Throws ClassCastException if the document's root object is not a Workflow.
        return (Workflow) new XMLDecoder(inputStream).readObject();
    }//readWorkflow(InputStream)

    /**
     * Encodes the workflow for the given output stream with an XMLEncoder that
     * uses the registered persistence delegates, then closes the encoder.
     * 
     * @param workflow
     *            the workflow instance to encode; cannot be null
     * @param outputStream
     *            the output stream to write the data to; cannot be null
     */
    public static void writeWorkflow(final Workflow workflow, final OutputStream outputStream) {
        final XMLEncoder encoder = new XMLEncoder(outputStream);
        for (Class<?> clazz : DELEGATE_MAP.keySet()) {
            encoder.setPersistenceDelegate(clazz, DELEGATE_MAP.get(clazz));
        }
        // setting up persistence delegates to the node and its ports.
        for (Node node : workflow.getNodes()) {
            if (!DELEGATE_MAP.containsKey(node.getClass())) {
                encoder.setPersistenceDelegate(node.getClass(), DELEGATE_MAP.get(Node.class));
            }
            for (InputPort<?> ip : node.getInputPorts()) {
                if (!DELEGATE_MAP.containsKey(ip.getClass())) {
                    encoder.setPersistenceDelegate(ip.getClass(), DELEGATE_MAP.get(InputPort.class));
                }
            }
            for (OutputPort<?> op : node.getOutputPorts()) {
                if (!DELEGATE_MAP.containsKey(op.getClass())) {
                    encoder.setPersistenceDelegate(op.getClass(), DELEGATE_MAP.get(OutputPort.class));
                }
            }
        }

        // Encoding errors are logged, not thrown, so a partial document can be written without the
        // caller being told.
        encoder.setExceptionListener(new ExceptionListener() {
            @Override
            public void exceptionThrown(final Exception exception) {
                Logger.getLogger(XMLUtils.class.getName()).log(Level.SEVERE, "Failed to parse workflow", exception);
            }//exceptionThrown(Exception)
        });

        encoder.writeObject(workflow);
        encoder.flush();
        // Closing the encoder also closes outputStream.
        encoder.close();
    }//writeWorkflow(Workflow, OutputStream)


    private XMLUtils() {
    }//XMLUtils()

}
