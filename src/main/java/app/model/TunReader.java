/*
 * Coroutine loop that reads raw packets from the service's TUN input stream while the service's
 * running flag is set. Each packet goes to handlePacket. The loop stops quietly when the stream is
 * missing or a read returns no bytes. An exception while still running broadcasts a failure status
 * and tears the service down.
 */
package app.model;

import android.util.Log;

import com.youhu.vpnproxy.VpnProxyService;
import java.io.FileInputStream;
import java.util.Arrays;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

// Reads IP packets from the TUN device in a coroutine
public final class TunReader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VpnProxyService service;

    public TunReader(VpnProxyService vpnProxyService, Continuation continuation) {
        super(2, continuation);
        this.service = vpnProxyService;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new TunReader(this.service, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        TunReader tunReader = (TunReader) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        tunReader.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        VpnProxyService vpnProxyService = this.service;
        ResultKt.throwOnFailure(result);
        // One buffer is reused for every read, so no new buffer is allocated per packet.
        byte[] buffer = new byte[1656];
        try {
            while (vpnProxyService.running.get()) {
                FileInputStream fileInputStream = vpnProxyService.tunInput;
                if (fileInputStream != null) {
                    int read = fileInputStream.read(buffer);
                    // A read of 0 or less, or a null tunInput below, ends the loop without
                    // teardown or a status broadcast.
                    if (read <= 0) {
                        break;
                    } else {
                        // The copy is cut to the exact read length. It must be a separate array
                        // because the next read overwrites the shared buffer.
                        vpnProxyService.handlePacket(Arrays.copyOf(buffer, read));
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("", "TUN reader error", e);
            // With no reader left no packet is relayed, so a failure while running ends the VPN
            if (vpnProxyService.running.get()) {
                vpnProxyService.broadcastStatus("连接失败: " + e.getMessage(), false);
                vpnProxyService.teardown();
            }
        }
        return Unit.INSTANCE;
    }
}
