package com.beldetia.alchemist.configbuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Handler to read and write specific configurations.
 */
public interface ConfigurationHandler {
	
	/**
	 * @return List of Config {@link Item} defined in InputStream
	 */
	public List<Item> readConfiguration(InputStream in);
	
	/**
	 * Writes the given items to the stream in this handler's format.
	 */
	public void writeConfiguration(List<Item> item, OutputStream out);
	
	/**
	 * @return FileFilter of configuration file
	 */
	public FileFilter getFileFilter();
}
