package beldetia.marvin.services.json;

import beldetia.marvin.services.HttpTransport;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls a JSON-RPC service: the request {"jsonrpc": "2.0", "method": ..., "params": [...], "id": n}
 * is posted as the body of a POST request, or sent as the query parameters method, params and id
 * of a GET request. The "result" of the answer is returned as Java objects (String, Boolean,
 * Integer/Long/Double, List, Map); an "error" becomes a {@link ServiceException}.
 */
public class JsonServiceHandler extends ServiceHandler<JsonServiceDescriptor> {

    @SuppressWarnings("unchecked")
    @Override
    public <T> T callService(JsonServiceDescriptor descriptor, Object... arguments) throws ServiceException {
        if (descriptor.getURL() == null || descriptor.getMethodName() == null) {
            throw new ServiceException("No service URL or operation specified");
        }
        // Parameters are positional, so the argument count must match the descriptor's.
        if (arguments.length != descriptor.getArgumentCount()) {
            throw new ServiceException("Wrong number of arguments: " + arguments.length
                    + " given, " + descriptor.getArgumentCount() + " required");
        }
        JsonArray params = new JsonArray();
        for (Object argument : arguments) {
            params.add(toJson(argument));
        }
        int id = JsonServiceDescriptor.getId(descriptor.getMethodName());
        String answer;
        // Any request method other than POST sends a GET.
        if (descriptor.getRequestMethod() == JsonServiceDescriptor.Method.POST) {
            JsonObject request = new JsonObject();
            request.addProperty("jsonrpc", "2.0");
            request.addProperty("method", descriptor.getMethodName());
            request.add("params", params);
            request.addProperty("id", id);
            answer = HttpTransport.post(descriptor.getURL(), "application/json; charset=UTF-8",
                    request.toString(), null);
        } else {
            String url = descriptor.getURL();
            // The params array is sent as URL-encoded JSON text, e.g. [1,"a"] becomes
            // %5B1%2C%22a%22%5D.
            url += (url.indexOf('?') < 0 ? "?" : "&")
                    + "method=" + URLEncoder.encode(descriptor.getMethodName(), StandardCharsets.UTF_8)
                    + "&params=" + URLEncoder.encode(params.toString(), StandardCharsets.UTF_8)
                    + "&id=" + id;
            answer = HttpTransport.get(url);
        }
        return (T) readResult(answer);
    }

    /**
     * Takes the result out of a JSON-RPC answer.
     * @throws ServiceException if the answer is not JSON-RPC or reports an error
     */
    static Object readResult(String answer) throws ServiceException {
        JsonElement root;
        try {
            root = JsonParser.parseString(answer);
        } catch (JsonParseException e) {
            throw new ServiceException("The answer of the service is not JSON: " + answer, e);
        }
        if (!root.isJsonObject()) {
            throw new ServiceException("The answer of the service is not a JSON-RPC response: " + answer);
        }
        JsonObject response = root.getAsJsonObject();
        JsonElement error = response.get("error");
        // An "error" member that is JSON null counts as no error, so answers carrying both
        // "result" and "error": null are accepted.
        if (error != null && !error.isJsonNull()) {
            String message = error.toString();
            // The error text is taken from the error's "message" member, else from a primitive
            // error, else from the whole error as JSON.
            if (error.isJsonObject() && error.getAsJsonObject().has("message")) {
                message = error.getAsJsonObject().get("message").getAsString();
            } else if (error.isJsonPrimitive()) {
                message = error.getAsString();
            }
            throw new ServiceException("Service error: " + message);
        }
        // "result": null is a valid answer and yields null. Only a missing member is an error.
        if (!response.has("result")) {
            throw new ServiceException("The answer of the service has no result: " + answer);
        }
        return toJava(response.get("result"));
    }

    /**
     * Numbers and booleans keep their JSON type. Any other value is sent as its String.valueOf
     * text.
     */
    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else {
            return new JsonPrimitive(String.valueOf(value));
        }
    }

    /**
     * Converts JSON to Java: numbers without fraction or exponent become Integer, Long or
     * BigInteger by size, other numbers Double.
     */
    static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        } else if (e.isJsonArray()) {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(toJava(item));
            }
            return list;
        } else if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, JsonElement> member : e.getAsJsonObject().entrySet()) {
                map.put(member.getKey(), toJava(member.getValue()));
            }
            return map;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        } else if (p.isNumber()) {
            String text = p.getAsString();
            // A decimal point or an exponent always gives a Double, even for "2.0" or "1e3".
            if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
                return p.getAsDouble();
            }
            BigInteger big = new BigDecimal(text).toBigInteger();
            // bitLength excludes the sign. For example, 2147483647 and -2147483648 (31 bits) give
            // Integer, 2147483648 (32 bits) gives Long, and values of 64 bits or more stay
            // BigInteger.
            if (big.bitLength() < 32) {
                return big.intValue();
            }
            return big.bitLength() < 64 ? (Object) big.longValue() : big;
        }
        return p.getAsString();
    }
}
