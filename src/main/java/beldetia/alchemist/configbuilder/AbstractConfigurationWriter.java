package beldetia.alchemist.configbuilder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class for all ConfigurationWriter implementations.
 */
public abstract class AbstractConfigurationWriter implements ConfigurationWriter {

	/**
	 * The stream is held but never closed here; closing it is left to the caller or subclass.
	 */
	protected OutputStream outputStream = null;

	public AbstractConfigurationWriter(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/**
	 * Writes the given elements to the output stream.
	 */
	public abstract void writeConfiguration(ConfigElement[] elements) throws IOException;
}
