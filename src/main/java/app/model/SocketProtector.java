package app.model;

import com.youhu.vpnproxy.VpnProxyService;

import java.net.DatagramSocket;
import java.net.Socket;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

// Protects TCP (kinds 0 and 2) or UDP (kinds 1 and 3) sockets from the VPN
public final class SocketProtector implements Function1 {
    public final int kind;
    public final VpnProxyService VpnProxyService_this;
    public SocketProtector(VpnProxyService vpnProxyService, int kind) { this.kind = kind; VpnProxyService_this = vpnProxyService; }
    @Override
    public final Object invoke(Object obj) {
        // Even kinds cast to Socket and odd kinds to DatagramSocket. Passing the other socket type
        // throws ClassCastException.
        switch (kind) {
            case 0:
                VpnProxyService_this.protect((Socket) obj);
                return Unit.INSTANCE;
            case 1:
                VpnProxyService_this.protect((DatagramSocket) obj);
                return Unit.INSTANCE;
            case 2:
                VpnProxyService_this.protect((Socket) obj);
                return Unit.INSTANCE;
            default:
                VpnProxyService_this.protect((DatagramSocket) obj);
                return Unit.INSTANCE;
        }
    }
}
