/*
 * Immutable configuration for one proxy entry, holding connection details, IP extraction settings
 * and deduplication rules. The main constructor rejects null for each String field. copy builds a
 * changed instance by choosing, per field, between the source object and the given argument
 * through a bit mask. The shorter constructor fills in defaults, and equals, hashCode and toString
 * cover all fourteen fields in declaration order.
 */
package app.proxy;

import kotlin.jvm.internal.Intrinsics;

import util.InputUtil;

/**
 * Represents a single proxy configuration entry.
 *
 * @param name            名称
 * @param mode            模式（默认 TUNNEL）
 * @param type            类型
 * @param host            代理节点地址
 * @param port            代理端口
 * @param username        代理用户名
 * @param password        代理密码
 * @param expireDate      到期时间
 * @param apiUrl          提取 API 链接
 * @param extractInterval 提取时间间隔
 * @param extractCount    一次提取 IP 数量
 * @param authMode        鉴权方式（默认 whitelist）
 * @param dedupMode       去重规则（默认 smart）
 * @param dedupHours      去重小时数
 */
public final class ProxyItem {

    public final String name;

    public final String mode;

    public final String type;

    public final String host;

    /**
     * Kept as text, so no numeric port range is enforced here.
     */
    public final String port;

    public final String username;

    public final String password;

    public final String expireDate;

    public final String apiUrl;

    /**
     * Plain int with no range check; the shorter constructor can default it to 30.
     */
    public final int extractInterval;

    /**
     * Always 1 when built through the shorter constructor.
     */
    public final int extractCount;

    public final String authMode;

    public final String dedupMode;

    /**
     * Defaults to 24 through the shorter constructor and is not range-checked.
     */
    public final int dedupHours;

    public ProxyItem(String name,
                     String mode,
                     String type,
                     String host,
                     String port,
                     String username,
                     String password,
                     String expireDate,
                     String apiUrl,
                     int extractInterval,
                     int extractCount,
                     String authMode,
                     String dedupMode,
                     int dedupHours) {
        // Each String argument is checked before any field is set, so a null throws and no
        // half-built object is produced. The three int fields need no check.
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(port, "port");
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        Intrinsics.checkNotNullParameter(expireDate, "expireDate");
        Intrinsics.checkNotNullParameter(apiUrl, "apiUrl");
        Intrinsics.checkNotNullParameter(authMode, "authMode");
        Intrinsics.checkNotNullParameter(dedupMode, "dedupMode");
        this.name = name;
        this.mode = mode;
        this.type = type;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.expireDate = expireDate;
        this.apiUrl = apiUrl;
        this.extractInterval = extractInterval;
        this.extractCount = extractCount;
        this.authMode = authMode;
        this.dedupMode = dedupMode;
        this.dedupHours = dedupHours;
    }

    /**
     * A set bit in mask keeps self's field, and a clear bit takes the argument. Bits run from 0x01
     * for name to 0x2000 for dedupHours, one per field in declaration order. For example, mask
     * 0x18 keeps host and port from self and takes the other twelve values from the arguments.
     */
    public static ProxyItem copy(ProxyItem self, String name, String mode, String type,
                                 String host, String port, String username, String password,
                                 String expireDate, String apiUrl, int extractInterval,
                                 int extractCount, String authMode, String dedupMode,
                                 int dedupHours, int mask) {
        String newName = (mask & 0x01) != 0 ? self.name : name;
        String newMode = (mask & 0x02) != 0 ? self.mode : mode;
        String newType = (mask & 0x04) != 0 ? self.type : type;
        String newHost = (mask & 0x08) != 0 ? self.host : host;
        String newPort = (mask & 0x10) != 0 ? self.port : port;
        String newUsername = (mask & 0x20) != 0 ? self.username : username;
        String newPassword = (mask & 0x40) != 0 ? self.password : password;
        String newExpireDate = (mask & 0x80) != 0 ? self.expireDate : expireDate;
        String newApiUrl = (mask & 0x100) != 0 ? self.apiUrl : apiUrl;
        int newInterval = (mask & 0x200) != 0 ? self.extractInterval : extractInterval;
        int newCount = (mask & 0x400) != 0 ? self.extractCount : extractCount;
        String newAuthMode = (mask & 0x800) != 0 ? self.authMode : authMode;
        String newDedupMode = (mask & 0x1000) != 0 ? self.dedupMode : dedupMode;
        int newDedupHours = (mask & 0x2000) != 0 ? self.dedupHours : dedupHours;
        // Dereferences self, so a null source throws before any other work.
        self.getClass();
        // Nulls are checked only after selection, so a null argument fails only when its mask bit
        // is clear.
        Intrinsics.checkNotNullParameter(newName, "name");
        Intrinsics.checkNotNullParameter(newMode, "mode");
        Intrinsics.checkNotNullParameter(newType, "type");
        Intrinsics.checkNotNullParameter(newHost, "host");
        Intrinsics.checkNotNullParameter(newPort, "port");
        Intrinsics.checkNotNullParameter(newUsername, "username");
        Intrinsics.checkNotNullParameter(newPassword, "password");
        Intrinsics.checkNotNullParameter(newExpireDate, "expireDate");
        Intrinsics.checkNotNullParameter(newApiUrl, "apiUrl");
        Intrinsics.checkNotNullParameter(newAuthMode, "authMode");
        Intrinsics.checkNotNullParameter(newDedupMode, "dedupMode");
        return new ProxyItem(newName, newMode, newType, newHost, newPort, newUsername,
                newPassword, newExpireDate, newApiUrl, newInterval, newCount,
                newAuthMode, newDedupMode, newDedupHours);
    }

