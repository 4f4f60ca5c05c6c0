/*
 * Declares registry access: named root keys, opening a key with optional creation, string and long
 * value reads, writes and deletes, and key existence checks and deletion.
 */
package beldetia.marvin.modules.win.registry;

/**
 * Utility class to handle Windows Registry
 */
public interface RegistryUtil {
	
	/**
	 * These values are passed as the rootKey argument of open, deleteKey and isExistingKey.
	 * 0x80000004 is not given a name.
	 */
	public static final int CLASSES_ROOT = 0x80000000;
	public static final int CURRENT_USER = 0x80000001;
	public static final int LOCAL_MACHINE = 0x80000002;
	public static final int USERS = 0x80000003;
	public static final int CURRENT_CONFIG = 0x80000005;
	
	public static final String UNIQ_ACCES_TESTER_CLSID = "{726054A0-3C26-45D1-AB4C-E6E70F1E81DE}";
	
	public boolean isUsable();
	
	public boolean open(int rootKey, String subKeyPath, boolean createIfMissing);
	
	public void close();
	
	public boolean isHKCRAccessible();
	
	public String getStringValue(String subKeyPath, String valueName);

	public String getStringValue(String valueName);
	
	public void putStringValue(String valueName, String valueData);
	
	/**
	 * Takes a caller-supplied default, while the one-argument overload leaves the missing-value
	 * result to implementations.
	 */
	public long getLongValue(String valueName, long defVal);
	
	public long getLongValue(String valueName);
	
	public void putLongValue(String valueName, long valueData);

	public void deleteValue(String valueName);

	public void deleteKey(int rootKey, String deletingSubKeyName);

	public boolean isExistingKey(int rootKey, String subKeyName);
	
}
