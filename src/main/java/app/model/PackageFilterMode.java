/*
 * Three package filter modes, stored in ProxyConfig.filterMode beside its packageNames set.
 */
package app.model;

public enum PackageFilterMode {
    WHITELIST,
    BLACKLIST,
    GLOBAL
}
