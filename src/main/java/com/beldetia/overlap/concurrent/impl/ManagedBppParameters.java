/*
 * Runs the same processing as its parent through BatchedPagedProcessor.processManaged, passing an
 * MBean server and object name along with the inherited settings. Launch turns the three checked
 * JMX registration exceptions into IllegalStateException, so callers of launch see only unchecked
 * failures.
 */
package com.beldetia.overlap.concurrent.impl;

import com.beldetia.overlap.concurrent.BatchedPagedProcessor;
import com.beldetia.overlap.concurrent.ErrorHandler;
import com.beldetia.overlap.concurrent.ResultHandler;
import com.google.common.base.Function;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

final class ManagedBppParameters extends BppParameters {

	private final MBeanServer mbs;
	private final ObjectName on;

	ManagedBppParameters(BppParameters p, MBeanServer mbs, ObjectName on) {
		super(p);
		this.mbs = mbs;
		this.on = on;
	}

	/**
	 * The object name is parsed here rather than at launch, so a malformed name fails at
	 * construction with IllegalArgumentException.
	 */
	public ManagedBppParameters(BppParameters p, String objectName) {
		super(p);
                try {
                    mbs = ManagementFactory.getPlatformMBeanServer();
                    on = new ObjectName(objectName);
                } catch (MalformedObjectNameException ex) {
                    throw new IllegalArgumentException(ex);
                }
	}
        
	@Override
	<S, T> void launch(Iterator<S> source, Function<S, T> process, ErrorHandler<S> error, ResultHandler<S, T> target) {
		try {
			// Unlike the parent launch, this passes the listening decorator from getLex rather
			// than the plain executor.
			BatchedPagedProcessor.processManaged(mbs, on, getInitialPagesize(), getMaxQueueSize(), getPo(), getLex(), source, process, error, target);
		} catch (InstanceAlreadyExistsException iae) {
			throw new IllegalStateException(iae);
		} catch (MBeanRegistrationException mb) {
			throw new IllegalStateException(mb);
		} catch (NotCompliantMBeanException nc) {
			throw new IllegalStateException(nc);
		}
	}

}
