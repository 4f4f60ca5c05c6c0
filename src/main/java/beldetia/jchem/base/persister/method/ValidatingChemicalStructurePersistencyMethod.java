/*
 * Adds round-trip validation to function-based writing of chemical structures. Each present write
 * result is read back through the same reader, and the checkers compare the re-read molecule with
 * the original; any failure is logged and turns the result absent.
 */
package beldetia.jchem.base.persister.method;

import beldetia.jchem.base.persister.checks.PersistencyChecker;
import beldetia.jchem.base.persister.checks.PersistencyCheckerRunner;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableCollection;

import java.util.logging.Logger;

/**
 * A PersistencyMethod for ChemicalStructures which supports running some
 * PersistencyChecks upon store.
 *
 * Builds upon the implementation defined in FunctionBasedPersistencyMethod but
 * decorates the write method with running the defined PersistencyChecks (if
 * any).
 */
abstract class ValidatingChemicalStructurePersistencyMethod<T> extends FunctionBasedPersistencyMethod<ChemicalStructure, T> {

  private final static Logger LOGGER = Logger.getLogger(ValidatingChemicalStructurePersistencyMethod.class.getName());

  /**
   * May be empty; then write skips the re-read entirely and behaves as the plain function-based
   * write.
   */
  private final ImmutableCollection<PersistencyChecker> checkers;


  public ValidatingChemicalStructurePersistencyMethod(Function<ChemicalStructure, T> writer,
                                                      Function<T, ChemicalStructure> reader,
                                                      ImmutableCollection<PersistencyChecker> checkers) {
    super(writer, reader);
    this.checkers = checkers;
  }

  @Override
  public Optional<T> write(ChemicalStructure objectToPersist) {
    Optional<T> persisted = super.write(objectToPersist);
    if (persisted.isPresent() && !checkers.isEmpty()) {
      // The reader must yield a structure for every writer output, since get() on an absent
      // Optional throws here.
      Molecule reRead = read(persisted.get()).get().asMolecule();
      final Optional<Class<? extends PersistencyChecker>> failedPersistencyChecker
              = new PersistencyCheckerRunner(checkers).runOn(objectToPersist.asMolecule(), reRead)
              .getFailedPersistencyChecker();
      // A failed check discards the persisted value, so the caller sees absent just as for an
      // unsupported structure.
      if (failedPersistencyChecker.isPresent()) {
        LOGGER.finest("Checker failed: " + failedPersistencyChecker.get());
          persisted = Optional.absent();
      }
    }
    return persisted;
  }

}
