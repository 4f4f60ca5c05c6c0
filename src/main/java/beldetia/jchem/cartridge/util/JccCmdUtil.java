/*
 * Command-line tool that reads a text twice without echo. Once both entries match, it prints the
 * encrypted form to standard error, either plain or escaped as it would appear as a value in a
 * properties file.
 */
package beldetia.jchem.cartridge.util;

import beldetia.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class JccCmdUtil {
	private static void encrypt(boolean forPropertyFile) throws Exception {
		char[] p = null;
		while (true) {
			boolean ok = true;
			char[] pw = MaskingCmdLinePasswdReader.getPassword(System.in, "Text to encrypt: ");
			char[] pw1 = MaskingCmdLinePasswdReader.getPassword(System.in, "Please, repeat the text: ");
			// The entries match only if their lengths and every character agree. On a mismatch the
			// loop asks again, with no limit on attempts.
			if (pw.length != pw1.length) {
				ok = false;
			}
			for (int i = 0; i < pw.length && ok; i++) {
				char c = pw[i];
				char c1 = pw1[i];
				if (c != c1) {
					ok = false;
				}
			}
			
			if (ok) {
				p = pw;
				String e = null;
				if (forPropertyFile) {
					e = encryptForPropertiesFile(p);
				} else {
					e = StringUtil.encrypt(new String(p));
				}
				System.err.println(e);
				return;
			}
			System.err.println("Texts don't match");
		}
	}

	public static String encryptForPropertiesFile(char[] password) throws IOException {
		String ep = StringUtil.encrypt(new String(password));
		Properties props = new Properties();
		props.setProperty("a", ep);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			props.store(os, null);
		} finally {
			os.close();
		}
		
		byte[] buff = os.toByteArray();
		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buff)));
		// Properties.store with null comments writes a single timestamp comment line first, so the
		// second line holds a=value. The text after '=' keeps the escaping Properties applies,
		// such as a backslash before '=' or ':'.
		br.readLine();
		String line = br.readLine();
		
		int eqPos = line.indexOf('=');
		return line.substring(eqPos + 1).trim();
	}
	
	/**
	 * Either "encrypt" or "encrypt-plain" must be supplied as parameter.
	 * "encrypt" yields an output which matches the ciphertext format required 
	 *  in the properties file; "encrypt-plain" generates simple encrypted string.
	 *   
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Arguments are handled in order, so passing encrypt twice runs the prompts twice; any
		// other argument is ignored.
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("encrypt")) {
				encrypt(true);
			} else if (arg.equals("encrypt-plain")) {
				encrypt(false);
			}
		}
	}
}
