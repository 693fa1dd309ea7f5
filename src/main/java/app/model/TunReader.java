package app.model;

import android.util.Log;

import com.youhu.vpnproxy.VpnProxyService;
import java.io.FileInputStream;
import java.util.Arrays;

// Reads IP packets from the TUN device in a coroutine
public final class TunReader extends C0.g_2 implements I0.p_2 {
    public final VpnProxyService service;

    public TunReader(VpnProxyService vpnProxyService, A0.d_2 continuation) {
        super(continuation);
        this.service = vpnProxyService;
    }

    @Override
    public final A0.d_2 a(Object value, A0.d_2 continuation) {
        return new TunReader(this.service, continuation);
    }

    @Override
    public final Object c(Object scope, Object completion) {
        TunReader tunReader = (TunReader) a((Q0.r_2) scope, (A0.d_2) completion);
        x0.e_2 unit = x0.e_2.c;
        tunReader.e(unit);
        return unit;
    }

    @Override
    public final Object e(Object result) {
        VpnProxyService vpnProxyService = this.service;
        l.a_2.Q(result);
        byte[] buffer = new byte[1656];
        try {
            while (vpnProxyService.running.get()) {
                FileInputStream fileInputStream = vpnProxyService.tunInput;
                if (fileInputStream != null) {
                    int read = fileInputStream.read(buffer);
                    if (read <= 0) {
                        break;
                    } else {
                        VpnProxyService.handlePacket(vpnProxyService, Arrays.copyOf(buffer, read));
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("", "TUN reader error", e);
        }
        return x0.e_2.c;
    }
}
