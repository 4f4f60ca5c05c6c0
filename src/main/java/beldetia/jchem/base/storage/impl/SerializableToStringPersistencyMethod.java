/*
 * Turns any Serializable object into a string and back: write runs standard Java serialization and
 * Base64-encodes the bytes through Base64Converter, and read decodes and deserializes. Each result
 * is wrapped in a Guava Optional. The two conversions are held as fields in function objects that
 * have no state. Failures are thrown as exceptions, not reported as an absent Optional.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.persist.Base64Converter;
import beldetia.jchem.base.persister.method.PersistencyMethod;
import beldetia.jchem.base.storage.IncompatibleVersionException;

import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class SerializableToStringPersistencyMethod<T extends Serializable> implements PersistencyMethod<T, String> {

  private Function<T, String> writer = new RecordToString<T>();
  private Function<String, T> reader = new StringToRecord<T>();
  
  @Override
  public Optional<String> write(T objectToPersist) {
      return Optional.fromNullable(writer.apply(objectToPersist));
  }

  @Override
  public Optional<T> read(String persistedObject) {
      return Optional.fromNullable(reader.apply(persistedObject));
  }

  private static final class RecordToString<T> implements Function<T, String> {

    @Override
    public String apply(T input) {
        try {
            String result;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            oos.writeObject(input);
            // Closing flushes the buffered serialized data into the byte stream; reading the bytes
            // before this could give an incomplete result.
            oos.close();

            result = Base64Converter.encode(baos.toByteArray());

            return result;
        } catch (Exception e) {
            // Any serialization failure, such as a non-serializable object in the graph, becomes
            // an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}

private static final class StringToRecord<T> implements Function<String, T> {

    @Override
    public T apply(String input) {
        try {
            byte[] bytes = Base64Converter.decode(input);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // The cast is unchecked because of erasure, so a stored object of another type is only
            // detected where the caller uses it.
            T result = (T) ois.readObject();
            ois.close();

            return result;
        } catch (InvalidClassException e) {
            throw new IncompatibleVersionException("The specified input is incompatible with this version.", e);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
  
}
