package beldetia.marvin.modules.win.registry;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * The Windows registry through the Windows Script Host shell object ({@code WScript.Shell}: RegRead,
 * RegWrite, RegDelete). {@link #open} only remembers the key path; values are read and written under it.
 */
public class WinRegistryUtil implements RegistryUtil {

    private Dispatch shell;
    private String key;

    public WinRegistryUtil() {
        // When the shell object cannot be created, shell stays null: every read then returns null,
        // every write false, and isUsable() reports it.
        try {
            shell = new Dispatch("WScript.Shell");
        } catch (Throwable t) {
            shell = null;
        }
    }

    /**
     * Maps the RegistryUtil root constants to the full hive names that RegRead, RegWrite and
     * RegDelete expect at the start of a path.
     */
    private static String rootName(int rootKey) {
        switch (rootKey) {
        case CLASSES_ROOT: return "HKEY_CLASSES_ROOT";
        case CURRENT_USER: return "HKEY_CURRENT_USER";
        case LOCAL_MACHINE: return "HKEY_LOCAL_MACHINE";
        case USERS: return "HKEY_USERS";
        case CURRENT_CONFIG: return "HKEY_CURRENT_CONFIG";
        default: throw new IllegalArgumentException("Unknown registry root " + rootKey);
        }
    }

    @Override
    public boolean isUsable() {
        return shell != null;
    }

    @Override
    public boolean open(int rootKey, String subKeyPath, boolean createIfMissing) {
        // The trailing backslash makes WScript.Shell treat the path as a key, not as a value name,
        // and lets value paths be built as key + valueName, e.g. "HKEY_CURRENT_USER\Software\X\" +
        // "Name".
        String k = rootName(rootKey) + "\\" + subKeyPath + "\\";
        if (!isExistingPath(k)) {
            // Writing the key's default value creates the key. Without createIfMissing, or when
            // the write fails, the remembered key is left unchanged and false is returned.
            if (!createIfMissing || !write(k, "", "REG_SZ")) {
                return false;
            }
        }
        key = k;
        return true;
    }

    @Override
    public void close() {
        key = null;
    }

    @Override
    public boolean isHKCRAccessible() {
        // Write access is tested by creating a key under HKCR\CLSID; the key is deleted again only
        // when the write succeeded, and a failed write means no access.
        String test = rootName(CLASSES_ROOT) + "\\CLSID\\" + UNIQ_ACCES_TESTER_CLSID + "\\";
        if (!write(test, "", "REG_SZ")) {
            return false;
        }
        delete(test);
        return true;
    }

    @Override
    public String getStringValue(String subKeyPath, String valueName) {
        // The path is built on the key remembered by open, which already ends with a backslash.
        Object v = read(key + subKeyPath + "\\" + valueName);
        return v == null ? null : v.toString();
    }

    @Override
    public String getStringValue(String valueName) {
        Object v = read(key + valueName);
        return v == null ? null : v.toString();
    }

    @Override
    public void putStringValue(String valueName, String valueData) {
        write(key + valueName, valueData, "REG_SZ");
    }

    @Override
    public long getLongValue(String valueName, long defVal) {
        Object v = read(key + valueName);
        if (v == null) {
            return defVal;
        }
        // Content that is not a whole number gives defVal instead of an exception.
        try {
            return Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    @Override
    public long getLongValue(String valueName) {
        return getLongValue(valueName, 0L);
    }

    @Override
    public void putLongValue(String valueName, long valueData) {
        // REG_DWORD holds 32 bits, so the value is cut to int: 4294967296L is written as 0 and
        // 2147483648L as -2147483648.
        write(key + valueName, Integer.valueOf((int) valueData), "REG_DWORD");
    }

    @Override
    public void deleteValue(String valueName) {
        // Deleting a missing value is ignored.
        delete(key + valueName);
    }

    @Override
    public void deleteKey(int rootKey, String deletingSubKeyName) {
        // With the trailing backslash RegDelete removes the key rather than a value of that name.
        delete(rootName(rootKey) + "\\" + deletingSubKeyName + "\\");
    }

    @Override
    public boolean isExistingKey(int rootKey, String subKeyName) {
        // The trailing backslash makes RegRead read the key's default value, so this tests the
        // key, not a value of that name.
        return isExistingPath(rootName(rootKey) + "\\" + subKeyName + "\\");
    }

    private boolean isExistingPath(String path) {
        return read(path) != null;
    }

    private Object read(String path) {
        if (shell == null || path == null) {
            return null;
        }
        try {
            // RegRead throws for a missing key or value; that, like any other COM failure, is
            // caught below and reads as null.
            Variant v = Dispatch.call(shell, "RegRead", path);
            Object o = v.toJavaObject();
            v.safeRelease();
            // A present value that converts to Java null reads as an empty string, because null
            // must mean a missing path; isExistingPath relies on that.
            return o == null ? "" : o;
        } catch (Throwable t) {
            return null;
        }
    }

    private boolean write(String path, Object value, String type) {
        if (shell == null || path == null) {
            return false;
        }
        try {
            Dispatch.call(shell, "RegWrite", path, value, type);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private void delete(String path) {
        if (shell != null && path != null) {
            try {
                Dispatch.call(shell, "RegDelete", path);
            } catch (Throwable t) {
                // nothing to delete
            }
        }
    }

    /** The registry of a system without one: no key exists and nothing can be written. */
    public static class Absent implements RegistryUtil {
        @Override public boolean isUsable() { return false; }
        @Override public boolean open(int rootKey, String subKeyPath, boolean createIfMissing) { return false; }
        @Override public void close() { }
        @Override public boolean isHKCRAccessible() { return false; }
        @Override public String getStringValue(String subKeyPath, String valueName) { return null; }
        @Override public String getStringValue(String valueName) { return null; }
        @Override public void putStringValue(String valueName, String valueData) { }
        @Override public long getLongValue(String valueName, long defVal) { return defVal; }
        @Override public long getLongValue(String valueName) { return 0L; }
        @Override public void putLongValue(String valueName, long valueData) { }
        @Override public void deleteValue(String valueName) { }
        @Override public void deleteKey(int rootKey, String deletingSubKeyName) { }
        @Override public boolean isExistingKey(int rootKey, String subKeyName) { return false; }
    }
}
