package com.norsavia.batterymanager.model;

/**
 * The enum Drain type.
 */
public enum DrainType {

    /**
     * A {@code CELL} instance.
     */
    CELL("CELL", 1),
    /**
     * A {@code PHONE} instance.
     */
    PHONE("PHONE", 2),
    /**
     * A {@code WIFI} instance.
     */
    WIFI("WIFI", 3),
    /**
     * A {@code BLUETOOTH} instance.
     */
    BLUETOOTH("BLUETOOTH", 4),
    /**
     * A {@code SCREEN} instance.
     */
    SCREEN("SCREEN", 5),
    /**
     * A {@code APP} instance.
     */
    APP("APP", 6),
    /**
     * A {@code IDLE} instance.
     */
    IDLE("IDLE", 0);

    /**
     * Holds the same text as the constant name. Codes do not follow declaration order: IDLE is
     * declared last but has code 0. Parcels store the name, not the code.
     */
    private final String name;

    /**
     * The Code.
     */
    private final int code;

    DrainType(String name, int code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets code.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

}
