package beldetia.marvin.services.httpservice;

import beldetia.marvin.services.HttpTransport;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Calls a plain HTTP service: the arguments are sent as form parameters named after the
 * arguments of the descriptor, in the query of a GET request or in the body of a POST request
 * (the descriptor's method). The result is the text of the answer.
 */
public class HTTPServiceHandler extends ServiceHandler<HTTPServiceDescriptor> {

    @SuppressWarnings("unchecked")
    @Override
    public <T> T callService(HTTPServiceDescriptor descriptor, Object... arguments) throws ServiceException {
        if (descriptor.getURL() == null) {
            throw new ServiceException("No service URL specified");
        }
        String query = formEncode(descriptor, arguments);
        // The method name is compared ignoring case. Any value other than POST, including null,
        // sends a GET.
        if ("POST".equalsIgnoreCase(descriptor.getMethodName())) {
            return (T) HttpTransport.post(descriptor.getURL(),
                    "application/x-www-form-urlencoded; charset=UTF-8", query, null);
        }
        String url = descriptor.getURL();
        if (!query.isEmpty()) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        return (T) HttpTransport.get(url);
    }

    /**
     * Encodes the arguments as "name=value" pairs joined by '&amp;'; a null value is sent as an
     * empty value.
     */
    static String formEncode(HTTPServiceDescriptor descriptor, Object[] arguments) throws ServiceException {
        // Arguments are matched to the descriptor's arguments by position, so the counts must
        // agree.
        if (arguments.length != descriptor.getArgumentCount()) {
            throw new ServiceException("Wrong number of arguments: " + arguments.length
                    + " given, " + descriptor.getArgumentCount() + " required");
        }
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) {
                query.append('&');
            }
            // URLEncoder produces form encoding (a space becomes '+'), which matches the content
            // type used for POST.
            query.append(URLEncoder.encode(descriptor.getArgument(i).getName(), StandardCharsets.UTF_8));
            query.append('=');
            // A null argument still sends its name, e.g. "b=".
            if (arguments[i] != null) {
                query.append(URLEncoder.encode(String.valueOf(arguments[i]), StandardCharsets.UTF_8));
            }
        }
        return query.toString();
    }
}
