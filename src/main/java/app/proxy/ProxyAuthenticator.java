package app.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import kotlin.jvm.internal.Intrinsics;

/**
 * Supplies fixed credentials to proxies only: a proxy's request, or the SOCKS5 client's, which
 * asks with the protocol "SOCKS5". Other hosts get none.
 */
public final class ProxyAuthenticator extends Authenticator {
    public final String username;
    public final String password;

    public ProxyAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override // java.net.Authenticator
    public final PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() != RequestorType.PROXY && !"SOCKS5".equals(getRequestingProtocol())) {
            return null;
        }
        // A fresh char array is built per call because PasswordAuthentication keeps the array it
        // is given.
        char[] charArray = this.password.toCharArray();
        Intrinsics.checkNotNullExpressionValue(charArray, "toCharArray(...)");
        String user = this.username;
        return new PasswordAuthentication(user, charArray);
    }
}
