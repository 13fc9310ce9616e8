/*
 * Builds units by name from the JSON unit config read at construction. The configured class is
 * instantiated by reflection, and its m_Key is set to this registry's random session key, which
 * UnitManager.onCreate compares with the module manager's key. Units marked single are cached in a
 * map guarded by a read-write lock; other units are built anew on each call. Config settings are
 * also served by key and substituted into URL placeholders.
 */
package com.lorvino.util.manager;

import com.lorvino.common.JsonResourceReader;
import com.lorvino.common.R;
import com.lorvino.mportal.BaseApplication;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnitRegistry {
    /**
     * Captures only letters, digits and underscores between braces; {API_HOST} yields API_HOST,
     * while {a-b} does not match at all.
     */
    private static final Pattern CONFIG_PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");
    private String sessionKey;
    private ReentrantReadWriteLock lock;
    private LinkedHashMap<String, UnitManager> units;
    private UnitConfig config;

    public UnitRegistry() {
        init();
    }

    /**
     * Returns null, printing rather than throwing any error, when the class cannot be loaded or
     * built, is not a UnitManager, or is neither clazz nor a subclass of it.
     */
    private UnitManager createUnit(String className, Class<?> clazz) {
        UnitManager ret = null;
        try {
            Class<?> unitClass = Class.forName(className);
            Object u = unitClass.getConstructor().newInstance();
            if (u instanceof UnitManager) {
                Field f = UnitManager.class.getDeclaredField("m_Key");
                f.setAccessible(true);
                f.set(u, getSessionKey());
                // Accept the instance only if it is of the requested type
                Class<?> c = u.getClass();
                // Walks the superclass chain only, so an interface passed as clazz never matches
                // and the result is null.
                while (c != null) {
                    if (c == clazz) {
                        ret = (UnitManager) u;
                        break;
                    }
                    c = c.getSuperclass();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    private String generateKey() {
        // An underscore followed by the UUID's 32 hex digits with the dashes removed, 33
        // characters in all.
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }

    private void init() {
        sessionKey = generateKey();
        lock = new ReentrantReadWriteLock();
        units = new LinkedHashMap();
        loadConfig();
    }

    private void loadConfig() {
        JsonResourceReader resourceReader =
                new JsonResourceReader(BaseApplication.getInstance().getResources(), R.raw.unit_config);

        this.config = resourceReader.parse(UnitConfig.class);
    }


    /**
     * Returns null if the config or its unit map is missing, the name is unknown, or creation
     * fails; a failed single unit is not cached, so the next call tries again.
     */
    public <T> T getUnit(String unitName, Class<T> clazz) {
        if(this.config == null || this.config.unit == null)
        {
            return null;
        }

        T unit = null;
        UnitConfig.UnitSpec spec = this.config.unit.get(unitName);
        if(spec != null){
            if(spec.single) {
                lock.readLock().lock();
                try {
                    UnitManager um = units.get(unitName);
                    if (um == null) {
                        // A read lock cannot be upgraded, so it is released before the write lock
                        // is taken, and the map is checked again because another thread may have
                        // filled it in between.
                        lock.readLock().unlock();
                        lock.writeLock().lock();
                        try {
                            um = units.get(unitName);
                            if (um == null) {
                                um = createUnit(spec.className, clazz);
                                if (um != null) {
                                    units.put(unitName, um);
                                }
                            }
                        } finally {
                            lock.writeLock().unlock();
                        }
                        // Taken again so that the read unlock in the finally block stays balanced.
                        lock.readLock().lock();
                    }
                    unit = (T)um;
                } finally {
                    lock.readLock().unlock();
                }
            }
            else{
                unit = (T) createUnit(spec.className, clazz);
            }
        }

        return unit;
    }

    public String getConfigValue(String key)
    {
        String value = null;
        try{
            // A null config or a null settings map throws here and is caught, so the result is
            // null, just as for a missing key.
            value = config.config.get(key);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Replaces each "{KEY}" in url with the "config" value of KEY; placeholders without a value
     * stay as written. A null url throws.
     */
    public String resolveUrl(String url) {
        Matcher matcher = CONFIG_PLACEHOLDER.matcher(url);
        StringBuffer resolved = new StringBuffer();
        while (matcher.find()) {
            String value = getConfigValue(matcher.group(1));
            // quoteReplacement keeps any $ or backslash in the value literal instead of treating
            // it as a group reference.
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(resolved);
        return resolved.toString();
    }

    String getSessionKey() {
        return sessionKey;
    }
}
