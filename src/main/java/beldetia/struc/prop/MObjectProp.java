package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Property holding an arbitrary Java object. Its textual form is the Base64 encoded Java
 * serialization of the object, so only serializable objects can be written.
 */
public class MObjectProp extends MProp {

    private static final long serialVersionUID = -7180945103934562261L;

    private final Object value;

    public MObjectProp(Object value) {
        this.value = value;
    }

    /**
     * Restores the object from its Base64 encoded serialized form.
     * @throws IOException if the string is not a valid serialized object
     */
    public MObjectProp(String s) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(s.trim())))) {
            value = in.readObject();
        } catch (ClassNotFoundException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public String getPropType() {
        return "object";
    }

    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }

    @Override
    public Object getPropValue() {
        return value;
    }

    /**
     * Copies the object through serialization, or shares it if it is not serializable.
     */
    @Override
    public MProp cloneProp() {
        try {
            // Writing and reading back the serialized text copies the whole object graph.
            return new MObjectProp(toString());
        } catch (IOException | IllegalArgumentException ex) {
            return new MObjectProp(value);
        }
    }

    /**
     * Returns the Base64 encoded serialized object.
     * @throws IllegalArgumentException if the object cannot be serialized
     */
    @Override
    public String toString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A null value serializes and reads back as null.
            out.writeObject(value);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Cannot serialize " + value, ex);
        }
        // The basic encoder writes no line breaks, and the MIME decoder in the constructor accepts
        // that.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
