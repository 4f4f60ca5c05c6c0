/*
 * Holds the settings for one run in mutable fields, each filled by its own setter. Numeric options
 * are kept as boxed Integers so that an option never set stays null, and their getters wrap it in
 * a Guava Optional that is absent until the setter is called. String and map getters return the
 * stored reference, which is null when unset. The command options live in a Properties object
 * created with the instance and handed out directly.
 */
package beldetia.jchem;

import com.google.common.base.Optional;

import java.util.Map;
import java.util.Properties;

public class CmdLineArguments {

	/**
	 * Boxed so that null means not given; the setters take int, so once set a value cannot go back
	 * to absent.
	 */
	private Integer fpNumberOfInts, fpNumberOfOnes, fpNumberOfBonds;

	private Map<String, String> chemTermColsConfig;

	private Integer tableType;
	private String tableName;

	private String command;
	private boolean saveProps;
	/**
	 * Created eagerly, so getCommandOptions never returns null; it starts empty.
	 */
	private Properties commandOptions = new Properties();

	private Integer row;

	/**
	 * Primitive, so unlike row it reads 0 when never set.
	 */
	private int offset;

	private String colDefs;

	private String standardizerConfig;
	private String connections;

	private String nameField;
	
	public void setFpNumberOfInts(int fpNumberOfInts) {
		this.fpNumberOfInts = fpNumberOfInts;
	}

	public Optional<Integer> getFpNumberOfInts() {
		// Absent until setFpNumberOfInts is called, since fromNullable turns the null field into
		// Optional.absent().
		return Optional.fromNullable(fpNumberOfInts);
	}

	public void setFpNumberOfOnes(int fpNumberOfOnes) {
		this.fpNumberOfOnes = fpNumberOfOnes;
	}

	public Optional<Integer> getFpNumberOfOnes() {
		return Optional.fromNullable(fpNumberOfOnes);
	}

	public void setFpNumberOfBonds(int fpNumberOfBonds) {
		this.fpNumberOfBonds = fpNumberOfBonds;
	}

	public Optional<Integer> getFpNumberOfBonds() {
		return Optional.fromNullable(fpNumberOfBonds);
	}

	public void setChemTermColsConfig(Map<String, String> chemTermColsConfig) {
		this.chemTermColsConfig = chemTermColsConfig;
	}

	public Map<String, String> getChemTermColsConfig() {
		// Returns the stored map itself, or null if none was set.
		return chemTermColsConfig;
	}

	public void setTableType(int tableType) {
		this.tableType = tableType;
	}

	public Optional<Integer> getTableType() {
		return Optional.fromNullable(tableType);
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Optional<String> getCommand() {
		return Optional.fromNullable(command);
	}

	public void setSaveProps(boolean saveProps) {
		this.saveProps = saveProps;
	}

	public boolean isSaveProps() {
		return saveProps;
	}

	public void addCommandOption(String optionName, Object optionValue) {
		// Properties rejects null names and values with a NullPointerException.
		commandOptions.put(optionName, optionValue);
	}

	public Properties getCommandOptions() {
		// Returns the live object, so entries a caller adds show up in later reads.
		return commandOptions;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public Optional<Integer> getRow() {
		return Optional.fromNullable(row);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public void setColDefs(String colDefs) {
		this.colDefs = colDefs;
	}

	public String getColDefs() {
		return colDefs;
	}


	public void setStandardizerConfig(String standardizerConfig) {
		this.standardizerConfig = standardizerConfig;
	}

	public String getStandardizerConfig() {
		return standardizerConfig;
	}

	public void setConnections(String connections) {
		this.connections = connections;
	}

	public String getConnections() {
		return connections;
	}

	public void setNameField(String nameField) {
		this.nameField = nameField;
	}

	public String getNameField() {
		return nameField;
	}
	
}
