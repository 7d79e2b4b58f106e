package ru.pridelor;

/**
 * A generated class to hold constant values for all BR constants.
 */
public class BR {
    /**
     * Data binding property ids; 0 (_all) means every property changed.
     */
    public static final int _all = 0;

    public static final int clickHandler = 1;

    public static final int item = 2;

}
