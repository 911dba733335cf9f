package com.example.carepayparoll;

/**
 * Holds API_BASE_URL; ApiClient appends paths directly after its trailing slash.
 */
public final class AppConfig {
    private AppConfig() {}

    /** Base URL of the web service that all API paths are resolved against. */
    public static final String API_BASE_URL = "https://api.service.example/";
}
