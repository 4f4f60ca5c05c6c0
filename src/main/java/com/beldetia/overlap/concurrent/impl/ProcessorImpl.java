/*
 * A Processor that can be used only once. Process checks its arguments, marks the instance as used
 * and returns a builder. The builder accepts at most one error handler and then launches the run
 * through the shared BppParameters. Calling process a second time, setting a second handler,
 * setting a handler after launch, or launching twice each throws IllegalStateException. When no
 * handler was set, launch falls back to an error-propagating handler.
 */
package com.beldetia.overlap.concurrent.impl;

import com.beldetia.overlap.concurrent.ErrorHandler;
import com.beldetia.overlap.concurrent.ErrorHandlers;
import com.beldetia.overlap.concurrent.Launch;
import com.beldetia.overlap.concurrent.OptErrorH;
import com.beldetia.overlap.concurrent.Processor;
import com.beldetia.overlap.concurrent.ResultHandler;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.util.Iterator;

public class ProcessorImpl implements Processor {

	private final BppParameters params;
	private boolean processed = false;

	public ProcessorImpl(BppParameters params) {
		this.params = params;
	}

	@Override
	public <S, T> OptErrorH<S> process(final Iterator<S> source,
			final Function<S, T> process, final ResultHandler<S, T> target) {
		Preconditions.checkNotNull(source);
		Preconditions.checkNotNull(process);
		Preconditions.checkNotNull(target);
		if (processed) {
			throw new IllegalStateException();
		}
		// The flag is set before the builder is returned, so a second process call fails even if
		// the first builder is never launched.
		processed = true;
		return new OptErrorH<S>() {

			private ErrorHandler<S> error = null;
			private boolean launched = false;

			@Override
			public Launch withErrorHandler(ErrorHandler<S> error) {
				Preconditions.checkNotNull(error);
				if (this.error != null) {
					throw new IllegalStateException();
				}
				if (launched) {
					throw new IllegalStateException();
				}
				this.error = error;
				return this;
			}

			@Override
			public void launch() {
				if (launched) {
					throw new IllegalStateException();
				}
				launched = true;
				if (error == null) {
					// The default is chosen only at launch, so withErrorHandler can still replace
					// it up to that point.
					error = ErrorHandlers.errorPropagatingHandler();
				}
				params.launch(source, process, error, target);
			}

			@Override
			public void launch(long totalWork) {
				// The observer switch happens before the launched check in launch(), so a repeated
				// call still switches the observer before it throws.
				params.getPo().switchToDeterminate(totalWork);
				launch();
			}
		};
	}

}
