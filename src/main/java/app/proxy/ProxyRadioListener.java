/*
 * Handles checked-change events for several radio groups, with kind choosing what a change does.
 * Kind 0 drives the proxy list. It maps the checked radio id to a proxyList position and saves it
 * as the selection. While a VPN session is connected, connecting or verifying, it instead puts the
 * check back on the current proxy. Kinds 1 and 2 save filter settings, and any other kind asks a
 * ProxyModeToggle to apply its mode.
 */
package app.proxy;

import android.widget.RadioGroup;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * One listener class for several groups; kind picks the behaviour and target is cast to a
 * different type per case.
 */
public final class ProxyRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public ProxyRadioListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(RadioGroup rg, int checkedId) {
        switch (this.kind) {
            case 0:
                MainActivity activity2 = (MainActivity) this.target;
                // radioIdToIndex maps view ids to list positions. An unknown id, or a position
                // that no longer fits proxyList, is ignored.
                Integer index = activity2.radioIdToIndex.get(checkedId);
                if (index != null && index.intValue() >= 0 && index.intValue() < activity2.proxyList.size()) {
                    if (activity2.isConnected || Intrinsics.areEqual(activity2.vpnState, "connecting") || Intrinsics.areEqual(activity2.vpnState, "verifying")) {
                        // While connected, put the selection back on the current proxy
                        Iterator iterator = activity2.radioIdToIndex.entrySet().iterator();
                        Object obj;
                        while (true) {
                            if (!iterator.hasNext()) {
                                obj = null;
                                break;
                            }
                            obj = iterator.next();
                            // Linear search for the first entry whose position equals
                            // selectedIndex, giving the radio id currently shown as selected.
                            if (((Number) ((Map.Entry) obj).getValue()).intValue() == activity2.selectedIndex) {
                                break;
                            }
                        }
                        Map.Entry entry = (Map.Entry) obj;
                        Integer oldRadioId = entry != null ? (Integer) entry.getKey() : null;
                        // check() fires this listener again with oldRadioId. On that pass the
                        // search finds the same id, which now equals checkedId, so the revert
                        // stops after one round.
                        if (oldRadioId != null && oldRadioId.intValue() != checkedId) {
                            RadioGroup proxyGroup = activity2.rgProxyList;
                            proxyGroup.check(oldRadioId.intValue());
                        }
                    } else {
                        // The new position is saved only when no session is active or starting.
                        activity2.selectedIndex = index.intValue();
                        activity2.saveSelectedIndex();
                    }
                }
                return;
            case 1:
                ((MainActivity) this.target).saveFilterSettings();
                return;
            case 2:
                ((MainActivity) this.target).saveFilterSettings();
                return;
            default:
                ((ProxyModeToggle) this.target).applyMode();
                return;
        }
    }
}
