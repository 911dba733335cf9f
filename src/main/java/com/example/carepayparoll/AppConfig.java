package com.example.carepayparoll;

/**
 * Holds API_BASE_URL; ApiClient appends paths directly after its trailing slash.
 */
public final class AppConfig {
    private AppConfig() {}

    /**
     * Base URL of the web service that all API paths are resolved against. The system property
     * carepayroll.apiBaseUrl overrides it, e.g. to point at the API replacement in stubs/.
     */
    public static final String API_BASE_URL = System.getProperty("carepayroll.apiBaseUrl", "https://api.service.example/");
}
