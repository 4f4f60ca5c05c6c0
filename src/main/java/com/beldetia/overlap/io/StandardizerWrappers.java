package com.beldetia.overlap.io;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.standardizer.Standardizer;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.AromatizeAction;
import beldetia.standardizer.actions.RemoveExplicitHydrogensAction;
import beldetia.struc.Molecule;

import com.beldetia.calculations.util.CmdlineUtils;
import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hold, transform between Standardizer API and wrap it into ThreadLocalized multithreaded version of it.
 * The Standardizer API is wrapped into a multithread-ready state by instantiating some state in thread
 * local variables.
 *
 * Implementations are NOT required to be thread safe, as no concurrent access is guaranteed.
 *
 * Implementations MUST implement Serializable (SerialVersionUID <code>0l</code> may be used).
 *
 * @see #fromStandardizer(Standardizer)
 */
@Beta
public final class StandardizerWrappers {

	private StandardizerWrappers() {}


	/**
	 * Instantiate a standardizer from the given .cfg location (e.g. URL, filename, string (!), resource...)
	 * and wrap it
	 *
	 * @param cfglocation Anything handled by {@link CmdlineUtils#stringFromLocation(String)}
	 */
	public static StandardizerWrapper fromStandardizerCfgLocation(final String cfglocation) {
		String xmlConfig = CmdlineUtils.stringFromLocation(cfglocation);
		return new ThreadLocalizedStandardizer(xmlConfig);
	}

	/**
	 * Wrap the given .cfg XML
	 */
	public static StandardizerWrapper fromStandardizerConfigXml(final String configXml) {
		return new ThreadLocalizedStandardizer(configXml);
	}

	/**
	 * Convert the active actions of the given standardizer into a chain of wrappers.
	 * Only aromatization and explicit hydrogen removal actions are supported; any other
	 * active action or an invalid action causes an {@link IllegalArgumentException}.
	 *
	 * @see #chainOf(StandardizerWrapper...)
	 */
	public static StandardizerWrapper fromStandardizer(final Standardizer standardizer) {
		List<StandardizerWrapper> ret = new ArrayList<>();
		// Actions are converted in configuration order, which is also the order the resulting
		// chain applies them.
		for (StandardizerAction a : standardizer.getConfiguration().getActions()) {
			// Inactive actions are skipped before the validity check, so an invalid but inactive
			// action is accepted.
			if (!a.isActive()) {
				continue;
			}
			if (!a.isValid()) {
				throw new IllegalArgumentException("Action is not valid: " + a.toString());
			}
			if (a instanceof AromatizeAction) {
				// The action's type code is mapped back through Aromatize.Type; a code with no
				// matching type throws IllegalArgumentException.
				int mgc = ((AromatizeAction) a).getType().getCode();
				ret.add(new Aromatize(Aromatize.Type.forMoleculeGraphConstant(mgc)));
			} else if (a instanceof RemoveExplicitHydrogensAction) {
				RemoveExplicitHydrogensAction ra = (RemoveExplicitHydrogensAction) a;
				// flag bits passed to Hydrogenize.convertExplicitHToImplicit
				int flags = 0x0;
				if (ra.isLonely()) {
					flags |= 0x1;
				}
				if (ra.isIsotopic()) {
					flags |= 0x2;
				}
				if (ra.isCharged()) {
					flags |= 0x4;
				}
				if (ra.isRadical()) {
					flags |= 0x8;
				}
				if (ra.isWedged()) {
					flags |= 0x20;
				}
				if (ra.isMapped()) {
					flags |= 0x10;
				}
				if (ra.isHconnected()) {
					flags |= 0x40;
				}
				if (ra.isPolymerendgroup()) {
					flags |= 0x100;
				}
				if (ra.isValenceerror()) {
					flags |= 0x400;
				}
				if (ra.isSgroup()) {
					flags |= 0x800;
				}
				if (ra.isBridgehead()) {
					flags |= 0x1000;
				}
				if (ra.isSgroupend()) {
					flags |= 0x200;
				}
				ret.add(new RemoveExplicitH(flags));
			} else {
				throw new IllegalArgumentException("Unknown action " + a.toString());
			}
		}
		// No active actions yields the identity wrapper, and a single action is returned unwrapped
		// rather than as a one-step chain.
		if (ret.isEmpty()) {
			return identityStandardizer();
		} else if (ret.size() == 1) {
			return ret.get(0);
		} else {
			return new Chain(ret);
		}
	}

