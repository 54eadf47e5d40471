/*
 * Enum of three type modes that exposes its constants through one EnumEntries instance.
 */
package app.config;

import enums.EnumEntries;
import enums.EnumEntriesFactory;

public enum TypeMode {

    NONE,
    ALL_JSON_OBJECTS,
    POLYMORPHIC;

    /**
     * Built once from values() when the class loads, and every getEntries call returns this same
     * instance.
     */
    private static final EnumEntries<TypeMode> ENTRIES = EnumEntriesFactory.create(values());

    public static EnumEntries<TypeMode> getEntries() {
        return ENTRIES;
    }
}
