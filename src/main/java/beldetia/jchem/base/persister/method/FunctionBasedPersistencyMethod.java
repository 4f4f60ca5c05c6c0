package beldetia.jchem.base.persister.method;

import beldetia.jchem.base.storage.IncompatibleVersionException;

import com.google.common.base.Function;
import com.google.common.base.Optional;

/**
 * Generic class implementing a PersistencyMethod.
 *
 * Writing is implemented by a specific Function supplied during construction,
 * while reading is implemented by another Function. The combination of the
 * two functions should match the contract defined in PersistencyMethod.
 */
public class FunctionBasedPersistencyMethod<F, T> implements PersistencyMethod<F, T> {

  /**
   * Writer and reader must be inverses for values the writer accepts; either may return null to
   * mean absent.
   */
  private final Function<F, T> writer;
  private final Function<T, F> reader;

  public FunctionBasedPersistencyMethod(Function<F, T> writer, Function<T, F> reader) {
    this.writer = writer;
    this.reader = reader;
  }

  @Override
  public Optional<T> write(F objectToPersist) {
    T persisted = writer.apply(objectToPersist);
    // A null from the writer means the object cannot be persisted this way, reported as absent
    // rather than thrown.
    return Optional.fromNullable(persisted);
  }

  @Override
  public Optional<F> read(T persistedObject) throws IncompatibleVersionException {
    // Reader exceptions are not caught here, so parse failures surface to the caller.
    return Optional.fromNullable(reader.apply(persistedObject));
  }
}
