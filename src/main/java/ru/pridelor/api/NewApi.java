/*
 * Declares an empty public class with no fields or methods.
 */
package ru.pridelor.api;

public class NewApi {

}
