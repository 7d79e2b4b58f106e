package ru.pridelor.api;

/**
 * The API key every request carries. The real key was redacted; the placeholder stands in.
 */
public class Security {
    public static String getToken() {
        return "YOUR_API_TOKEN";
    }
}
