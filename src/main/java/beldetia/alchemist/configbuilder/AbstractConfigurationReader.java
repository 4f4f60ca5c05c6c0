package beldetia.alchemist.configbuilder;

import java.io.InputStream;

import javax.naming.OperationNotSupportedException;

/**
 * Base class for all ConfigurationReader implementations.
 * Implement any specific format with subclasses of this class.
 *
 */
public abstract class AbstractConfigurationReader implements ConfigurationReader {

	/**
	 * The stream is held but never closed here; closing it is left to the caller or subclass.
	 */
	protected InputStream inputStream = null;

	public AbstractConfigurationReader(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public abstract ConfigElement[] readConfiguration();

	/**
	 *
	 * @param groupFilter	groups to filter by
	 *
	 * @throws OperationNotSupportedException	this operation is not supported
	 */
	public ConfigElement[] readConfiguration(String[] groupFilter) throws OperationNotSupportedException {
		// Subclasses that support filtering override this; callers must handle the checked
		// exception otherwise.
		throw new OperationNotSupportedException("This reader not supports group filtering.");
	}
}
