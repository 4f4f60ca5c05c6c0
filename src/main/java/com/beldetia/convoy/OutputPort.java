package com.beldetia.convoy;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Equivalent of output buffers in traditional batch systems. The data pushed
 * to this <code>Port</code> is forwarded to the connected
 * <code>InputPort</code>.
 * 
 */
public class OutputPort<T> extends AbstractPort<T> {
	private static final Logger LOGGER = Logger.getLogger(OutputPort.class
			.getName());

	private static final String INITIALIZATION_FAILED = "Initialization failed";

	/**
	 * The port receiving the data pushed to this <code>Port</code>.
	 */
	private InputPort<? super T> inputPort = null;

	// Registers connect(InputPort) as the write method of the inputPort bean property
	static {
		BeanInfo beanInfo = null;
		try {
			beanInfo = Introspector.getBeanInfo(OutputPort.class);
			PropertyDescriptor[] descriptors = beanInfo
					.getPropertyDescriptors();
			for (int i = 0; i < descriptors.length; i++) {
				if ("inputPort".equals(descriptors[i].getName())) {
					descriptors[i].setWriteMethod(OutputPort.class.getMethod(
							"connect", InputPort.class));
				}
			}
		} catch (IntrospectionException e) {
			LOGGER.log(Level.WARNING, INITIALIZATION_FAILED, e);
		} catch (NoSuchMethodException e) {
			LOGGER.log(Level.WARNING, INITIALIZATION_FAILED, e);
		}
	}

	public OutputPort(final String id, final Class<T> dataType) {
		super(id, dataType);
	}

	/**
	 * Checks whether port is connected to another one then push the data into
	 * it.
	 */
	@Override
	public synchronized boolean push(final Packet<? extends T> packet) {
		if (getStatus() == Status.DISCONNECTED) {
			throw new IllegalStateException("Port is disconnected");
		}
		// Blocks inside the input port while its queue is full.
		return inputPort.push(packet);
	}

	public boolean isCompatible(final InputPort<?> port) {
		// The input port must accept the data type of this port
		return port.getDataType().isAssignableFrom(getDataType());
	}

	/**
	 * Attaches an <code>InputPort</code>. The complementary
	 * <code>Port</code> will associated with this <code>OutputPort</code>.
	 * 
	 * @return false if <code>InputPort</code> is not compatible or is already
	 *         connected to another <code>Port</code>.
	 */
	@SuppressWarnings("unchecked")
	public synchronized boolean connect(final InputPort<?> port) {
		// Called before the null check below, so a null port throws NullPointerException here
		// rather than disconnecting.
		if (!isCompatible(port)) {
			return false;
		}
		// Only a disconnected input port can be taken over; one already attached elsewhere is
		// refused.
		if (port == null || port.getStatus() == Status.DISCONNECTED) {
			if (inputPort != null) {
				// A previously attached input port is released so its reader sees end of stream
				// once drained.
				inputPort.setStatus(Status.DISCONNECTED);
			}
			inputPort = (InputPort<? super T>) port;
			if (port == null) {
				setStatus(Status.DISCONNECTED);
			} else {
				inputPort.setStatus(Status.READY);
				setStatus(Status.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * Detaches the connected <code>InputPort</code>. The status of the both
	 * <code>Ports</code> will be changed to <code>DISCONNECTED</code>.
	 */
	public synchronized void disconnect() {
		if (inputPort == null) {
			return;
		}
		inputPort.setStatus(Status.DISCONNECTED);
		inputPort = null;
		setStatus(Status.DISCONNECTED);
	}

	/**
	 * @return the inputPort
	 */
	public synchronized InputPort<? super T> getInputPort() {
		return inputPort;
	}
}
