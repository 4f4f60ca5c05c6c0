package beldetia.marvin.services;

import beldetia.marvin.common.UserSettings;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ServiceDescriptorTools class provides static factory methods for the readers, writers,
 * dialog providers and editor providers of ServiceDescriptors, and access to the
 * service configuration.
 */
public class ServiceDescriptorTools {
	
	public static final String SERVICE_CONFIGURATION_PATH_PROPERTY_KEY="beldetia.marvin.services.ServiceConfigurationPath";
	public static final String SERVICE_DIALOG_PROVIDER_CLASS_NAME_PROPERTY_KEY="beldetia.marvin.services.ServiceDialogProvider";
	
	/**
	 * Name of the reader implementation class for the xml base descriptor.
	 */
	public static final String DEFAULT_SERVICE_DESCRIPTOR_READER_CLASSNAME = "beldetia.marvin.services.config.XMLBasedServiceDescriptorReader";
	/**
	 * Name of the default ServiceDescriptorWriter implementation class.
	 */
	public static final String DEFAULT_SERVICE_DESCRIPTOR_WRITER_CLASSNAME = "beldetia.marvin.services.config.XMLBasedServiceDescriptorWriter";
	/**
	 * Name of the default ServiceDialogProvider implementation class.
	 */
	public static final String DEFAULT_SERVICE_DIALOG_PROVIDER_CLASSNAME = "beldetia.marvin.sketch.swing.modules.services.SketchBasedServiceDialogProvider";
	/**
	 * Name of the default ServiceDescriptorEditorProvider implementation class.
	 */
	public static final String DEFAULT_SERVICE_DESCRIPTOR_EDITOR_PROVIDER_CLASSNAME = "beldetia.marvin.services.ui.XMLBasedServiceDescriptorEditorProvider";
	
	/** Resource path of the default configuration file. */
	public static final String DEFAULT_SERVICE_CONFIGURATION_PATH = "/beldetia/marvin/services/config/resources/default.xml";
	
	/**
	 * Desired filename for user configured services.
	 */
	public static final String DEFAULT_USER_SERVICE_CONFIGURATION_FILENAME = "servicesconfig.xml";
	
	
	// =========================================================================
	//  Common factory methods
	// =========================================================================

	/**
	 * Retrieves an XML reader ServiceDescriptorReader instance from the 
	 * default implementation class.
	 * @return a new ServiceDescriptorReader for the default implementation class.
	 */
	public static ServiceDescriptorReader getDefaultServiceDescriptorReader() {
		return getServiceDescriptorReader(DEFAULT_SERVICE_DESCRIPTOR_READER_CLASSNAME);
	}

	/**
	 * Retrieves an XML writer ServiceDescriptorWriter instance from the 
	 * default implementation class.
	 * @return a new ServiceDescriptorWriter for the default implementation class.
	 */
	public static ServiceDescriptorWriter getDefaultServiceDescriptorWriter() {
		return getServiceDescriptorWriter(DEFAULT_SERVICE_DESCRIPTOR_WRITER_CLASSNAME);
	}
	
	/**
	 * Retrieves a new ServiceDialogProvider instance from the default implementation class.
	 * Looks up the "beldetia.marvin.services.ServiceDialogProvider" property 
	 * and instantiates if its value is set to the expected class name,
	 * hence the expected implementation of the interface is provided.
	 * Otherwise, the default implementation class is  
	 * <b>beldetia.marvin.sketch.swing.modules.services.SketchBasedServiceDialogProvider</b>.  
	 * @return a new ServiceDialogProvider for the class retrieved by the property
	 * or the default implementation class name.
	 */
	public static ServiceDialogProvider getDefaultServiceDialogProvider() {
		// Get provider class name from system properties
		String className = null;
		try {
			// Reading system properties may be refused by a security manager; that case is logged
			// and the default is used instead.
			className = System.getProperty(
					SERVICE_DIALOG_PROVIDER_CLASS_NAME_PROPERTY_KEY);
		} catch (SecurityException se) {
			Logger.getLogger(ServiceDescriptorTools.class.getName()).log(Level.WARNING, "ServiceDescriptorTools: Failed to access System.Properties", se);
		}
		// Apply the default dialog provider if the className is not found.
		return getServiceDialogProvider(className == null ? 
				DEFAULT_SERVICE_DIALOG_PROVIDER_CLASSNAME : className);
	}

