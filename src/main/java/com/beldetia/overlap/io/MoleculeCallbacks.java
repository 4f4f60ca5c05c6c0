package com.beldetia.overlap.io;

import beldetia.struc.Molecule;

import com.beldetia.calculations.common.SubProgressObserver;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;

/**
 * Some convenient implementations of the {@link MoleculeCallback} interface.
 *
 */
public final class MoleculeCallbacks {

	private MoleculeCallbacks() {
	}

	/**
	 * Return a callback that ignores all messages
	 */
	public static MoleculeCallback nullCallback() {
		return new NullMoleculeCallback();
	}

	/**
	 * Returns a callback that only counts the number of molecules notified (and typed)
	 *
	 * @see CountingMoleculeCallback
	 * @see #errorLoggingCallback(Log)
	 */
	public static CountingMoleculeCallback countingCallback() {
		return new CountingMoleculeCallbackImpl();
	}

	/**
	 * Returns a callback that counts the number of molecules notified (and typed)
	 * and logs parse and particle-building errors into the given logger.
	 *
	 * @see CountingMoleculeCallback
	 * @see #countingCallback()
	 */
	public static CountingMoleculeCallback errorLoggingCallback(final Log log) {
		return new CountingMoleculeCallbackImpl(log);
	}

	/**
	 * Returns a callback that counts the number of molecules notified (and typed)
	 * and logs parse and particle-building errors into a logger implementation that
	 * only logs errors (into stderr)
	 *
	 * @see CountingMoleculeCallback
	 * @see #countingCallback()
	 */
	public static CountingMoleculeCallback errorVerbosingCallback() {
		// Only isErrorEnabled and the two error methods are implemented; every other level throws
		// UnsupportedOperationException, so this logger only suits callers that check
		// isErrorEnabled and call error, as CountingMoleculeCallbackImpl does.
		return new CountingMoleculeCallbackImpl(new Log() {
			@Override
			public boolean isTraceEnabled() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isDebugEnabled() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isInfoEnabled() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isWarnEnabled() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isErrorEnabled() {
				return true;
			}

			@Override
			public boolean isFatalEnabled() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void trace(Object message) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void trace(Object message, Throwable t) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void debug(Object message) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void debug(Object message, Throwable t) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void info(Object message) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void info(Object message, Throwable t) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void warn(Object message) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void warn(Object message, Throwable t) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void error(Object message) {
				// Delegates with a null throwable so the one-argument form prints only the message
				// line.
				error(message, null);
			}

			@Override
			public void error(Object message, Throwable t) {
				// The message is printed first; the throwable's message and stack trace follow
				// only when it is non-null.
				System.err.println(message);
				if (t != null) {
					System.err.println(t.getMessage());
					t.printStackTrace(System.err);
				}

			}

			@Override
			public void fatal(Object message) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void fatal(Object message, Throwable t) {
				throw new UnsupportedOperationException();
			}
		});
	}


	/**
	 * Dummy callback implementation that ignores every message.
	 */
	private static class NullMoleculeCallback implements MoleculeCallback {

		@Override
		public void notifyMolecule(int readno, Optional<String> molString, Molecule m, int opertunityIndex) {
			// ignore molecules
		}

		@Override
		public void notifyProcessingError(int readno, Optional<String> molString, Molecule m, Throwable t) {
			// drop errors
		}

		@Override
		public void notifyParseError(int readno, Optional<String> molString, Throwable t) {
			// drop errors
		}
	}


	/**
	 * By storing the molecule names in correspondence with the 'opertunityIndex' that is the index
	 * used when OverlapParticle is generated from the molecule - which only indexed success, unlike readno
	 * (the order in which all molecules were read from the reader - which indexes success and failures in one batch)
	 * - we can later match the two and the type info which also stores index, and, by that, match errors (that
	 * has opertunityIndex defined) and the name of molecules, and not only indexes.
	 *
	 *
	 */
	public static class IndexToNameStoringCallback implements MoleculeCallback {
		private final MoleculeCallback with;
		private final List<String> indexToName;

		/**
		 * @param with optional callback that will be also notified upon molecules, errors I am notified of
		 */
		public IndexToNameStoringCallback(final MoleculeCallback with) {
			this.with = with;
			this.indexToName = new ArrayList<>();
		}

		/**
		 * @see #IndexToNameStoringCallback(MoleculeCallback)
		 */
		public IndexToNameStoringCallback() {
			this.with = null;
			this.indexToName = new ArrayList<>();
		}

		@Override
		public void notifyMolecule(final int readno, final Optional<String> molString, final Molecule m, final int opertunityIndex) {
			// The wrapped callback is notified before the index check, so it still sees a molecule
			// whose out-of-sequence index then makes this method throw.
			if (with != null) {
				with.notifyMolecule(readno, molString, m, opertunityIndex);
			}
			// Successful molecules must arrive with opertunityIndex equal to the number already
			// stored (0, 1, 2, ...), so list position i always holds the name for index i; a gap,
			// repeat or out-of-order index throws before anything is added.
			if (opertunityIndex != indexToName.size()) {
				throw new IllegalStateException("Expected index "+indexToName.size()+"; got "+opertunityIndex+" (for readno: " + readno+")");
			}
			// Only successes are stored; processing and parse errors never add an entry, which
			// keeps positions aligned with opertunityIndex rather than readno.
			indexToName.add(m.getName());
		}

