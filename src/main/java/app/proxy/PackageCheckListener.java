/*
 * Records each checkbox's state in the shared map under the app's package name, storing false on
 * uncheck instead of removing the key, so readers must filter by value. Re-putting a key keeps its
 * first insertion position.
 */
package app.proxy;

import android.content.pm.ApplicationInfo;
import android.widget.CompoundButton;

import java.util.LinkedHashMap;

/** 应用列表中单个勾选框的 listener，把选中状态按包名写入传入的 LinkedHashMap。 */
public final class PackageCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final LinkedHashMap selection;
    public final ApplicationInfo appInfo;

    public PackageCheckListener(LinkedHashMap selection, ApplicationInfo appInfo) {
        this.selection = selection;
        this.appInfo = appInfo;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Boolean checked = Boolean.valueOf(isChecked);
        String packageName = this.appInfo.packageName;
        this.selection.put(packageName, checked);
    }
}
