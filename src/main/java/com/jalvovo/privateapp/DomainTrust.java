/*
 * Fixed trust anchors for domain discovery: the instance identifier that manifests and origins
 * must echo, the manifest signing key, and bootstrap URLs tried in order.
 */
package com.jalvovo.privateapp;

final class DomainTrust {
    static final String INSTANCE = "4ae3fdea-596b-4b7b-8d53-fb7571335fb5";
    static final String KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE3zml7Ul99xSnlGazNm8nkZJcDa+PQ7Fk9q1DKBTDtk8muqDTV/B4L+1KE3JMbxRSXMWWRjL5vUZtFN6/gegHNA==";
    static final String[] BOOTSTRAPS = {
            "https://backup.example/.well-known/xchat-endpoints",
            "https://primary.example/.well-known/xchat-endpoints"};
}