	/**
	 * Retrieves an XML reader-editor ServiceDescriptorEditorProvider instance from the 
	 * default implementation class.
	 * @return a new ServiceDescriptorEditorProvider for the default implementation class.
	 */
	public static ServiceDescriptorEditorProvider getDefaultServiceDescriptorEditorProvider() {
		// The editor provider cannot be overridden through a system property, unlike the dialog
		// provider.
		return getServiceDescriptorEditorProvider(DEFAULT_SERVICE_DESCRIPTOR_EDITOR_PROVIDER_CLASSNAME);
	}
	
	// =========================================================================
	//  Operations
	// =========================================================================

	/**
	 * Convenience method to retrieve the InputStream for the service descriptor configuration.
	 * <p>
	 * The configuration path is specified by the system property
	 * "beldetia.marvin.services.ServiceConfigurationPath". 
	 * If it is not specified, then the services configuration URL of a new UserSettings
	 * is used. The path is opened by {@link #getServiceDescriptorConfigurationAsStream(String)};
	 * if that fails, the resource {@link #DEFAULT_SERVICE_CONFIGURATION_PATH} is opened.
	 * </p>
	 * 
	 * @return an InputStream to the service configuration.
	 */
	public static InputStream getServiceDescriptorConfigurationAsStream() {
    	String path = null;
    	try {
    		path = 
        		System.getProperty(SERVICE_CONFIGURATION_PATH_PROPERTY_KEY);
    	} catch (SecurityException se) {
			Logger.getLogger(ServiceDescriptorTools.class.getName()).log(Level.WARNING, "ServiceDescriptorTools: Failed to access System.Properties", se);
		}
		/*
		 * Uses marvin properties
		 */
		if(path == null) {
			// A fresh UserSettings is created on every call.
			UserSettings usettings = new UserSettings();
			path = usettings.getServicesConfigURL();
		}
		InputStream configInputStream = getServiceDescriptorConfigurationAsStream(path);
		// Null means that neither the URL nor the file path could be opened.
		if(configInputStream == null) {
			configInputStream = ServiceDescriptorTools.class.getResourceAsStream(
	    			DEFAULT_SERVICE_CONFIGURATION_PATH);
		}
		return configInputStream;
	}

	/**
	 * Convenience method to retrieve the InputStream for the service descriptor configuration.
	 * <p>
	 * The configuration path is specified by the system property
	 * "beldetia.marvin.services.ServiceConfigurationPath". 
	 * If it is not specified, then the services configuration URL of the given UserSettings
	 * is used. The path is opened by {@link #getServiceDescriptorConfigurationAsStream(String)};
	 * if that fails, the resource {@link #DEFAULT_SERVICE_CONFIGURATION_PATH} is opened.
	 * </p>
	 * 
	 * @param usettings user settings providing the services configuration URL
	 * @return an InputStream to the service configuration.
	 */
	public static InputStream getServiceDescriptorConfigurationAsStream(UserSettings usettings) {
    	String path = null;
    	try {
    		path = 
        		System.getProperty(SERVICE_CONFIGURATION_PATH_PROPERTY_KEY);
    	} catch (SecurityException se) {
			Logger.getLogger(ServiceDescriptorTools.class.getName()).log(Level.WARNING, "ServiceDescriptorTools: Failed to access System.Properties", se);
		}
    	/*
    	 * Use marvin.properties if missing
    	 */
		if(path == null) {
			path = usettings.getServicesConfigURL();
		}
		InputStream configInputStream = getServiceDescriptorConfigurationAsStream(path);
		if(configInputStream == null) {
			configInputStream = ServiceDescriptorTools.class.getResourceAsStream(
	    			DEFAULT_SERVICE_CONFIGURATION_PATH);
		}
		return configInputStream;
	}
	
