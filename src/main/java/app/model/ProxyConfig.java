/*
 * Immutable, serializable proxy setup: the server address and credentials, the mode and type,
 * package and domain filters, the MTU, and the API URL with its extraction interval. A masked
 * constructor fills defaults and fixes mtu at 1500, and copyWithServer makes a copy that differs
 * only in server and credentials. equals and hashCode cover all fifteen fields, so two configs are
 * equal only when every field matches.
 */
package app.model;

import java.io.Serializable;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import util.InputUtil;

public final class ProxyConfig implements Serializable {
    public final PackageFilterMode filterMode;
    /**
     * host and port name the proxy server that Socks5Client connects to.
     */
    public final String host;
    public final String password;
    public final int port;
    public final Set<String> packageNames;
    public final int mtu;
    public final ProxyMode mode;
    public final String name;
    /**
     * username and password may be null. Socks5Client authenticates only when both are non-null.
     */
    public final String username;
    public final ProxyType type;
    public final String apiUrl;
    public final int extractInterval;
    public final String expireDate;
    public final DomainFilterMode domainFilterMode;
    public final Set<String> domainNames;

    /**
     * Each reference field except type, username and password is null-checked and throws
     * immediately if missing. type is stored without a check.
     */
    public ProxyConfig(String name, ProxyMode mode, ProxyType type, String host, int port, String username, String password, String expireDate, PackageFilterMode filterMode, Set<String> packageNames, int mtu, String apiUrl, int extractInterval, DomainFilterMode domainFilterMode, Set<String> domainNames) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(expireDate, "expireDate");
        Intrinsics.checkNotNullParameter(filterMode, "filterMode");
        Intrinsics.checkNotNullParameter(packageNames, "packageNames");
        Intrinsics.checkNotNullParameter(apiUrl, "apiUrl");
        Intrinsics.checkNotNullParameter(domainFilterMode, "domainFilterMode");
        Intrinsics.checkNotNullParameter(domainNames, "domainNames");
        this.name = name;
        this.mode = mode;
        this.type = type;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.expireDate = expireDate;
        this.filterMode = filterMode;
        this.packageNames = packageNames;
        this.mtu = mtu;
        this.apiUrl = apiUrl;
        this.extractInterval = extractInterval;
        this.domainFilterMode = domainFilterMode;
        this.domainNames = domainNames;
    }

    // Bits of mask select defaults for expireDate (0x80), apiUrl (0x800) and extractInterval (0x1000)
    public ProxyConfig(String name, ProxyMode mode, ProxyType type, String host, int port, String username, String password, String expireDate, PackageFilterMode filterMode, Set packageNames, String apiUrl, int extractInterval, DomainFilterMode domainFilterMode, Set domainNames, int mask) {
        // mtu is always 1500 on this path. Example: mask 0x1800 (2048 + 4096) replaces apiUrl with
        // its default and extractInterval with 30, while expireDate keeps the caller's value. mask
        // 0 keeps all three as passed.
        this(name, mode, type, host, port, username, password, (mask & 128) != 0 ? "" : expireDate, filterMode, packageNames, 1500, (mask & 2048) != 0 ? "" : apiUrl, (mask & 4096) != 0 ? 30 : extractInterval, domainFilterMode, domainNames);
    }

    // Copies the config with another proxy server and credentials
    public static ProxyConfig copyWithServer(ProxyConfig config, String host, int port, String username, String password) {
        // The copied fields are checked again here, type included. So a config built with a null
        // type makes this method throw, even though the constructor accepted it.
        String name = config.name;
        Intrinsics.checkNotNullParameter(name, "name");
        ProxyMode mode = config.mode;
        Intrinsics.checkNotNullParameter(mode, "mode");
        ProxyType type = config.type;
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(host, "host");
        String expireDate = config.expireDate;
        Intrinsics.checkNotNullParameter(expireDate, "expireDate");
        PackageFilterMode filterMode = config.filterMode;
        Intrinsics.checkNotNullParameter(filterMode, "filterMode");
        Set<String> packageNames = config.packageNames;
        Intrinsics.checkNotNullParameter(packageNames, "packageNames");
        String apiUrl = config.apiUrl;
        Intrinsics.checkNotNullParameter(apiUrl, "apiUrl");
        DomainFilterMode domainFilterMode = config.domainFilterMode;
        Intrinsics.checkNotNullParameter(domainFilterMode, "domainFilterMode");
        Set<String> domainNames = config.domainNames;
        Intrinsics.checkNotNullParameter(domainNames, "domainNames");
        // mtu and extractInterval come from the source config. A copy of a masked config therefore
        // keeps mtu at 1500 and keeps the source's interval.
        return new ProxyConfig(name, mode, type, host, port, username, password, expireDate, filterMode, packageNames, config.mtu, apiUrl, config.extractInterval, domainFilterMode, domainNames);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProxyConfig)) {
            return false;
        }
        ProxyConfig proxyConfig = (ProxyConfig) obj;
        // Enums compare by identity. Strings and sets go through Intrinsics.areEqual, which treats
        // two nulls as equal, so configs that both lack credentials can still match. The sets
        // compare by Set.equals, so element order does not matter.
        return Intrinsics.areEqual(this.name, proxyConfig.name) && this.mode == proxyConfig.mode && this.type == proxyConfig.type && Intrinsics.areEqual(this.host, proxyConfig.host) && this.port == proxyConfig.port && Intrinsics.areEqual(this.username, proxyConfig.username) && Intrinsics.areEqual(this.password, proxyConfig.password) && Intrinsics.areEqual(this.expireDate, proxyConfig.expireDate) && this.filterMode == proxyConfig.filterMode && Intrinsics.areEqual(this.packageNames, proxyConfig.packageNames) && this.mtu == proxyConfig.mtu && Intrinsics.areEqual(this.apiUrl, proxyConfig.apiUrl) && this.extractInterval == proxyConfig.extractInterval && this.domainFilterMode == proxyConfig.domainFilterMode && Intrinsics.areEqual(this.domainNames, proxyConfig.domainNames);
    }

    @Override
    public final int hashCode() {
        // Chains the fields in constructor order, multiplying the running value by 31 before each
        // next field is added. A null username or password adds 0. Each field that equals compares
        // is mixed in, so equal configs hash equally.
        int hostHash = (InputUtil.hashStep(this.host, (this.type.hashCode() + ((this.mode.hashCode() + (this.name.hashCode() * 31)) * 31)) * 31, 31) + this.port) * 31;
        String user = this.username;
        int userHash = (hostHash + (user == null ? 0 : user.hashCode())) * 31;
        String pass = this.password;
        return this.domainNames.hashCode() + ((this.domainFilterMode.hashCode() + ((InputUtil.hashStep(this.apiUrl, (((this.packageNames.hashCode() + ((this.filterMode.hashCode() + InputUtil.hashStep(this.expireDate, (userHash + (pass != null ? pass.hashCode() : 0)) * 31, 31)) * 31)) * 31) + this.mtu) * 31, 31) + this.extractInterval) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Every field is written out in constructor order, and the password appears as-is.
        StringBuilder sb = new StringBuilder("ProxyConfig(name=");
        sb.append(this.name);
        sb.append(", mode=");
        sb.append(this.mode);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", host=");
        sb.append(this.host);
        sb.append(", port=");
        sb.append(this.port);
        sb.append(", username=");
        sb.append(this.username);
        sb.append(", password=");
        sb.append(this.password);
        sb.append(", expireDate=");
        sb.append(this.expireDate);
        sb.append(", filterMode=");
        sb.append(this.filterMode);
        sb.append(", packageNames=");
        sb.append(this.packageNames);
        sb.append("");
        sb.append(this.mtu);
        sb.append(", apiUrl=");
        sb.append(this.apiUrl);
        sb.append(", extractInterval=");
        sb.append(this.extractInterval);
        sb.append(", domainFilterMode=");
        sb.append(this.domainFilterMode);
        sb.append(", domainNames=");
        sb.append(this.domainNames);
        sb.append(")");
        return sb.toString();
    }
}
