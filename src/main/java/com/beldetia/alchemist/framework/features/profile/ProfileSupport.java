/*
 * Keeps named profile objects in memory and mirrors them to the Persistence feature under a
 * "Profiles" key below the persistence root. install makes sure Persistence exists, builds that
 * key and loads stored profiles, and uninstall saves them back. Saving uses reflection over public
 * getters of classes marked with Profile and writes each supported value under root/name/property,
 * along with a root/name/class entry. Loading reads that class name back, creates an instance and
 * feeds the stored values into the matching setters. Nested Profile-typed properties are handled
 * by recursing into a sub-path.
 */
package com.beldetia.alchemist.framework.features.profile;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.AbstractFeature;
import com.beldetia.alchemist.framework.features.persistence.Persistence;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

public class ProfileSupport extends AbstractFeature {

    /**
     * Profile name to profile object. Any object may be added, but saveProfiles writes only
     * instances whose class carries Profile.
     */
    private final Map<String, Object> profiles = new HashMap<String, Object>();
    /**
     * Set by install and reset to null by uninstall; loadProfiles and saveProfiles throw
     * IllegalStateException while it is null.
     */
    private Persistence persistence = null;
    /**
     * The profile root path, such as "App/Profiles". Every profile is stored as a child node of
     * it.
     */
    private String profileRootKey = null;

    public ProfileSupport(Application application) {
        super(application);
    }

    @Override
    public boolean install() {
        // Adds Persistence on demand. If that fails, install stops and returns false with both
        // fields still null.
        if (!application.hasFeature(Persistence.class)) {
            if (!application.addFeature(new Persistence(application))) {
                Logger.getLogger(ProfileSupport.class.getName()).log(Level.SEVERE, "Could not install feature dependency 'Persistence'.");
                return false;
            }
        }
        persistence = application.getFeature(Persistence.class);
        final StringBuilder rootKeyBuilder = new StringBuilder(persistence.getRootKey());
        // Avoids a doubled slash: a root "App" becomes "App/Profiles", and a root "App/" also
        // becomes "App/Profiles".
        if (!rootKeyBuilder.toString().endsWith("/")) {
            rootKeyBuilder.append('/');
        }
        rootKeyBuilder.append("Profiles");
        profileRootKey = rootKeyBuilder.toString();
        // Runs last because loadProfiles needs both persistence and profileRootKey to be set.
        loadProfiles();
        return true;
    }

