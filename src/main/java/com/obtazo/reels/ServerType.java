/*
 * Maps each server to a host, overridable for LOCAL through a system property, and joins scheme,
 * host and path, using HTTPS only for PRODUCTION.
 */
package com.obtazo.reels;

public enum ServerType {
    LOCAL(System.getProperty("reels.local.node", "192.168.56.1:9888")), STAGE("192.168.66.66:9888"), PRODUCTION("api.shortclips.example");

    private String node;

    private ServerType(String node) {
        this.node = node;
    }

    public String openUrl(String path) {
        final String scheme = this == PRODUCTION ? "https://" : "http://";
        return scheme + node + path;
    }
}