	/**
	 * Retrieves the InputStream for the service descriptor configuration at the given path.
	 * <p>
	 * If the path is null or empty, the dotfile {@link #DEFAULT_USER_SERVICE_CONFIGURATION_FILENAME}
	 * is used. The InputStream is obtained in these steps:
	 * <ol>
	 * 	<li>converts the configuration path into URL and tries to open the stream of the URL; or</li> 
	 *  <li>opens the configuration path as a readable file; or</li>
	 *  <li>opens the configuration path as a readable dotfile.</li></ol>
	 * </p>
	 * 
	 * @param configPath URL or file path of the configuration
	 * @return an InputStream to the configuration, or null if it cannot be opened.
	 */
	public static InputStream getServiceDescriptorConfigurationAsStream(String configPath) {
		// Both null and the empty string fall back to the dotfile location of the user
		// configuration file.
		if (configPath == null || "".equalsIgnoreCase(configPath)) {
			configPath = 
				DotfileUtil.getDotFile(DEFAULT_USER_SERVICE_CONFIGURATION_FILENAME).getAbsolutePath();
		}
		InputStream configInputStream = null;
		try {
			// The path is tried as a URL first, so a plain file path usually ends up in the
			// MalformedURLException branch.
			URL url = new URL(configPath);
			configInputStream = url.openStream();
			return configInputStream;
		} catch (MalformedURLException mu) {
			// not a URL, try it as a file path
		} catch (IOException ie) {
			// A well-formed URL that cannot be opened is logged and then retried as a file path.
			Logger.getLogger(ServiceDescriptorTools.class.getName()).log(Level.WARNING, "Failed to open URL.", ie);
		}
		
		File file = new File(configPath);
		// The file is checked to be readable and a regular file so that directories are not
		// opened.
		if (file.canRead() && file.isFile()) {
			try {
				configInputStream = new FileInputStream(file);
			} catch (FileNotFoundException fe) {
				// Do nothing
			}
		} else {
			//Try to open the configPath as a dotfile
			file = DotfileUtil.getDotFile(configPath);
			if (file.canRead() && file.isFile()) {
				try {
					configInputStream = new FileInputStream(file);
				} catch (FileNotFoundException fe) {
					// Do nothing
				}
			}
		}
		// Returns null when every attempt fails. The caller owns the returned stream and must
		// close it.
		return configInputStream;
	}

	/**
	 * Retrieves a new ServiceDescriptorReader instance for the given implementation classname.
	 * This method returns null upon failure. 
	 * Failure is possible when   
	 * 			<ul>
	 * 				<li> the className is null,
	 * 				<li> the class in not found through the ClassLoader,
	 * 				<li> the class does not implement ServiceDescriptorReader interface,
	 * 				<li> the class can not be instantiated, etc.
	 * 			</ul>
	 * @param descriptorReaderClassName name of the class implementing ServiceDescriptorReader.
	 * @return ServiceDescriptorReader implementation for the class identified by the name 
	 * or null if  it is not implemented by the named class
	 */
	@SuppressWarnings("unchecked")
	public static ServiceDescriptorReader getServiceDescriptorReader(String descriptorReaderClassName) {
		ServiceDescriptorReader reader = null;
		try {
			// Both the cast and the newInstance call can fail; any exception, including one with a
			// null name, leads to a null return. The class needs an accessible no-argument
			// constructor.
			Class<ServiceDescriptorReader> sdrClass = (Class<ServiceDescriptorReader>)Class.forName(descriptorReaderClassName);
			reader = sdrClass.newInstance();
		} catch (Exception ex) {
			// returns null on failure
		}
		return reader;
	}
	
