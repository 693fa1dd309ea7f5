/*
 * Three domain filtering choices, stored in ProxyConfig.domainFilterMode alongside domainNames.
 */
package app.model;

public enum DomainFilterMode {
    NONE,
    WHITELIST,
    BLACKLIST
}
