/*
 * Holds the app's C2D_MESSAGE permission name as a constant in a nested class.
 */
package ru.pridelor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.pridelor.permission.C2D_MESSAGE";
    }
}
