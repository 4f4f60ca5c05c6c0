package beldetia.jchem.base.persister.method;

import beldetia.jchem.base.storage.IncompatibleVersionException;

import com.google.common.base.Optional;

/**
 * The common interface for storing an arbitrary object (usually a
 * ChemicalStructure) in a persisted form.
 *
 * @param <F> Input (From) type
 * @param <T> Output (To) type
 */
public interface PersistencyMethod<F, T> {

  /**
   * Tries to convert objectToPersist into its persisted form.
   *
   * Returns the persisted form if successful, otherwise Optional.absent().
   */
  Optional<T> write(F objectToPersist);

  /**
   * Tries to reconstruct the original object from its persisted form.
   *
   * Returns Optional.absent() if the persisted object is not readable.
   * @throws IncompatibleVersionException when the versions don't match
   */
  Optional<F> read(T persistedObject) throws IncompatibleVersionException;
}