	public static StandardizerWrapper identityStandardizer() {
		return new IdentityStandardizer();
	}

	/**
	 * Create a chain from the given actions.
	 * Keep in mind that the order IS important.
	 *
	 * Identity steps are skipped and nested chains are flattened.
	 */
	public static StandardizerWrapper chainOf(final StandardizerWrapper ... s) {
		Preconditions.checkNotNull(s);
		if (s.length == 0) {
			throw new IllegalArgumentException("No steps specified");
		}
		List<StandardizerWrapper> steps = new ArrayList<>();
		for (StandardizerWrapper i : s) {
			Preconditions.checkNotNull(i);
			// Identity steps are dropped and chains are spliced in step by step, so a Chain never
			// holds another Chain or an identity step.
			if (i instanceof IdentityStandardizer) {
				continue;
			}
			if (i instanceof Chain) {
				steps.addAll(((Chain) i).steps());
			} else {
				steps.add(i);
			}
		}
		// All-identity input collapses to a new identity wrapper; a single remaining step is
		// returned by itself.
		if (steps.isEmpty()) {
			return identityStandardizer();
		} else if (steps.size() == 1) {
			return steps.get(0);
		} else {
			return new Chain(steps);
		}
	}

	public static StandardizerWrapper aromatizeBasic() {
		return new Aromatize(Aromatize.Type.BASIC);
	}

	public static StandardizerWrapper aromatizeGeneral() {
		return new Aromatize(Aromatize.Type.GENERAL);
	}

	public static StandardizerWrapper aromatizeLoose() {
		return new Aromatize(Aromatize.Type.LOOSE);
	}

	public static StandardizerWrapper removeAllExplicitH() {
		// 32767 is 0x7FFF, which sets every bit from 0x1 to 0x4000, including every flag
		// fromStandardizer can set.
		return new RemoveExplicitH(32767);
	}

	/**
	 * Wrapper implementation over Hydrogenize.java.
	 */
	private static class RemoveExplicitH implements StandardizerWrapper, Serializable {
		private final int flags;

		public RemoveExplicitH(int flags) {
			this.flags = flags;
		}

		@Override
		public String toString() {
			return "Remove explicit H with flags " + flags;
		}

		@Override
		public void standardize(Molecule m) {
			Hydrogenize.convertExplicitHToImplicit(m, flags);
		}

		@Override
		public StandardizerWrapper and(StandardizerWrapper w) {
			return chainOf(this, w);
		}
	}

	/**
	 * Wrapper implementation for aromatize API
	 */
	private static class Aromatize implements StandardizerWrapper, Serializable {
		private final Type type;

		public Aromatize(Type type) {
			Preconditions.checkNotNull(type);
			this.type = type;
		}

		@Override
		public void standardize(Molecule m) {
			// Aromatizes the given molecule in place with the type's constant.
			m.aromatize(type.getMoleculeGraphConstant());
		}

		@Override
		public String toString() {
			return "Aromatize with " + type.toString();
		}

		public enum Type {
			BASIC(1),
			GENERAL(2),
			LOOSE(3);

			private final int moleculeGraphConstant;

			private Type(final int c) {
				this.moleculeGraphConstant = c;
			}

			public int getMoleculeGraphConstant() {
				return moleculeGraphConstant;
			}

			@Override
			public String toString() {
				return name() + " (" + moleculeGraphConstant + ")";
			}

			/**
			 * Linear search over the three types; an unmatched constant throws and lists the
			 * accepted values.
			 */
			public static Type forMoleculeGraphConstant(final int i) {
				for (Type t : Type.values()) {
					if (t.getMoleculeGraphConstant() == i) {
						return t;
					}
				}
				throw new IllegalArgumentException("Unknown aromatization method; use one of " + Arrays.toString(Type.values()));
			}
		}

