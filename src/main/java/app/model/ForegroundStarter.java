package app.model;

import com.youhu.vpnproxy.VpnProxyService;

// Starts the foreground notification in a coroutine
public final class ForegroundStarter extends C0.g_2 implements I0.p_2 {
    public final VpnProxyService service;

    public ForegroundStarter(VpnProxyService vpnProxyService, A0.d_2 continuation) {
        super(continuation);
        this.service = vpnProxyService;
    }

    @Override
    public final A0.d_2 a(Object value, A0.d_2 continuation) {
        return new ForegroundStarter(this.service, continuation);
    }

    @Override
    public final Object c(Object scope, Object completion) {
        ForegroundStarter foregroundStarter = (ForegroundStarter) a((Q0.r_2) scope, (A0.d_2) completion);
        x0.e_2 unit = x0.e_2.c;
        foregroundStarter.e(unit);
        return unit;
    }

    @Override
    public final Object e(Object result) {
        l.a_2.Q(result);
        VpnProxyService vpnProxyService = this.service;
        vpnProxyService.startForeground(1, VpnProxyService.createNotification(vpnProxyService, "Connecting..."));
        return x0.e_2.c;
    }
}
