package com.norsatix.android.torvovia;

/**
 * Read-only lookup of named entries, string values and the full key list, on top of the
 * ServiceDescriptor contract.
 */
public interface JsonObjectSource extends ServiceDescriptor {

    /**
     * Finds the entry specified by name.
     *
     * @param name
     * @return the entry associated with name
     */
    ScanTransform findEntry(String name);

    /**
     * Obtains the value associated with key.
     *
     * @param key
     * @return the value associated with the key
     */
    String getValue(String key);

    /**
     * Obtains a list of all keys.
     *
     * @return the list of keys
     */
    String[] getKeys();
}
