package beldetia.marvin.services.json;

import beldetia.marvin.services.HttpTransport;
import beldetia.marvin.services.ServiceException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON web service descriptor in the Service Mapping Description form:
 * <pre>
 * { "target": "http://host/rpc", "transport": "POST", "envelope": "JSON-RPC-2.0",
 *   "services": {
 *     "add": { "description": "Adds two numbers", "transport": "GET",
 *              "parameters": [ {"name": "a", "type": "integer"}, {"name": "b", "type": "integer"} ] } } }
 * </pre>
 * The service URL is "target" (or "serviceURL"), resolved against the descriptor's own URI;
 * an operation's transport falls back to the descriptor's.
 */
public class JsonProcessor {

    /** Java classes of the parameter types of the descriptor. */
    public static final Map<String, Class<?>> typeMap;
    static {
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        map.put("string", String.class);
        map.put("integer", Integer.class);
        map.put("number", Double.class);
        map.put("boolean", Boolean.class);
        typeMap = Collections.unmodifiableMap(map);
    }

    private String uri;
    private JsonObject descriptor;

    /**
     * Loads the descriptor from a URL or a file path.
     * @param uri location of the descriptor
     * @throws ServiceException if the descriptor cannot be read or is not JSON
     */
    public void setURI(String uri) throws ServiceException {
        // The old descriptor is dropped before reading, so a failed load leaves isValid false
        // instead of keeping the previous one.
        this.uri = uri;
        this.descriptor = null;
        String text;
        try {
            File file = new File(uri);
            // An existing file path is read from disk. Anything else must be a URL; a malformed
            // one surfaces as an IOException here.
            if (file.isFile()) {
                text = HttpTransport.read(new FileInputStream(file), StandardCharsets.UTF_8);
            } else {
                try (InputStream in = new URL(uri).openStream()) {
                    text = HttpTransport.read(in, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new ServiceException("Cannot read JSON service descriptor " + uri, e);
        }
        try {
            JsonElement root = JsonParser.parseString(text);
            // Arrays and primitives parse as JSON but are rejected, because members are looked up
            // by name.
            if (!root.isJsonObject()) {
                throw new ServiceException("The JSON service descriptor is not an object: " + uri);
            }
            descriptor = root.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new ServiceException("Not a JSON service descriptor: " + uri, e);
        }
    }

    /**
     * @return whether a descriptor listing services is loaded
     */
    public boolean isValid() {
        // "services" must be an object, since its member names are the operation names.
        return descriptor != null && descriptor.has("services") && descriptor.get("services").isJsonObject();
    }

    /**
     * @return the URL the operations are called at, or null if the descriptor gives none
     */
    public String getServiceURL() {
        if (descriptor == null) {
            return null;
        }
        String target = string(descriptor, "target");
        if (target == null) {
            target = string(descriptor, "serviceURL");
        }
        if (target == null) {
            return null;
        }
        try {
            URI base = new File(uri).isFile() ? new File(uri).toURI() : new URI(uri);
            return base.resolve(target).toString();
        } catch (Exception e) {
            // If the base is not a valid URI, the target is returned unresolved.
            return target;
        }
    }

    /**
     * @return the names of the operations, in the order of the descriptor; null if not valid
     */
    public String[] getOperations() {
        if (!isValid()) {
            return null;
        }
        // Gson keeps the members of an object in the order they were read, so this is the order in
        // the descriptor.
        return services().keySet().toArray(new String[0]);
    }

    /**
     * @param operation name of an operation
     * @return the HTTP method of the operation, or null if the descriptor does not tell
     */
    public JsonServiceDescriptor.Method getMethod(String operation) {
        JsonObject op = operation(operation);
        String transport = op == null ? null : string(op, "transport");
        // The descriptor-level transport serves as the default for operations that give none and
        // for unknown operations.
        if (transport == null && descriptor != null) {
            transport = string(descriptor, "transport");
        }
        if (transport == null) {
            return null;
        }
        try {
            // Case and surrounding blanks are ignored, e.g. " post " gives POST. A name that is
            // not a Method constant gives null.
            return JsonServiceDescriptor.Method.valueOf(transport.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @param operation name of an operation
     * @return the description of the operation, or null
     */
    public String getDescription(String operation) {
        JsonObject op = operation(operation);
        return op == null ? null : string(op, "description");
    }

    /**
     * Returns the parameters of an operation as {name, type} pairs; the type is a key of
     * {@link #typeMap} ("string" when the descriptor gives none).
     * @param operation name of an operation
     * @throws ServiceException if the operation is unknown or a parameter has a type not supported
     */
    public List<String[]> getParameters(String operation) throws ServiceException {
        JsonObject op = operation(operation);
        if (op == null) {
            throw new ServiceException("Unknown operation: " + operation);
        }
        List<String[]> parameters = new ArrayList<String[]>();
        // A missing or non-array "parameters" member means the operation takes no parameters.
        if (op.has("parameters") && op.get("parameters").isJsonArray()) {
            for (JsonElement p : op.getAsJsonArray("parameters")) {
                if (!p.isJsonObject() || string(p.getAsJsonObject(), "name") == null) {
                    throw new ServiceException("Parameter without name in operation " + operation);
                }
                String name = string(p.getAsJsonObject(), "name");
                String type = string(p.getAsJsonObject(), "type");
                // The type is lowercased to match the keys of typeMap, so "Integer" is accepted.
                type = type == null ? "string" : type.toLowerCase();
                if (!typeMap.containsKey(type)) {
                    throw new ServiceException("Parameter " + name + " has a type not supported: " + type);
                }
                parameters.add(new String[] {name, type});
            }
        }
        return parameters;
    }

    private JsonObject services() {
        // This is only called after isValid has returned true.
        return descriptor.getAsJsonObject("services");
    }

    private JsonObject operation(String operation) {
        if (!isValid() || operation == null) {
            return null;
        }
        JsonElement op = services().get(operation);
        return op != null && op.isJsonObject() ? op.getAsJsonObject() : null;
    }

    private static String string(JsonObject object, String member) {
        JsonElement e = object.get(member);
        // Numbers and booleans come back as their text. Objects, arrays and JSON null give null.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
