package beldetia.reaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * Serialization utilities. Utility methods for serialization.
 *
 */
class SerializationUtils {

    /**
     * Deep-clone an object using serialization.
     *
     * @param object an object to clone
     * @return        the clone
     */
    public static Object clone(Serializable object) throws IOException, ClassNotFoundException {
        // Both the copy and the original must be fully serializable; any non-serializable member
        // fails with an exception.
        return deserialize(serialize(object));
    }

    /**
     * Serializes an object to a byte array.
     *
     * @param  o the object to serialize
     * @return the serialized byte array
     */
    private static byte[] serialize(Serializable o) throws IOException {
        ObjectOutputStream oos = null;
        try {
            // 512 is only the starting buffer size; the stream grows as needed.
            ByteArrayOutputStream os = new ByteArrayOutputStream(512);
            oos = new ObjectOutputStream(os);
            oos.writeObject(o);
            // Reading the bytes before the stream is closed relies on writeObject having already
            // flushed its block data.
            return os.toByteArray();
        } finally {
            close(oos);
        }
    }

    /**
     * Deserializes an object from the specified byte array.
     *
     * @param  data the byte array to deserialize
     * @return the object deserialized
     */
    private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream is = null;
        try {
            is = new ObjectInputStreamExt(new ByteArrayInputStream(data));
            return is.readObject();
        } finally {
            close(is);
        }
    }

    /**
     * Object input stream that resolves classes through the context class loader first.
     */
    private static class ObjectInputStreamExt extends ObjectInputStream {

        public ObjectInputStreamExt(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
            // Tries the context class loader first, so classes that are visible only there still
            // resolve. If it lacks the class, the default lookup is used.
            if (Thread.currentThread().getContextClassLoader() != null) {
                try {
                    return Class.forName(desc.getName(), false,
                            Thread.currentThread().
                            getContextClassLoader());
                } catch (ClassNotFoundException e) {
                    // Ignore: Will be found using the super method
                }
            }
            return super.resolveClass(desc);
        }
    }

    /**
     * A null-safe close method.
     *
     * @param closeable the object to close
     **/
    private static void close(Closeable closeable) {
        // A null stream means construction failed before assignment, so there is nothing to close.
        if (closeable == null) {
            return;
        }
        try {
            // Close errors are swallowed so they cannot hide the result or the original exception.
            closeable.close();
        } catch (IOException ioe) {
            // ignore
        }
    }
}