		@Override
		public StandardizerWrapper and(StandardizerWrapper w) {
			return chainOf(this, w);
		}
	}

	/**
	 * Chain of standardizer actions.
	 */
	private static class Chain implements StandardizerWrapper, Serializable {
		private final List<StandardizerWrapper> chain;

		public Chain(final List<StandardizerWrapper> chain) {
			// Stored as an immutable copy, so later changes to the caller's list do not affect
			// this chain and steps() can return it directly.
			this.chain = ImmutableList.copyOf(chain);
		}

		@Override
		public void standardize(Molecule m) {
			// Steps run in list order on the same molecule, each seeing the previous step's
			// changes.
			for (StandardizerWrapper w : chain) {
				w.standardize(m);
			}
		}

		public List<StandardizerWrapper> steps() {
			return chain;
		}

		@Override
		public String toString() {
			return "Steps: " + chain.toString();
		}

		@Override
		public StandardizerWrapper and(StandardizerWrapper w) {
			return chainOf(this, w);
		}
	}

	private static class IdentityStandardizer implements StandardizerWrapper, Serializable {
		private static final long serialVersionUID = 0l;
		@Override
		public void standardize(Molecule m) {}
		@Override
		public String toString() {
			return "Identity standardizer";
		}
		@Override
		public StandardizerWrapper and(StandardizerWrapper w) {
			// Combining identity with another wrapper just returns that wrapper, with no chain
			// created.
			return w;
		}
	}

	/**
	 * Hold a standardizer that is localized in such way its primary used instance is local for every thread,
	 * so the access to it is not concurrent - the underlying Standardizer may not be thread safe.
	 */
	private static class ThreadLocalizedStandardizer implements StandardizerWrapper, Serializable {
		private static final long serialVersionUID = 0l;
		/**
		 * Fields are transient; serialization goes through writeReplace, which stores only the
		 * config XML.
		 */
		private final transient Standardizer standardizer;
		private final transient String configXml;
		private final transient ThreadLocal<Standardizer> threadLocalStandardizer = new ThreadLocal<Standardizer>() {
			@Override
			protected Standardizer initialValue() {
				// The shared template is locked while it is copied, so two threads first using
				// this wrapper never copy from it at the same moment.
				synchronized (ThreadLocalizedStandardizer.this.standardizer) {
					// Each thread gets its own copy of the template, made on that thread's first
					// standardize call.
					return new Standardizer(ThreadLocalizedStandardizer.this.standardizer);
				}
			}
		};

		ThreadLocalizedStandardizer(final String configXml) {
			this.configXml = configXml;
			this.standardizer = new Standardizer(configXml);
		}

		@Override
		public void standardize(final Molecule m) {
			// no synchronization needed: the standardizer used here is local to the current thread
			threadLocalStandardizer.get().standardize(m);
		}

		@Override
		public String toString() {
			return "ThreadLocalized wrapper over " + standardizer.toString() + " (actions count: " + standardizer.getConfiguration().getActionCount() + ")";
		}

		@Override
		public StandardizerWrapper and(StandardizerWrapper w) {
			return chainOf(this, w);
		}

		@SuppressWarnings("unused")
		private void readObject(ObjectInputStream stream) throws InvalidObjectException {
			// Rejects a direct stream of this class; a valid stream only ever holds a
			// SerializedForm.
			throw new InvalidObjectException("StandardizerWrapper should be serialized in SerializedForm");
		}

		private Object writeReplace() {
			// Only the config XML is written; the template and per-thread copies are rebuilt when
			// read back.
			return new SerializedForm(configXml);
		}

		private static class SerializedForm implements Serializable {
			private static final long serialVersionUID = 0l;
			private final String configXml;
			SerializedForm(String configXml) {
				this.configXml = configXml;
			}
			Object readResolve() {
				// Rebuilds the wrapper from the XML, parsing the configuration again and starting
				// with no per-thread copies.
				return new ThreadLocalizedStandardizer(configXml);
			}
		}
	}
}