    @Override
    public boolean uninstall() {
        // Must come before the fields are cleared, because saveProfiles throws once persistence is
        // null. The in-memory map itself is kept.
        saveProfiles();
        profileRootKey = null;
        persistence = null;
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> Set<T> getProfiles() {
        // Each value is cast unchecked, so a wrong T shows up only as a ClassCastException where
        // the caller uses an element. Values that are equal collapse into one entry, so the set
        // can be smaller than the number of names.
        final Set<T> set = new HashSet<T>(profiles.size());
        for (String key : profiles.keySet()) {
            T profile = (T) profiles.get(key);
            set.add(profile);
        }
        return set;
    }

    public void addProfile(String name, Object value) {
        // Replaces any profile of the same name in memory only. Nothing reaches storage until
        // saveProfiles runs.
        profiles.put(name, value);
    }

    /**
     * Deletes the profile specified by <code>name</code>. If the profile does not exist, it does nothing, but returns with <code>false</code>.
     */
    public boolean deleteProfile(String name) {
        if (profiles.containsKey(name)) {
            profiles.remove(name);
            // Unlike addProfile, this removes the stored subtree at once, nested profiles
            // included.
            persistence.deleteKeys(profileRootKey + "/" + name);
            return true;
        } else {
            return false;
        }

    }
    /**
     * Deletes the profile specified by the object instance. If it is not found, it returns with <code>false</code>, otherwise <code>true</code>.
     */
    public boolean deleteProfile(Object profile) {
        for (String name : profiles.keySet()) {
            // Compares by identity, not equals, and deletes only the first name found that maps to
            // this instance.
            if (profiles.get(name) == profile) {
                return deleteProfile(name);
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProfile(String name) {
        // Unchecked cast. An unknown name yields null.
        final T profile = (T) profiles.get(name);
        return profile;
    }

    public void loadProfiles() {
        if (persistence != null) {
            // Reloads storage before reading its child nodes. Map entries with the same name are
            // overwritten, and entries with no stored counterpart stay.
            persistence.load();
            // Each direct child node of the profile root is treated as a profile name. The
            // "default" entry written by setDefaultProfileName is a plain value of the root node,
            // not a child node, so it is not visited here.
            for (String profileName : persistence.getSubkeys(profileRootKey)) {
                final Object profile = loadProfile(profileName);
                if (profile != null) {
                    profiles.put(profileName, profile);
                } else {
                    // A profile that fails to load is normally absent from the map, so
                    // deleteProfile returns false and the keys are removed directly. If an entry
                    // of that name was added earlier, deleteProfile removes both the entry and the
                    // keys.
                    if (!deleteProfile(profileName)) {
                        persistence.deleteKeys(profileRootKey + "/" + profileName);
                    }
                    Logger.getLogger(ProfileSupport.class.getName()).log(Level.INFO, "Removing corrupted profile " + profileName);
                }
            }
        } else {
            throw new IllegalStateException("Persistence feature is not installed.");
        }
    }

    public void saveProfiles() {
        if (persistence != null) {
            for (String key : profiles.keySet()) {
                try {
                    // The IllegalArgumentException thrown at the top of saveProfile for an
                    // unmarked class is caught here, so one such entry does not stop the others
                    // from being saved.
                    saveProfile(key, profiles.get(key));
                } catch (final IllegalArgumentException e) {
                    // objects not marked with the Profile annotation are skipped
                }
            }
            // Storage is saved once, after all entries have been written.
            persistence.save();
        } else {
            throw new IllegalStateException("Persistence feature is not installed.");
        }
    }

    public <T> JDialog getProfileEditorDialog(ProfileEditor<T> editor) {
        return ProfileDialogFactory.getDialog(application, editor);
    }

    private void saveProfile(String profileName, Object profile) {
        // A null name or a null profile writes nothing, not even the class key.
        if (profile != null && profileName != null) {
            if (!profile.getClass().isAnnotationPresent(Profile.class)) {
                throw new IllegalArgumentException("Not marked as profile");
            }
            StringBuilder keyPrefixBuilder = new StringBuilder(profileRootKey);
            keyPrefixBuilder.append('/');
            keyPrefixBuilder.append(profileName);
            // Stores the concrete class name so that loadProfile can create the same type again.
            persistence.put(keyPrefixBuilder.toString() + "/class", profile.getClass().getName());
            // Only methods declared by the class itself are visited, so getters inherited from a
            // superclass are not saved.
            for (Method method : profile.getClass().getDeclaredMethods()) {
                if (method.getParameterTypes().length == 0 // no parameter is accepted.
                        && (method.getName().startsWith("get") || method.getName().startsWith("is")) // it starts with "get" or "is"
                        && !method.getReturnType().equals(void.class) // it returns with a value
                        && Modifier.isPublic(method.getModifiers()) // the method is public
                        && !method.isAnnotationPresent(ProfileTransient.class) // not marked as Transient.
                        ) {
                    final Class<?> returnType = method.getReturnType();
                    final StringBuilder keyBuilder = new StringBuilder(keyPrefixBuilder.toString());
                    keyBuilder.append('/');
                    // "getWidth" gives "Width" and "isVisible" gives "Visible", so the key
                    // root/name/Width pairs with the setter "setWidth" in loadProfile. The "is"
                    // prefix is taken on its name alone, whatever the return type.
                    String pureKey = method.getName().startsWith("get") ? method.getName().substring(3) : method.getName().substring(2);
                    keyBuilder.append(pureKey);
                    final String key = keyBuilder.toString();
                    Object value;
                    try {
                        if (Boolean.class.equals(returnType) || boolean.class.equals(returnType)) {
                            // invoke boxes a primitive boolean result, so the single cast to
                            // Boolean covers both boolean and Boolean.
                            persistence.put(key, (Boolean) method.invoke(profile));

                        } else if (boolean[].class.equals(returnType)) {
                            persistence.put(key, (boolean[]) method.invoke(profile));

                        } else if (byte[].class.equals(returnType)) {
                            value = method.invoke(profile);
                            persistence.put(key, (byte[]) value);

                        } else if (Double.class.equals(returnType) || double.class.equals(returnType)) {
                            persistence.put(key, (Double) method.invoke(profile));

                        } else if (double[].class.equals(returnType)) {
                            persistence.put(key, (double[]) method.invoke(profile));

                        } else if (File.class.equals(returnType)) {
                            value = method.invoke(profile);
                            // A File is stored as its absolute path, so a relative file is
                            // resolved against the working directory at save time. A null file is
                            // stored as null.
                            persistence.put(key,
                                    value == null ? null : ((File) value).getAbsolutePath());
                        } else if (File[].class.equals(returnType)) {
                            value = method.invoke(profile);
                            // A null array is saved as an empty string array and therefore loads
                            // back as an empty File array, not null. An array of two files whose
                            // second is null becomes two strings, the second null.
                            String[] valueString = (value == null)
                                    ? new String[0] : new String[((File[]) value).length];
                            if (value != null) {
                                for (int i = 0; i < valueString.length; i++) {
                                    valueString[i] = ((File[]) value)[i] == null ? null
                                            : ((File[]) value)[i].getAbsolutePath();
                                }
                            }
                            persistence.put(key, valueString);

                        } else if (Float.class.equals(returnType) || float.class.equals(returnType)) {
                            persistence.put(key, (Float) method.invoke(profile));

                        } else if (float[].class.equals(returnType)) {
                            persistence.put(key, (float[]) method.invoke(profile));

                        } else if (Integer.class.equals(returnType) || int.class.equals(returnType)) {
                            persistence.put(key, (Integer) method.invoke(profile));

                        } else if (int[].class.equals(returnType)) {
                            persistence.put(key, (int[]) method.invoke(profile));

                        } else if (Long.class.equals(returnType) || long.class.equals(returnType)) {
                            persistence.put(key, (Long) method.invoke(profile));

                        } else if (long[].class.equals(returnType)) {
                            persistence.put(key, (long[]) method.invoke(profile));

                        } else if (String.class.equals(returnType)) {
                            persistence.put(key, (String) method.invoke(profile));

                        } else if (String[].class.equals(returnType)) {
                            persistence.put(key, (String[]) method.invoke(profile));

                        } else if (returnType.isEnum()) {
                            final Enum<?> enumVal = (Enum<?>) method.invoke(profile);
                            // Stored by constant name. loadProfile resolves it with Enum.valueOf,
                            // which throws IllegalArgumentException for a name the enum no longer
                            // has; that is logged there.
                            persistence.put(key, enumVal == null ? null : enumVal.name());
                        } else if (returnType.isAnnotationPresent(Profile.class)) {
                            value = method.invoke(profile);
                            if (value != null) {
                                // Nested profiles are stored as their own profile path. For
                                // example, property "getColors" of profile "Main" goes under
                                // root/Main/Colors with its own class key. If the value's runtime
                                // class lacks Profile, the thrown IllegalArgumentException is
                                // caught and logged below.
                                saveProfile(profileName + "/" + pureKey, value);
                            } else {
                                // A null nested value removes any subtree saved earlier, so an old
                                // nested profile is not loaded back later.
                                String[] subkeys = persistence.getSubkeys(key);
                                if (subkeys != null) {
                                    persistence.deleteKeys(key);
                                }
                            }
                        } else {
                            // Unsupported types are only logged, and that property is left out of
                            // storage.
                            Logger.getLogger(ProfileSupport.class.getName()).log(Level.INFO,
                                    "Failed to save property, the persistent storage not supports the following type: '"
                                    + returnType.getName() + "' in " + method.getName() + "'.");
                        }
                    } catch (IllegalArgumentException ex) {
                        // Failures are handled per property: the loop goes on with the remaining
                        // getters.
                        Logger.getLogger(ProfileSupport.class.getName()).log(Level.SEVERE,
                                "Failed to get profile data from function '" + method.getName() + "'.", ex);
                    } catch (IllegalAccessException ex) {
                        Logger.getLogger(ProfileSupport.class.getName()).log(Level.SEVERE,
                                "Failed to get profile data from function '" + method.getName() + "'.", ex);
                    } catch (InvocationTargetException ex) {
                        Logger.getLogger(ProfileSupport.class.getName()).log(Level.SEVERE,
                                "Failed to get profile data from function '" + method.getName() + "'.", ex);
                    }

                }
            }
        }
    }

    private Object loadProfile(String profileName) {
        final StringBuilder keyPrefixBuilder = new StringBuilder(profileRootKey);
        keyPrefixBuilder.append('/');
        keyPrefixBuilder.append(profileName);
        // With no class entry the method returns null, and loadProfiles then treats the profile as
        // corrupted and deletes it.
        final String profileClassName = persistence.get(keyPrefixBuilder.toString() + "/class");
        if (profileClassName != null) {
            try {
                // Resolved through this class's own class loader, so the profile class must be
                // visible to it.
                final Class<?> profileClass = ProfileSupport.class.getClassLoader().loadClass(profileClassName);
                if (!profileClass.isAnnotationPresent(Profile.class)) {
                    Logger.getLogger(ProfileSupport.class.getName()).log(Level.SEVERE, "The class '" + profileClassName + "' is not marked as Profile.");
                    return null;
                }
                // Needs an accessible no-argument constructor. Failures are caught by the outer
                // handlers and yield null.
                final Object profile = profileClass.newInstance();
                for (Method method : profileClass.getDeclaredMethods()) {
                    // Mirrors the getter filter. ProfileTransient on a setter is checked
                    // independently of any mark on the matching getter.
                    if (method.getParameterTypes().length == 1 // exactly one parameter is accepted.
                            && method.getName().startsWith("set") // it starts with "set"
                            && method.getReturnType().equals(void.class) // it returns no value
                            && Modifier.isPublic(method.getModifiers()) // the method is public
                            && !method.isAnnotationPresent(ProfileTransient.class) // not marked as Transient.
                            ) {
                        final StringBuilder keyBuilder = new StringBuilder(keyPrefixBuilder.toString());
                        keyBuilder.append('/');
                        // "setWidth" gives "Width", the same key that saveProfile derives from
                        // "getWidth" or "isWidth".
                        String pureKey = method.getName().substring(3);
                        keyBuilder.append(pureKey);
                        final String key = keyBuilder.toString();
                        final Class<?> parameterType = method.getParameterTypes()[0];
                        try {
                            if (Boolean.class.equals(parameterType) || boolean.class.equals(parameterType)) {
                                // If a Persistence getter returns null for a primitive parameter,
                                // invoke throws IllegalArgumentException, which is logged below
                                // and leaves the instance's default value in place.
                                method.invoke(profile, persistence.getBoolean(key));
                            } else if (boolean[].class.equals(parameterType)) {
                                method.invoke(profile, persistence.getBooleanArray(key));
                            } else if (byte[].class.equals(parameterType)) {
                                method.invoke(profile, persistence.getByteArray(key));
                            } else if (Double.class.equals(parameterType) || double.class.equals(parameterType)) {
                                method.invoke(profile, persistence.getDouble(key));
                            } else if (double[].class.equals(parameterType)) {
                                method.invoke(profile, persistence.getDoubleArray(key));
                            } else if (File.class.equals(parameterType)) {
                                String fileName = persistence.get(key);
                                method.invoke(profile, fileName == null ? null : new File(fileName));
                            } else if (File[].class.equals(parameterType)) {
                                String[] paths = persistence.getStringArray(key);
                                // A File[] property is restored from the string array that
                                // saveProfile writes; a null array from storage is passed on as
                                // null.
                                File[] files = paths == null ? null : new File[paths.length];
                                for (int i = 0; files != null && i < files.length; i++) {
                                    files[i] = paths[i] == null ? null : new File(paths[i]);
                                }
                                // The array is wrapped so that invoke passes it as one argument; a
                                // bare File[] would be taken as the whole argument list.
                                method.invoke(profile, new Object[]{files});
                            } else if (Float.class.equals(parameterType) || float.class.equals(parameterType)) {
                                method.invoke(profile, persistence.getFloat(key));
                            } else if (float[].class.equals(parameterType)) {
                                method.invoke(profile, persistence.getFloatArray(key));
                            } else if (Integer.class.equals(parameterType) || int.class.equals(parameterType)) {
                                method.invoke(profile, persistence.getInteger(key));
                            } else if (int[].class.equals(parameterType)) {
                                method.invoke(profile, persistence.getIntegerArray(key));
                            } else if (Long.class.equals(parameterType) || long.class.equals(parameterType)) {
                                method.invoke(profile, persistence.getLong(key));
                            } else if (long[].class.equals(parameterType)) {
                                method.invoke(profile, persistence.getLongArray(key));
                            } else if (String.class.equals(parameterType)) {
                                method.invoke(profile, persistence.get(key));
                            } else if (String[].class.equals(parameterType)) {
                                // Wrapped for the same reason as the File array: a bare String[]
                                // would be spread into separate arguments.
                                method.invoke(profile, new Object[]{persistence.getStringArray(key)});
                            } else if (parameterType.isEnum()) {
                                final String name = persistence.get(key);
                                // Unchecked raw cast, needed to call Enum.valueOf with a type
                                // known only at runtime.
                                final Enum<?> enumVal = name == null ? null : Enum.valueOf((Class<Enum>) parameterType, name);
                                method.invoke(profile, enumVal);
                            } else if (parameterType.isAnnotationPresent(Profile.class)) {
                                // Recurses into the nested path written by saveProfile. A missing
                                // nested class entry gives null, which is then passed to the
                                // setter.
                                final Object value = loadProfile(profileName + "/" + pureKey);
                                method.invoke(profile, value);
                            } else {
                                Logger.getLogger(ProfileSupport.class.getName()).log(Level.INFO,
                                        "Failed to load property, the persistent storage not supports the following type: '"
                                        + parameterType.getName() + "' in " + method.getName() + "'.");
                            }
                        } catch (IllegalArgumentException e) {
                            // IllegalAccessException from invoke is not caught at this level. It
                            // reaches the outer handler, and the whole profile is then returned as
                            // null.
                            Logger.getLogger(ProfileSupport.class.getName()).log(Level.SEVERE,
                                    "Failed to set profile data via method '" + method.getName() + "'.", e);
                        } catch (InvocationTargetException e) {
                            Logger.getLogger(ProfileSupport.class.getName()).log(Level.SEVERE,
                                    "Failed to set profile data via method '" + method.getName() + "'.", e);
                        }
                    }
                }
                // Returned even when some properties failed to load and were only logged.
                return profile;
            } catch (ClassNotFoundException e) {
                Logger.getLogger(ProfileSupport.class.getName()).log(Level.SEVERE, "The class '" + profileClassName + "' is not found", e);
            } catch (InstantiationException e) {
                Logger.getLogger(ProfileSupport.class.getName()).log(Level.SEVERE, "Can not create instance of '" + profileClassName + "'", e);
            } catch (IllegalAccessException e) {
                Logger.getLogger(ProfileSupport.class.getName()).log(Level.SEVERE, "Can not create instance of '" + profileClassName + "'", e);
            }
        }
        // Reached when the class entry is missing or when a class lookup or instantiation failure
        // was caught and logged.
        return null;
    }
    
    public String getDefaultProfileName() {
        // Read from the profile root's own "default" key, not from the in-memory map.
        return persistence.get(profileRootKey + "/default");
    }
    
    public void setDefaultProfileName(String name) {
        // The name is not checked against the known profiles, so any string can be stored as the
        // default.
        persistence.put(profileRootKey + "/default", name);
    }
}
