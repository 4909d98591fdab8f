package com.jalvovo.privateapp;

public final class BuildConfig {
    public static final String DEFAULT_SERVER_URL = "https://primary.example";
}
