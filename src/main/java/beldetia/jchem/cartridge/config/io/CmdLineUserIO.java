/*
 * Asks configuration questions on a text console and records each answer. queryParameterValue
 * sends password parameters to queryPassword and all others through getValue, asking again while
 * checkValue returns a message, then stores the answer with updateUserInput in allUserInput. Later
 * prompts use that list to fill in bracketed hints, and displayUserInput prints it. Every line
 * read, including passwords read without a console and the Enter wait, goes through one lazily
 * created buffered reader over the input stream, so reads consume shared buffered data in call
 * order. Warnings, errors and info messages go to the output stream and also to the logger.
 */
package beldetia.jchem.cartridge.config.io;

import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.install.InstallationStatus;
import beldetia.jchem.cartridge.util.MaskingCmdLinePasswdReader;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * UserIO implementation for command line feedback and queries.
 * 
 */
public class CmdLineUserIO implements UserIO {
	private static final Logger logger = Logger.getLogger(CmdLineUserIO.class.getName());

	private InputStream inputStream = System.in;
	
	private PrintStream outputStream = System.out;
	
	private PrintStream errorStream = System.err;
	
	private BufferedReader _stdinReader;
	
	/**
	 * Answers accepted so far, at most one per parameter name; passed to prompt and description
	 * rendering so that a bracketed parameter name is replaced by that parameter's earlier answer.
	 */
	private List<ConfigurationParameter> allUserInput = new ArrayList<ConfigurationParameter>();

	
	public CmdLineUserIO() {
		
	}

	/**
	 * A null argument keeps the System default for that stream, so a caller can replace only the
	 * streams it needs.
	 */
	public CmdLineUserIO(InputStream inputStream, PrintStream outputStream, PrintStream errorStream) {
		this.inputStream = inputStream == null ? this.inputStream : inputStream;
		this.outputStream = outputStream == null ? this.outputStream : outputStream;
		this.errorStream = errorStream == null ? this.errorStream : errorStream;
	}

	/**
	 * The masking reader is used only when a console exists and input is still System.in;
	 * otherwise the password is read as a plain line. The answer is set on the parameter but never
	 * added to allUserInput, so passwords never appear in hints.
	 */
	public void queryPassword(ConfigurationParameter password) throws IOException {
		String pwd = null;

		String prompt = password.getPromptMessageWithHint(allUserInput);
		
		// A null result prints a warning and asks again; a non-null array ends the loop at once.
		while (pwd == null) {
			char pw[] = System.console() != null && inputStream == System.in
					? MaskingCmdLinePasswdReader.getPassword(inputStream, prompt + ": ")
					: readLineOfPassword(prompt + ": ");
			if (pw != null) {
				pwd = new String(pw);
				break;
			}
			displayMessage(MessageType.WARNING, "Password is required!");
		}

		password.setUserInput(pwd);
	}

	/**
	 * Without a console the password is the next line of the reader that also reads the other
	 * answers, since that reader may have taken the line from the stream already.
	 */
	private char[] readLineOfPassword(String prompt) throws IOException {
		outputStream.print(prompt);
		String line = getStdInReader().readLine();
		if (line == null) {
			throw new EOFException("End of input: no password given");
		}
		return line.toCharArray();
	}

	/**
	 * Builds the prompt from the hinted text, the allowed or optional values and the proposed
	 * answer, where an earlier user input wins over the default. Example: prompt Port, allowed
	 * values [a, b] and default x give "\nPort (a, b) [x]: ".
	 */
	private String getValue(ConfigurationParameter configurationParameter) throws IOException {
		String prompt = "\n" + configurationParameter.getPromptMessageWithHint(allUserInput);
		String proposedInput = null;
		
		if (configurationParameter.getAllowedValues() != null) {
			prompt += getAvailableValues(configurationParameter.getAllowedValues());
		} else if (configurationParameter.getOptionalValues() != null) {
			prompt += getAvailableValues(configurationParameter.getOptionalValues());
		}
		
		// user input first, then default value
		if (configurationParameter.hasUserInput()) {
			proposedInput = configurationParameter.getUserInput();
		} else if (configurationParameter.hasDefaultValue()) {
			proposedInput = configurationParameter.getDefaultValue();
		}
		
		if (proposedInput != null) {
			prompt += " [" + proposedInput + "]";
		}
		
		prompt += ": ";
		outputStream.print(prompt);
		
		String input = getStdInReader().readLine();
		// Only a completely empty line takes the proposal; any other text, including "?" or
		// spaces, is returned unchanged for checkValue to judge.
		if (input.length() == 0 && proposedInput != null) {
			input = proposedInput;
		}
		
		return input;
	}

	private String getAvailableValues(List<String> availableValues) {
		return " (" + clean(availableValues) + ")";
	}

