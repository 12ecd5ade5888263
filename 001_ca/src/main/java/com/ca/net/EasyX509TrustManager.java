package com.ca.net;

/**
 * Named by CAAzureUtils' imports only; nothing creates or calls it (prepareTrustAllSSLEnv passes
 * null trust managers, which keeps the platform's trust store).
 */
public class EasyX509TrustManager {
}