		@Override
		public void notifyProcessingError(final int readno, final Optional<String> molString, final Molecule m, final Throwable t) {
			if (with != null) {
				with.notifyProcessingError(readno, molString, m, t);
			}
		}

		@Override
		public void notifyParseError(final int readno, final Optional<String> molString, final Throwable t) {
			if (with != null) {
				with.notifyParseError(readno, molString, t);
			}
		}

		/**
		 * Returns a copy-on-read list of names of notified molecules.
		 * It is indexed with 'opertunity index' (as the index refers to a molecule that was actually
		 * parsed - if invalid molecules occur in the stream, this is different from the readno)
		 *
		 * Moreover, the invariant guarantees that for molecule's name (array
		 * value) stored in position i there exists an opertunity-index i.
		 */
		public ImmutableList<String> getIndexToName() {
			// A snapshot copy: molecules notified later do not appear in a list already returned.
			return ImmutableList.copyOf(indexToName);
		}

		/**
		 * Print the stored values - every molecule's name in a line - into the given print stream
		 * and mark progress observer accordingly.
		 * Strings are java escaped
		 */
		public void toStrings(final PrintStream ps, final SubProgressObserver po) {
			// The observer is sized to the name count so each printed line advances it by one
			// unit.
			po.switchToDeterminate(indexToName.size());
			try {
				for (String s : indexToName) {
					// Escaping keeps each name on one output line even if it contains line breaks
					// or other control characters.
					ps.println(StringEscapeUtils.escapeJava(s));
					po.worked(1);
				}
			} finally {
				// done() runs even if printing throws, so the observer is always closed.
				po.done();
			}
		}

		@Override
		public String toString() {
			String s = "Index to name size: " + indexToName.size();
			if (with == null) {
				return s;
			} else {
				return s + " (with " + with.toString() + ")";
			}
		}
	}


	/**
	 * Callback that exposes the number of notified molecules, processing errors and parse errors.
	 */
	public interface CountingMoleculeCallback extends MoleculeCallback {

		int getTotalNotifyCount();

		int getOkCount();

		int getProcessingErrorCount();

		int getParseErrorCount();
	}

	/**
	 * This callback type only counts the total number of callbacks,
	 * including successful molecules, process errors and parse errors.
	 *
	 * It can optionally also log process exceptions and parse errors.
	 *
	 */
	private static class CountingMoleculeCallbackImpl implements CountingMoleculeCallback {
		private final Log log;
		/**
		 * Plain int counters with no synchronization.
		 */
		private int ok = 0;
		private int proce = 0;
		private int parsee = 0;

		/**
		 * Don't log anything.
		 */
		public CountingMoleculeCallbackImpl() {
			this.log = null;
		}

		/**
		 * Log process and parse errors with the given log.
		 *
		 * @param log the log to write messages - if null, no messages will be written
		 */
		public CountingMoleculeCallbackImpl(final Log log) {
			this.log = log;
		}

		@Override
		public int getTotalNotifyCount() {
			// Sum of the three counters; for example 8 successes, 1 processing error and 2 parse
			// errors give 11.
			return ok + proce + parsee;
		}

		@Override
		public int getOkCount() {
			return ok;
		}

		@Override
		public int getProcessingErrorCount() {
			return proce;
		}

		@Override
		public int getParseErrorCount() {
			return parsee;
		}

		@Override
		public void notifyMolecule(final int readno, final Optional<String> molString, final Molecule m, final int opertunityIndex) {
			ok++;
		}

		@Override
		public void notifyProcessingError(final int readno, final Optional<String> molString, final Molecule m, final Throwable t) {
			proce++;
			// Counting happens even when no log is given or error logging is disabled.
			if (log != null && log.isErrorEnabled()) {
				log.error("-------------------------------------------------------------------------------------");
				log.error("Process error");
				log.error("  readno:    " + readno);
				// molString is an Optional, so its toString output is logged rather than the raw
				// string.
				log.error("  molString: " + molString.toString());
				// The throwable is passed along so the log can print its stack trace.
				log.error("  Error:     " + t.getMessage(), t);
				log.error("-------------------------------------------------------------------------------------");
				log.error("");
			}
		}

		@Override
		public void notifyParseError(final int readno, final Optional<String> molString, final Throwable t) {
			parsee++;
			if (log != null && log.isErrorEnabled()) {
				log.error("-------------------------------------------------------------------------------------");
				log.error("Parse error");
				log.error("  readno:    " + readno);
				log.error("  molString: " + molString.toString());
				log.error("  Error:     " + t.getMessage(), t);
				log.error("-------------------------------------------------------------------------------------");
				log.error("");
			}
		}

		@Override
		public String toString() {
			return "Total: " + getTotalNotifyCount() + " OK: "+getOkCount()+" Parse error: "+getParseErrorCount()+" Process error: "+getProcessingErrorCount();
		}
	}
}
