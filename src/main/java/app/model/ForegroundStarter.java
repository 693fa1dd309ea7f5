/*
 * Coroutine body that puts the VpnProxyService into the foreground with notification id 1. The
 * notification is built by the service's createNotification from the text "Connecting...". invoke
 * makes a fresh copy through create, runs it, and returns Unit whatever invokeSuspend yields.
 */
package app.model;

import com.youhu.vpnproxy.VpnProxyService;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

// Starts the foreground notification in a coroutine
public final class ForegroundStarter extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VpnProxyService service;

    public ForegroundStarter(VpnProxyService vpnProxyService, Continuation continuation) {
        super(2, continuation);
        this.service = vpnProxyService;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ForegroundStarter(this.service, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ForegroundStarter foregroundStarter = (ForegroundStarter) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        foregroundStarter.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        VpnProxyService vpnProxyService = this.service;
        // Uses the fixed id 1, so a later startForeground call with the same id updates this
        // notification and does not add a second one.
        vpnProxyService.startForeground(1, vpnProxyService.createNotification("Connecting..."));
        return Unit.INSTANCE;
    }
}
