/*
 * Opens a TCP socket to the proxy host and port from ProxyConfig and runs the SOCKS5 exchange on
 * it. The steps are method negotiation, username/password sub-negotiation when credentials exist,
 * then a CONNECT request for the destination. It reads the reply, skips the bound address, and
 * returns the socket ready for relaying with a 20-second read timeout. readFully does every
 * exact-length read, and addressType keeps the ATYP byte of the last reply.
 */
package app.model;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class Socks5Client {
    /**
     * Written by each connect call. A client shared across threads keeps only the latest value.
     */
    public byte addressType;
    public final ProxyConfig config;
    /**
     * Receives each new socket before it connects to the proxy.
     */
    public final SocketCloser protector;

    public Socks5Client(ProxyConfig proxyConfig, SocketCloser socketCloser) {
        this.config = proxyConfig;
        this.protector = socketCloser;
    }

    /**
     * Loops until the buffer is full, since a single read may return fewer bytes than asked. End
     * of stream before that raises an IOException, and an empty buffer returns at once.
     */
    public static void readFully(InputStream inputStream, byte[] buffer) throws IOException {
        int offset = 0;
        while (true) {
            if (offset >= buffer.length) {
                return;
            }
            int n = inputStream.read(buffer, offset, buffer.length - offset);
            if (n < 0) {
                throw new IOException("Unexpected EOF in SOCKS5 handshake");
            }
            offset += n;
        }
    }

    public final Socket connect(String dstHost, int dstPort) throws IOException {
        Intrinsics.checkNotNullParameter(dstHost, "dstHost");
        String proxyHost = this.config.host;
        int proxyPort = this.config.port;
        String username = this.config.username;
        String password = this.config.password;
        Log.d("Socks5Client", "SOCKS5 connect: \u2192 " + dstHost + ":" + dstPort + " via " + proxyHost + ":" + proxyPort);
        Socket socket = new Socket();
        // Whatever fails during the handshake, the socket is closed before the error goes up
        try {
            socket.setTcpNoDelay(true);
            socket.setSendBufferSize(262144);
            socket.setReceiveBufferSize(262144);
            socket.setPerformancePreferences(0, 1, 0);
            socket.setKeepAlive(true);
            // The whole handshake runs under a 10-second read timeout. The TCP connect below has
            // its own 5-second limit.
            socket.setSoTimeout(10000);
            this.protector.invoke(socket);
            InetAddress address = InetAddress.getByName(proxyHost);
            Intrinsics.checkNotNull(address);
            Log.d("Socks5Client", "Resolved proxy: " + address.getHostAddress() + ", connecting...");
            socket.connect(new InetSocketAddress(address, proxyPort), 5000);
            Log.d("Socks5Client", "TCP connected to proxy, starting handshake");
            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();
            Intrinsics.checkNotNull(inputStream);
            Intrinsics.checkNotNull(outputStream);
            boolean useAuth = username != null && password != null;
            // With credentials it offers methods 0 (no auth) and 2 (username/password), 4 bytes in
            // all. Without them it offers only method 0, 3 bytes.
            outputStream.write(useAuth ? new byte[]{5, 2, 0, 2} : new byte[]{5, 1, 0});
            outputStream.flush();
            Log.d("Socks5Client", "Handshake: sent methods (auth=" + useAuth + ")");
            byte[] methodReply = new byte[2];
            readFully(inputStream, methodReply);
            Log.d("Socks5Client", "Handshake response: ver=" + methodReply[0] + ", method=" + methodReply[1]);
            // Only the version byte is checked. Whether the credential exchange runs depends on
            // the config alone, not on the method byte in methodReply[1].
            if (methodReply[0] != 5) {
                throw new IOException("SOCKS5 version mismatch: " + methodReply[0]);
            }
            if (username != null && password != null) {
                Charset charset = Charsets.UTF_8;
                byte[] userBytes = username.getBytes(charset);
                byte[] passBytes = password.getBytes(charset);
                // Layout: version 1, user length, user bytes, password length, password bytes.
                // Example: user "bob" and password "pw" give 3 + 3 + 2 = 8 bytes: 01 03 'b' 'o'
                // 'b' 02 'p' 'w'. Each length takes one byte, so the format holds at most 255
                // bytes per field.
                byte[] authRequest = new byte[userBytes.length + 3 + passBytes.length];
                authRequest[0] = 1;
                authRequest[1] = (byte) userBytes.length;
                System.arraycopy(userBytes, 0, authRequest, 2, userBytes.length);
                authRequest[userBytes.length + 2] = (byte) passBytes.length;
                System.arraycopy(passBytes, 0, authRequest, userBytes.length + 3, passBytes.length);
                outputStream.write(authRequest);
                outputStream.flush();
                Log.d("Socks5Client", "Auth: sent credentials for user=" + username);
                byte[] authReply = new byte[2];
                readFully(inputStream, authReply);
                Log.d("Socks5Client", "Auth response: ver=" + authReply[0] + ", status=" + authReply[1]);
                // Success needs sub-negotiation version 1 and status 0. Any other pair fails the
                // connect.
                if (authReply[0] != 1 || authReply[1] != 0) {
                    throw new IOException("SOCKS5 authentication failed");
                }
            }
            byte[] hostBytes = dstHost.getBytes(Charsets.UTF_8);
            Pattern pattern = Pattern.compile("");
            boolean matches = pattern.matcher(dstHost).matches();
            // A host that matches the pattern is sent as ATYP 1 with four address bytes. Anything
            // else is sent as ATYP 3, a length-prefixed domain name.
            int atyp = matches ? 1 : 3;
            byte[] ipBytes;
            if (matches) {
                Iterable parts = StringsKt.split(dstHost, new String[]{"."}, false, 0);
                ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
                for (String part : (Iterable<String>) parts) {
                    // Each dotted part is parsed as an int and narrowed to a byte. Values from 128
                    // to 255 become negative bytes but keep the same bit pattern on the wire.
                    list.add(Byte.valueOf((byte) Integer.parseInt(part)));
                }
                ipBytes = new byte[list.size()];
                Iterator iterator = list.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    ipBytes[index] = ((Number) iterator.next()).byteValue();
                    index++;
                }
            } else {
                ipBytes = new byte[0];
            }
            int length = matches ? 4 : 1 + hostBytes.length;
            // The request is 4 header bytes, then the address, then 2 port bytes. Example: "a.com"
            // gives length 1 + 5 = 6, a 12-byte request, and portOffset 10. An IPv4 host gives 4 +
            // 6 = 10 bytes, with the port at offset 8.
            byte[] request = new byte[length + 6];
            request[0] = 5;
            request[1] = 1;
            request[2] = 0;
            request[3] = (byte) atyp;
            int portOffset;
            if (matches) {
                System.arraycopy(ipBytes, 0, request, 4, 4);
                portOffset = 4 + 4;
            } else {
                request[4] = (byte) hostBytes.length;
                System.arraycopy(hostBytes, 0, request, 5, hostBytes.length);
                portOffset = 5 + hostBytes.length;
            }
            // The port is written big-endian. Example: 443 gives 0x01 then 0xBB.
            request[portOffset] = (byte) ((dstPort >> 8) & 255);
            request[portOffset + 1] = (byte) (255 & dstPort);
            outputStream.write(request);
            outputStream.flush();
            Log.d("Socks5Client", "CONNECT request: type=" + (matches ? "" : "domain") + ", addr=" + dstHost + ":" + dstPort);
            byte[] response = new byte[4];
            readFully(inputStream, response);
            // Reply header bytes are version, reply code, reserved and ATYP. The ATYP decides how
            // many bytes of bound address follow.
            this.addressType = response[3];
            Log.d("Socks5Client", "CONNECT response: ver=" + response[0] + "" + String.format("", Arrays.copyOf(new Object[]{Byte.valueOf(response[1])}, 1)) + ", atyp=" + this.addressType);
            byte reply = response[1];
            // Any nonzero reply code means the proxy refused the CONNECT, and the socket is closed
            // before the error is raised.
            if (reply != 0) {
                socket.close();
                throw new IOException("SOCKS5 connect failed, reply code: 0x" + String.format("", Arrays.copyOf(new Object[]{Byte.valueOf(reply)}, 1)));
            }
            byte boundType = this.addressType;
            int addressLength;
            // IPv4 is 4 bytes and IPv6 is 16. A domain starts with a one-byte length: for example,
            // length 11 means one byte is read, then 11 + 2 = 13 more.
            if (boundType == 1) {
                addressLength = 4;
            } else if (boundType == 3) {
                byte[] lengthByte = new byte[1];
                readFully(inputStream, lengthByte);
                addressLength = lengthByte[0] & 255;
            } else if (boundType == 4) {
                addressLength = 16;
            } else {
                throw new IOException("Unknown SOCKS5 address type: " + boundType);
            }
            // Skip the bound address and port
            readFully(inputStream, new byte[addressLength + 2]);
            // The timeout rises from 10 to 20 seconds for the relay phase after the handshake.
            socket.setSoTimeout(20000);
            Log.i("Socks5Client", "SOCKS5 CONNECT established: " + proxyHost + ":" + proxyPort + "" + dstHost + ":" + dstPort);
            return socket;
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }
}