    /** 带默认值的构造：按 mask 位改用默认的 mode、expireDate、apiUrl 和 extractInterval。 */
    public ProxyItem(String name,
                     String mode,
                     String type,
                     String host,
                     String port,
                     String username,
                     String password,
                     String expireDate,
                     String apiUrl,
                     int extractInterval,
                     int mask) {
        // Example: mask 0x282 sets bits 0x200, 0x80 and 0x02. That gives mode "TUNNEL", an empty
        // expireDate and interval 30, while apiUrl comes from the argument. extractCount 1,
        // authMode "whitelist", dedupMode "smart" and dedupHours 24 never depend on the mask. The
        // delegated constructor still rejects null for the remaining String arguments.
        this(name, (mask & 0x02) != 0 ? "TUNNEL" : mode, type, host, port, username, password,
                (mask & 0x80) != 0 ? "" : expireDate,
                (mask & 0x100) != 0 ? "" : apiUrl,
                (mask & 0x200) != 0 ? 30 : extractInterval, 1, "whitelist", "smart", 24);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProxyItem)) return false;
        ProxyItem that = (ProxyItem) other;
        // This comparison is null-safe, but the constructor already forbids null Strings, so it
        // reduces to plain string equality.
        if (!Intrinsics.areEqual(this.name, that.name)) return false;
        if (!Intrinsics.areEqual(this.mode, that.mode)) return false;
        if (!Intrinsics.areEqual(this.type, that.type)) return false;
        if (!Intrinsics.areEqual(this.host, that.host)) return false;
        if (!Intrinsics.areEqual(this.port, that.port)) return false;
        if (!Intrinsics.areEqual(this.username, that.username)) return false;
        if (!Intrinsics.areEqual(this.password, that.password)) return false;
        if (!Intrinsics.areEqual(this.expireDate, that.expireDate)) return false;
        if (!Intrinsics.areEqual(this.apiUrl, that.apiUrl)) return false;
        if (this.extractInterval != that.extractInterval) return false;
        if (this.extractCount != that.extractCount) return false;
        if (!Intrinsics.areEqual(this.authMode, that.authMode)) return false;
        if (!Intrinsics.areEqual(this.dedupMode, that.dedupMode)) return false;
        return this.dedupHours == that.dedupHours;
    }

    @Override
    public final int hashCode() {
        // name starts the chain and can be dereferenced directly because the constructor rejects
        // null.
        int result = this.name.hashCode() * 31;
        result = InputUtil.hashStep(this.mode, result, 31);
        result = InputUtil.hashStep(this.type, result, 31);
        result = InputUtil.hashStep(this.host, result, 31);
        result = InputUtil.hashStep(this.port, result, 31);
        result = InputUtil.hashStep(this.username, result, 31);
        result = InputUtil.hashStep(this.password, result, 31);
        result = InputUtil.hashStep(this.expireDate, result, 31);
        // After the apiUrl step, the two ints are mixed in: add extractInterval, multiply by 31,
        // add extractCount, then multiply by 31 again. This keeps the multiplier pattern of the
        // string steps.
        result = ((InputUtil.hashStep(this.apiUrl, result, 31) + this.extractInterval) * 31 + this.extractCount) * 31;
        result = InputUtil.hashStep(this.authMode, result, 31);
        // dedupHours is added last with no final multiply, matching its place as the last field
        // compared in equals.
        return InputUtil.hashStep(this.dedupMode, result, 31) + this.dedupHours;
    }

    @Override
    public final String toString() {
        // The text lists every field in declaration order, the password included.
        return "ProxyItem(name=" + this.name +
               ", mode=" + this.mode +
               ", type=" + this.type +
               ", host=" + this.host +
               ", port=" + this.port +
               ", username=" + this.username +
               ", password=" + this.password +
               ", expireDate=" + this.expireDate +
               ", apiUrl=" + this.apiUrl +
               ", extractInterval=" + this.extractInterval +
               ", extractCount=" + this.extractCount +
               ", authMode=" + this.authMode +
               ", dedupMode=" + this.dedupMode +
               ", dedupHours=" + this.dedupHours + ")";
    }
}