	/**
	 * Retrieves a new ServiceDescriptorWriter instance for the given implementation classname.
	 * This method returns null upon failure. 
	 * Failure is possible when   
	 * 			<ul>
	 * 				<li> the className is null,
	 * 				<li> the class in not found through the ClassLoader,
	 * 				<li> the class does not implement ServiceDescriptorWriter interface,
	 * 				<li> the class can not be instantiated, etc.
	 * 			</ul>
	 * @param descriptorWriterClassName name of the class implementing ServiceDescriptorWriter.
	 * @return ServiceDescriptorWriter implementation for the class identified by the name 
	 * or null if  it is not implemented by the named class
	 */
	@SuppressWarnings("unchecked")
	public static ServiceDescriptorWriter getServiceDescriptorWriter(String descriptorWriterClassName) {
		ServiceDescriptorWriter writer = null;
		try {
			// Any exception, including a null class name, leads to a null return. The class needs
			// an accessible no-argument constructor.
			Class<ServiceDescriptorWriter> sdrClass = (Class<ServiceDescriptorWriter>)Class.forName(descriptorWriterClassName);
			writer = sdrClass.newInstance();
		} catch (Exception ex) {
			// returns null on failure
		}
		return writer;
	}
	
	/**
	 * Retrieves a new ServiceDialogProvider instance for the given implementation classname.
	 * This method returns null upon failure. 
	 * Failure is possible when   
	 * 			<ul>
	 * 				<li> the className is null,
	 * 				<li> the class in not found through the ClassLoader,
	 * 				<li> the class does not implement ServiceDialogProvider interface,
	 * 				<li> the class can not be instantiated, etc.
	 * 			</ul>
	 * @param serviceDialogProviderClassName name of the class implementing ServiceDialogProvider.
	 * @return ServiceDialogProvider implementation for the class identified by the name 
	 * or null if  it is not implemented by the named class
	 */
	@SuppressWarnings("unchecked")
	public static ServiceDialogProvider getServiceDialogProvider(String serviceDialogProviderClassName) {
		ServiceDialogProvider provider = null;
		try {
			// Any exception leads to a null return. This also happens when the class named by the
			// system property is wrong; there is no fallback to the default class.
			Class<ServiceDialogProvider> sdpClass = (Class<ServiceDialogProvider>)Class.forName(serviceDialogProviderClassName);
			provider = sdpClass.newInstance();
		} catch (Exception ex) {
			// returns null on failure
		}
		return provider;
	}
	
	/**
	 * Retrieves a new ServiceDescriptorEditorProvider instance for the given implementation classname.
	 * This method returns null upon failure. 
	 * Failure is possible when   
	 * 			<ul>
	 * 				<li> the className is null,
	 * 				<li> the class in not found through the ClassLoader,
	 * 				<li> the class does not implement ServiceDescriptorEditorProvider interface,
	 * 				<li> the class can not be instantiated, etc.
	 * 			</ul>
	 * @param serviceDescriptorEditorProviderClassName name of the class implementing ServiceDescriptorEditorProvider.
	 * @return ServiceDescriptorEditorProvider implementation for the class identified by the name 
	 * or null if  it is not implemented by the named class
	 */
	public static ServiceDescriptorEditorProvider getServiceDescriptorEditorProvider(
			String serviceDescriptorEditorProviderClassName) {
		ServiceDescriptorEditorProvider provider = null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends ServiceDescriptorEditorProvider> sdepClass = 
			(Class<? extends ServiceDescriptorEditorProvider>)Class.forName(
					serviceDescriptorEditorProviderClassName);
			// Any exception leads to a null return. The class needs an accessible no-argument
			// constructor.
			provider = sdepClass.newInstance();
		} catch (Exception ex) {
			// returns null on failure
		}
		return provider;
	}

}
