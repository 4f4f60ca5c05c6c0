/*
 * Holds the settings for a SOAP RPC call. The WSDL location, namespace, service and port names are
 * kept as named properties through the inherited accessors, while the expected return types live
 * in a plain field.
 */
package beldetia.marvin.services.soap;

import beldetia.marvin.services.ServiceDescriptor;

@SuppressWarnings("rawtypes")
public class SoapServiceDescriptor extends ServiceDescriptor {

	public static final String WSDL = "wsdl";
	public static final String NAMESPACE = "namespace";
	public static final String SERVICE = "webservice";
	public static final String PORT = "port";

	/**
	 * Starts as an empty array rather than null and is not stored among the properties.
	 */
	private Class<?>[] returnTypes = new Class[0];

	@Override
	public SoapServiceHandler getServiceHandler() {
		return new SoapServiceHandler();
	}

	public String getWsdlURI() {
		return getProperty(WSDL);
	}

	public void setWsdlURI(String wsdlURI) {
		setProperty(WSDL, wsdlURI);
	}

	public String getNameSpace() {
		return getProperty(NAMESPACE);
	}

	public void setNameSpace(String nameSpace) {
		setProperty(NAMESPACE, nameSpace);
	}

	public String getWebServiceName() {
		return getProperty(SERVICE);
	}

	public void setWebServiceName(String webServiceName) {
		setProperty(SERVICE, webServiceName);
	}

	public String getPortName() {
		return getProperty(PORT);
	}

	public void setPortName(String portName) {
		setProperty(PORT, portName);
	}

	public Class<?>[] getReturnTypes() {
		return returnTypes;
	}

	public void setReturnTypes(Class<?>[] returnTypes) {
		this.returnTypes = returnTypes;
	}

	@Override
	public String getSimpleName() {
		return "SOAP RPC Service";
	}
}