	/**
	 * Created once and kept, because characters a BufferedReader has already buffered would be
	 * lost if a new reader were made for the next read.
	 */
	private BufferedReader getStdInReader() {
		if (_stdinReader == null) {
			_stdinReader = new BufferedReader(new InputStreamReader(inputStream));
		}
		return _stdinReader;
	}

	public void queryParameterValue(ConfigurationParameter p) throws IOException {
		if (p.isPassword()) {
			queryPassword(p);
			return;
		}
		
		String input = getValue(p);
		
		// checkValue returns null to accept; otherwise its text, either the help description for
		// "?" or the invalid-value notice, is shown and the question is asked again.
		String msgOnInconclusiveInput = checkValue(p, input);
		while (msgOnInconclusiveInput != null) {
			displayMessage(MessageType.WARNING, msgOnInconclusiveInput);
			input = getValue(p);
			msgOnInconclusiveInput = checkValue(p, input);
		}
		p.setUserInput(input);
		
		updateUserInput(p);		
	}
	
	/**
	 * Empty input is accepted whenever a default is set, even if it is not among the allowed
	 * values. The allowed-value check trims, but the caller stores the untrimmed text, so " y "
	 * passes and is saved as " y ".
	 */
	private String checkValue(ConfigurationParameter pp, String v) {
		if (v.equals("?")) {
			return pp.getDescription(allUserInput);
		}
		
		if (v.length() == 0 && pp.getDefaultValue() != null) {
			return null;
		}
		
		if (pp.isAllowedValue(v.trim())) {
			return null;
		} else {
			return "Invalid value: " + v + ". Allowed values: " + clean(pp.getAllowedValues());
		}
	}

	/**
	 * Strips the brackets from List.toString: [a, b] becomes "a, b", and an empty list becomes an
	 * empty string.
	 */
	private static String clean(List<String> allowedValues) {
		String s = allowedValues.toString();
		s = s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * Drops any earlier answer with the same name, so the newest answer sits at the end of the
	 * list.
	 */
	protected void updateUserInput(ConfigurationParameter pp) {
		// remove existing configuration
		Iterator<ConfigurationParameter> iter = allUserInput.iterator();
		while (iter.hasNext()) {
			ConfigurationParameter p = iter.next();
			if (p.getName().equals(pp.getName())) {
				iter.remove();
			}
		}
		
		allUserInput.add(pp);
	}

	/**
	 * True only when the stored answer is exactly "y".
	 */
	public boolean promptForYesNo(ConfigurationParameter pp) throws IOException {
		queryParameterValue(pp);
		return pp.isConfirmed();
	}
	
	/**
	 * INFO and WARNING print identically and differ only in log level; ERROR adds a prefix and
	 * logs as severe.
	 */
	public void displayMessage(MessageType messageType, String message) {
		switch (messageType) {
		case INFO:
			outputStream.println("\n====> " + message);
			logger.info(message);
			break;

		case WARNING:
			outputStream.println("\n====> " + message);
			logger.warning(message);
			break;

		case ERROR:
			outputStream.println("\n====> ERROR: " + message);
			logger.severe(message);
			break;
		}
	}

	/**
	 * Lists the accepted non-password answers in the order they entered allUserInput, writing to
	 * System.out.
	 */
	public void displayUserInput(String message) {
		System.out.println("\n\nYou have entered the following parameters:");
		System.out.println("==========================================\n");
		for (ConfigurationParameter pp : allUserInput) {
			if (!pp.isPassword()) {
				System.out.println(pp.getPromptMessageWithHint(allUserInput) + ": " + pp.getUserInput());
			}
		}
	}

	public void displayStatusMessage(String opname, List<String> manualTasks) {
		System.out.println("\n\n" + opname + " completed with tasks " + "left to be manually performed");
		displayMessage(MessageType.WARNING, "You have to manually perform the following tasks:");
		for (int i = 0; i < manualTasks.size(); i++) {
			String task = manualTasks.get(i);
			System.out.println("\n" + (i + 1) + ". " + task);
		}
	}

	/**
	 * Example: operation install with a status description of Completed prints "INSTALL
	 * completed." between two rules of equals signs.
	 */
	public void displayStatusMessage(String opname, InstallationStatus status) {
		System.out.println("\n\n================================\n" + 
				opname.toUpperCase() + " " + status.getDescription().toLowerCase() + "." + "\n" +
				"================================\n\n");
	}
	
	public void displayError(Throwable throwable) {
		throwable.printStackTrace(errorStream);
	}
	
	/**
	 * Reads and discards one line from the shared reader.
	 */
	public void waitForUserToContinue() throws IOException {
		// Waits until the user presses Enter.
		outputStream.print("\nPress Enter to continue...");
		getStdInReader().readLine();
	}

}
