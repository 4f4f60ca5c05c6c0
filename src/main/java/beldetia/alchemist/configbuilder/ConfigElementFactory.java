package beldetia.alchemist.configbuilder;

import beldetia.alchemist.configbuilder.configuration.marshalling.Configuration;
import beldetia.alchemist.configbuilder.configuration.marshalling.Element;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * Class which uses basic information the configuration xml file to create configuration elements
 */
public class ConfigElementFactory {

    /**
     * Default tags of every element
     */
    private static final String DEFAULT_TAG = "All";

    /**
     * The element has undefined property
     */
    private static final String UNDEFINED = "Undefined";
    
    /**
     * Property value for which no licensing is required
     */
    private static final String NONE = "None";
    
    /**
     * Suffix for name properties
     */
    private static final String NAME = ".name";

    /**
     * Suffix for icon properties
     */
    private static final String ICON = ".icon";

    /**
     * Suffix for disabled icon properties
     */
    private static final String DISABLEDICON = ".disabledicon";

    /**
     * Suffix for tooltip properties
     */
    private static final String TOOLTIP = ".tooltip";

    /**
     * Suffix for help text properties
     */
    private static final String HELPTEXT = ".helptext";

    /**
     * Suffix for license properties
     */
    private static final String LICENSE = ".license";

    /**
     * Suffix for tag properties
     */
    private static final String TAGS = ".tags";
    
    /**
     * Contains the proterties of objects
     */
    private final Properties properties = new Properties();
    
    /**
     * Map with config element classes as keys
     */
    private final Map<Class<?>, String> idMap = new HashMap<Class<?>, String>();

    /**
     * Map with id as keys
     */
    private final Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();

    /**
     * The license checking object
     */
    private LicenseSupport licenseSupport = null;

    /**
     * Constructor without license checking
     * 
     * @param configPath Path to the config file
     */
    public ConfigElementFactory(String configPath){
        // Passing a null LicenseSupport means elements that name a license get a license name but
        // no licensing check.
        this(configPath, null);
    }

    /**
     * Constructor with license checking reference
     * 
     * @param configPath Path to the config file
     * @param licenseSupport License checking object 
     */
    public ConfigElementFactory(String configPath, LicenseSupport licenseSupport){
        this.licenseSupport = licenseSupport;
        
        try {
                
            // The config path is resolved against ConfigBuilderPanel's class loader, so it must be
            // a classpath resource; a missing resource makes the reader fail and surfaces as
            // IllegalArgumentException.
            Configuration config = Configuration.unmarshal(new InputStreamReader(ConfigBuilderPanel.class.getResourceAsStream(configPath)));
            
            initialize(config);
            
        } catch (Exception e) {
            
            e.printStackTrace();
            // The stack trace is printed before rethrowing, so a bad config path shows up even if
            // the caller swallows the exception.
            throw (IllegalArgumentException)new IllegalArgumentException().initCause(e); 
            
        }
        
    }

    /**
     * 
     * Constructor from Configuration object
     * 
     * @param configuration The configuration object which
     * is the model of an xml file.
     *
     */
    public ConfigElementFactory(Configuration configuration) throws IllegalArgumentException {
        this(configuration,null);
    }
    
    /**
     * 
     * Constructor from Configuration object
     * 
     * @param configuration The configuration object which
     * is the model of an xml file.
     *
     */
    public ConfigElementFactory(Configuration configuration, LicenseSupport licenseSupport) throws IllegalArgumentException {
        
        this.licenseSupport = licenseSupport;
        
        // Any failure while loading the bundle or resolving a class is rethrown as
        // IllegalArgumentException with the original as cause.
        initialize(configuration);
        
    }
    
    /**
     * Loads the properties bundle and registers the element classes of a Configuration object
     * @param configuration
     * @throws IllegalArgumentException
     */
    private void initialize(Configuration configuration){

        try {
        
            // Load the properties file
            InputStream resourceAsStream = getClass().getResourceAsStream(configuration.getBundle().getBase());
            
            try {
            
                // The bundle must be loaded before the loop, because the loop adds tag entries
                // into the same Properties and would otherwise mix with a later load.
                properties.load(resourceAsStream);
                
                final Element[] elements = configuration.getElementList().getElement();
                
                // Create hints for elements
                for (int i = 0; i < elements.length; i++) {
                    
                    // Every listed class must be on the classpath; one unknown class name aborts
                    // the whole initialization.
                    Class<?> elementClass = Class.forName(elements[i].getClassName());
                    
                    // no class entry for BasicConfigElements
                    if (!elementClass.equals(BasicConfigElement.class)){
                        // BasicConfigElement is shared by several ids, so a class-to-id entry
                        // would be ambiguous; create(Class) refuses it for the same reason.
                        idMap.put(elementClass, elements[i].getId());
                    }
                    
                    // A duplicate id silently replaces the earlier class.
                    classMap.put(elements[i].getId(), elementClass);
                    
                    // Put the tags in the properties
                    properties.put(elements[i].getId() + TAGS, elements[i].getTags());
                    
                }
                
            } finally {
                
                // If the bundle resource is missing, resourceAsStream is null and load fails
                // first; this close then throws a NullPointerException, which is what reaches the
                // outer catch.
                resourceAsStream.close();
                
            }
            
        } catch (Exception e) {
            
            throw (IllegalArgumentException)new IllegalArgumentException().initCause(e); 
            
        }
        
    }
    
