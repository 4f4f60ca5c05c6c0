package beldetia.marvin.services.xmlrpcservice;

import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Calls the method of an XML-RPC server given by the descriptor's URL and method name.
 * Arguments are sent as XML-RPC values: Long and Float, which plain XML-RPC lacks, go as int
 * (when the value fits) and double. The result is what the server returns: Integer, Double,
 * Boolean, String, Date, byte[], Object[] for arrays and Map for structs. A fault returned by the
 * server becomes a {@link ServiceException}.
 */
public class XMLRPCServiceHandler extends ServiceHandler<XMLRPCServiceDescriptor> {

    /** Connect and reply timeout in milliseconds. */
    private static final int TIMEOUT = 60000;

    @SuppressWarnings("unchecked")
    @Override
    public <T> T callService(XMLRPCServiceDescriptor descriptor, Object... arguments) throws ServiceException {
        // Checked before any client is set up, so no connection is tried.
        if (descriptor.getMethodName() == null) {
            throw new ServiceException("No method name specified");
        }
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            // The URL is parsed anew on each call.
            config.setServerURL(new URL(descriptor.getURL()));
        } catch (MalformedURLException e) {
            throw new ServiceException("Wrong service URL: " + descriptor.getURL(), e);
        }
        config.setEncoding("UTF-8");
        config.setConnectionTimeout(TIMEOUT);
        config.setReplyTimeout(TIMEOUT);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // Every argument is converted first, so a null anywhere fails the call before anything is
        // sent.
        Object[] params = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            params[i] = toXmlRpc(arguments[i]);
        }
        try {
            // Unchecked: a result of another type than T fails with ClassCastException at the
            // caller.
            return (T) client.execute(descriptor.getMethodName(), params);
        } catch (XmlRpcException e) {
            throw new ServiceException("XML-RPC call of " + descriptor.getMethodName() + " failed: "
                    + e.getMessage(), e);
        }
    }

    private static Object toXmlRpc(Object value) throws ServiceException {
        if (value == null) {
            throw new ServiceException("XML-RPC cannot send a null argument");
        } else if (value instanceof Long) {
            long l = (Long) value;
            // A Long that fits goes as Integer, otherwise as Double, e.g. 5000000000L becomes
            // 5.0E9; above 2^53 precision is lost.
            return l == (int) l ? (Object) Integer.valueOf((int) l) : Double.valueOf(l);
        } else if (value instanceof Float || value instanceof Short || value instanceof Byte) {
            // Short and Byte widen to Integer, Float to Double.
            return value instanceof Float ? (Object) ((Float) value).doubleValue() : ((Number) value).intValue();
        }
        return value;
    }
}
