/*
 * Holds the settings for one batched paged processing run (initial page size, maximum queue size,
 * progress observer and executor) and passes them to BatchedPagedProcessor.process when launch is
 * called. Both managed methods wrap a copy of these settings in ManagedBppParameters, whose launch
 * override runs the managed variant instead. Callers such as ProcessorImpl only call launch, so
 * they behave the same whichever variant they hold.
 */
package com.beldetia.overlap.concurrent.impl;

import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.overlap.concurrent.BatchedPagedProcessor;
import com.beldetia.overlap.concurrent.ErrorHandler;
import com.beldetia.overlap.concurrent.ResultHandler;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class BppParameters {

	private final int initialPagesize;
	private final int maxQueueSize;
	private final SubProgressObserver po;
	private final ExecutorService ex;

	public BppParameters(int initialPagesize, int maxQueueSize, SubProgressObserver po, ExecutorService ex) {
		this.initialPagesize = initialPagesize;
		this.maxQueueSize = maxQueueSize;
		this.po = po;
		this.ex = ex;
	}

	/**
	 * Copies all four fields by reference, so the copy shares the same observer and executor as
	 * the original.
	 */
	public BppParameters(BppParameters p) {
		this.initialPagesize = p.initialPagesize;
		this.maxQueueSize = p.maxQueueSize;
		this.po = p.po;
		this.ex = p.ex;
	}
	 
	public BppParameters managed(MBeanServer mbs, ObjectName on) {
		return new ManagedBppParameters(this, mbs, on);
	}
        
        /**
         * Uses the platform MBean server. A malformed name throws IllegalArgumentException here,
         * before anything is launched.
         */
        public BppParameters managed(String objectName) {
            return new ManagedBppParameters(this, objectName);
        }

	/**
	 * Package-private so that ProcessorImpl can switch the observer to determinate mode before
	 * launching.
	 */
	SubProgressObserver getPo() {
		return po;
	}

	public int getInitialPagesize() {
		return initialPagesize;
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public ExecutorService getEx() {
		return ex;
	}
	
	/**
	 * Each call wraps the same executor in a new listening decorator.
	 */
	public ListeningExecutorService getLex() {
		return MoreExecutors.listeningDecorator(ex);
	}
	
	<S,T> void launch(Iterator<S> source, Function<S,T> process, ErrorHandler<S> error, ResultHandler<S,T> target) {
		BatchedPagedProcessor.process(initialPagesize, maxQueueSize, po, ex, source, process, error, target);		
	}

}
