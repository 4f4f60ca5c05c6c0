package beldetia.marvin.services.json;

import beldetia.marvin.services.ServiceDescriptor;

import java.util.HashMap;

public class JsonServiceDescriptor extends ServiceDescriptor {


	public static final String DESCRIPTOR_URI = "descriptorUri";

	/**
	 * Type of HTTP access method used
	 */
	public enum Method {GET, POST};

	private Method requestMethod = Method.GET;

	/**
	 * Shared by every instance and not synchronized, so concurrent calls to getId can hand out the
	 * same id.
	 */
	private static HashMap<String, Integer> idForOperationName = new HashMap<String, Integer>();

	@Override
	public JsonServiceHandler getServiceHandler() {
		return new JsonServiceHandler();
	}

	/**
	 * @return returns the configured request method
	 */
	public Method getRequestMethod()
	{
		return requestMethod;
	}

	/**
	 * @param method sets the request method
	 */
	public void setRequestMethod(Method method)
	{
		requestMethod = method;
	}

	@Override
	public String getSimpleName()
	{
		return "JSON RPC Service";
	}

	/**
	 * Gets the descriptor URI property
	 * @return URI of a json web service descriptor
	 */
	public String getDescriptorURI()
	{
		return getProperty(DESCRIPTOR_URI);
	}

	/**
	 * Sets the descriptor URI property
	 * @param uri A valid URI to a json web service descriptor 
	 */
	public void setDescriptorURI(String uri)
	{
		setProperty(DESCRIPTOR_URI, uri);
	}

	/**
	 * Returns a per-operation request counter starting at 1. For example, calls for "a", "a", "b"
	 * return 1, 2, 1.
	 */
	public static int getId(final String operationName)
	{
		if (idForOperationName.containsKey(operationName)) {
			int id = idForOperationName.get(operationName);
			idForOperationName.put(operationName, id + 1);
			return id + 1;
		}
		idForOperationName.put(operationName, 1); // start id from 1
		return 1;
	}
}
