package app.proxy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

/** Long press on a short product's name copies the name to the clipboard. */
public final class ProductNameLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final DomesticShortProduct product;

    public ProductNameLongClickListener(MainActivity activity, DomesticShortProduct product) {
        this.activity = activity;
        this.product = product;
    }

    @Override
    public final boolean onLongClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("name", product.name));
        Toast.makeText(activity, "已复制: " + product.name, Toast.LENGTH_SHORT).show();
        return true;
    }
}
