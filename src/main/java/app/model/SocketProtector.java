/*
 * Wraps the service's protect calls in a Function1, so callers can hand a socket to a protector
 * without knowing its type. The kind fixed at construction chooses which overload is called.
 */
package app.model;

import com.youhu.vpnproxy.VpnProxyService;

import java.net.DatagramSocket;
import java.net.Socket;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

// Protects TCP (kinds 0 and 2) or UDP (kinds 1 and 3) sockets from the VPN
public final class SocketProtector implements Function1 {
    public final int kind;
    public final VpnProxyService service;
    public SocketProtector(VpnProxyService vpnProxyService, int kind) { this.kind = kind; service = vpnProxyService; }
    @Override
    public final Object invoke(Object socket) {
        // Any kind other than 0, 1 or 2 takes the DatagramSocket branch, so a TCP Socket passed
        // with such a kind fails the cast.
        switch (kind) {
            case 0:
                service.protect((Socket) socket);
                return Unit.INSTANCE;
            case 1:
                service.protect((DatagramSocket) socket);
                return Unit.INSTANCE;
            case 2:
                service.protect((Socket) socket);
                return Unit.INSTANCE;
            default:
                service.protect((DatagramSocket) socket);
                return Unit.INSTANCE;
        }
    }
}