    /**
     * Creates a {@link ConfigElement} by a given id
     * 
     * @param configElementId The id of the element
     * @return A {@link ConfigElement}
     * @throws IllegalArgumentException
     */
    public ConfigElement create(String configElementId) throws IllegalArgumentException {
        
        ConfigElement element = null;
        
        try {

            // An unknown id yields null here and the next line fails, reported as
            // IllegalArgumentException.
            Class<?> configElementClass = classMap.get((configElementId));
            
            Constructor<?> constructors[] = (Constructor[])configElementClass.getConstructors();
            
            for (int i = 0; i < constructors.length; i++) {
                
                // Only a public no-argument constructor is usable; if several qualify, the last
                // one wins.
                if (constructors[i].getParameterTypes().length == 0){
                    
                    element = (ConfigElement) constructors[i].newInstance((Object[])null);
                    
                }
                
            }
            
            if (element == null){
                
                throw new IllegalArgumentException("Instantiation Exception occurred.");
                
            }
            
            element.setId(configElementId);
            element.setName(properties.getProperty(configElementId + NAME, UNDEFINED));

            String iconPath = properties.getProperty(configElementId + ICON, UNDEFINED);
            
            // Missing icon keys fall back to "Undefined", which normally resolves to no resource,
            // so the icon is simply left unset.
            if (getClass().getResource(iconPath) != null){
                
                element.setDefaultIcon(new ImageIcon(getClass().getResource(iconPath)));
                
            }
            
            String disabledIconPath = properties.getProperty(configElementId + DISABLEDICON, UNDEFINED);
            
            if (getClass().getResource(disabledIconPath) != null){
                
                element.setDisabledIcon(new ImageIcon(getClass().getResource(disabledIconPath)));
                
            }
            
            element.setTooltip(properties.getProperty(configElementId + TOOLTIP, UNDEFINED));
            element.setHelpText(properties.getProperty(configElementId + HELPTEXT, UNDEFINED));
            
            // Get the tags from the properties file
            String tags = properties.getProperty(configElementId + TAGS);

            if (tags != null){
                
                // Tags are a comma-separated list such as "a, b,,c", which yields a, b and c;
                // blank entries are dropped.
                String tag[] = tags.split(",");
                
                for (int i = 0; i < tag.length; i++) {

                    String trimmed = tag[i].trim();
                    
                    if (trimmed.length() > 0){
                        
                        element.addTag(trimmed);
                        
                    }
                    
                }
                
            }
            
            // Add default tag
            element.addTag(DEFAULT_TAG);

            // check if element needs licensing
            String license = properties.getProperty(configElementId + LICENSE, NONE);

            // A missing license key or "none" in any case means the element is always usable.
            if (license.equalsIgnoreCase(NONE)){
                
                // licensing not required
                element.setLicensed(true);
                
            } else {
                
                // set license name property
                element.setLicenseName(license);
                
                // Without a LicenseSupport the licensed flag is left at whatever the element's own
                // default is.
                if (null != this.licenseSupport){
                    
                    // license support provided, checking..
                    element.setLicensed(this.licenseSupport.isLicensed(license));
                    
                }
                
            }

            // validate runs last so it sees every property set above; its failure is wrapped like
            // the others.
            element.validate();

        } catch (Exception e) {
            
            
            throw (IllegalArgumentException)new IllegalArgumentException().initCause(e);
            
        }

        return element;
        
    }

    /**
     * Only classes registered once through initialize can be created; an unregistered class passes
     * a null id to create(String) and fails there.
     */
    public ConfigElement create(Class<?> configElementClass) throws IllegalArgumentException {
        
        if (configElementClass.equals(BasicConfigElement.class)){
            
            throw new IllegalArgumentException("BasicConfigElement instances can not be created by class");
            
        } else {
            
            return create(idMap.get(configElementClass));
            
        }
        
    }
    
    public ConfigElement create(Element xmlElement) throws IllegalArgumentException {
        
        return create(xmlElement.getId());
        
    }
    
}
