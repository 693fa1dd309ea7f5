package app.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import kotlin.jvm.internal.Intrinsics;

/**
 * Supplies fixed credentials for any authentication request made through java.net.Authenticator.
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
        // A fresh char array is built per call because PasswordAuthentication keeps the array it
        // is given.
        char[] charArray = this.password.toCharArray();
        Intrinsics.checkNotNullExpressionValue(charArray, "toCharArray(...)");
        String user = this.username;
        return new PasswordAuthentication(user, charArray);
    }
}
