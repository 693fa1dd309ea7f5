/*
 * Builds a scrollable product table and shows it in an AlertDialog, with the layout picked by
 * kind. Kind 0 renders DomesticLongProduct rows, each with an import button. Any other kind
 * renders DomesticShortProduct rows, each with an edit button and an API button. Both branches add
 * a header row, then either a centred placeholder for an empty list or one horizontal row per
 * product. The result is wrapped in a ScrollView and shown with the item count in the title.
 * Button taps are handed to ClickActions or ProxyClickListener, each bound to that row's product.
 */
package app.proxy;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.youhu.vpnproxy.app.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public final class ListDialogRunnable implements Runnable {

    /**
     * Also fixes the element type of items: DomesticLongProduct for 0, DomesticShortProduct
     * otherwise. The per-item cast in the loop throws ClassCastException on a mismatch.
     */
    public final int kind;
    public final MainActivity activity;
    public final ArrayList items;

    public ListDialogRunnable(MainActivity activity, ArrayList items, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // A cast on a raw list checks no elements; only the cast inside the loop checks
                // each item.
                ArrayList products = (ArrayList<DomesticLongProduct>) items;
                MainActivity owner = activity;
                ScrollView scrollView = new ScrollView(owner);
                LinearLayout container = new LinearLayout(owner);
                container.setOrientation(LinearLayout.VERTICAL);
                LinearLayout header = new LinearLayout(owner);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setBackgroundColor(Color.parseColor("#E8F5E9"));
                // The header weights 1.5, 1.5, 1.2 and 0.8 match the three data cells and the
                // 0.8-weight import button in each row, which keeps the columns aligned.
                header.addView(MainActivity.createWeightedTextView(owner, owner, "标识", 1.5f, Color.parseColor("#388E3C"), 12.0f, Color.TRANSPARENT));
                header.addView(MainActivity.createWeightedTextView(owner, owner, "IP", 1.5f, Color.parseColor("#388E3C"), 12.0f, Color.TRANSPARENT));
                header.addView(MainActivity.createWeightedTextView(owner, owner, "到期时间", 1.2f, Color.parseColor("#388E3C"), 12.0f, Color.TRANSPARENT));
                header.addView(MainActivity.createWeightedTextView(owner, owner, "导入", 0.8f, Color.parseColor("#388E3C"), 12.0f, Color.TRANSPARENT));
                container.addView(header);
                // An empty list still shows the header plus a placeholder, and the title shows a
                // count of 0.
                if (products.isEmpty()) {
                    TextView tvEmpty = new TextView(owner);
                    tvEmpty.setText("暂无国内长效产品");
                    tvEmpty.setTextSize(14.0f);
                    tvEmpty.setTextColor(Color.parseColor("#888888"));
                    tvEmpty.setGravity(Gravity.CENTER);
                    tvEmpty.setPadding(0, owner.dpToPx(24), 0, owner.dpToPx(24));
                    container.addView(tvEmpty);
                } else {
                    Iterator it = products.iterator();
                    while (it.hasNext()) {
                        DomesticLongProduct product = (DomesticLongProduct) it.next();
                        LinearLayout row = new LinearLayout(owner);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Each full-width row gets a 1dp bottom margin, leaving a thin gap between
                        // rows.
                        lp.setMargins(0, 0, 0, owner.dpToPx(1));
                        row.setLayoutParams(lp);
                        row.addView(MainActivity.createWeightedTextView(owner, owner, product.name, 1.5f, Color.parseColor("#333333"), 12.0f, Color.parseColor("#FAFBFC")));
                        String ipDisplay = product.ipAll.size() > 1
                                ? product.ipFirst + "\n(" + String.join(",", product.ipAll) + ")"
                                : product.ipFirst;
                        row.addView(MainActivity.createWeightedTextView(owner, owner, ipDisplay, 1.5f, Color.parseColor("#333333"), 10.0f, Color.parseColor("#FAFBFC")));
                        // This branch formats through MainActivity.formatDate; the other branch
                        // formats dueTime inline.
                        String timeStr = MainActivity.formatDate(product.dueTime);
                        row.addView(MainActivity.createWeightedTextView(owner, owner, timeStr, 1.2f, Color.parseColor("#333333"), 12.0f, Color.parseColor("#FAFBFC")));
                        Button importBtn = new Button(owner);
                        importBtn.setText("导入");
                        importBtn.setTextSize(10.0f);
                        importBtn.setPadding(owner.dpToPx(8), owner.dpToPx(4), owner.dpToPx(8), owner.dpToPx(4));
                        importBtn.setTextColor(Color.WHITE);
                        importBtn.setBackgroundColor(Color.parseColor("#388E3C"));
                        // Width 0 with weight 0.8 gives the button the same share of the row as
                        // the header's last column.
                        importBtn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
                        // Each button gets its own ClickActions bound to this row's product, with
                        // action code 3.
                        importBtn.setOnClickListener(new ClickActions(product, owner, owner, 3));
                        row.addView(importBtn);
                        container.addView(row);
                    }
                }
                scrollView.addView(container);
                // The close button has a null listener, so it only dismisses the dialog.
                new AlertDialog.Builder(owner)
                        .setTitle("国内长效 (" + products.size() + ")")
                        .setView(scrollView)
                        .setPositiveButton("关闭", null)
                        .show();
                break;
            }
            default: {
                ArrayList products = (ArrayList<DomesticShortProduct>) items;
                MainActivity owner = activity;
                ScrollView scrollView = new ScrollView(owner);
                LinearLayout container = new LinearLayout(owner);
                container.setOrientation(LinearLayout.VERTICAL);
                LinearLayout header = new LinearLayout(owner);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setBackgroundColor(Color.parseColor("#E3F2FD"));
                // This branch builds cells with createTextView instead of createWeightedTextView.
                // The header weights 1.5, 1.2, 0.8 and 1.5 match the name cell, the date cell, the
                // edit cell and the API cell in each row.
                header.addView(MainActivity.createTextView(owner, owner, "标识", 1.5f, Color.parseColor("#1976D2"), 0));
                header.addView(MainActivity.createTextView(owner, owner, "到期时间", 1.2f, Color.parseColor("#1976D2"), 0));
                header.addView(MainActivity.createTextView(owner, owner, "白名单", 0.8f, Color.parseColor("#1976D2"), 0));
                header.addView(MainActivity.createTextView(owner, owner, "API生成", 1.5f, Color.parseColor("#1976D2"), 0));
                container.addView(header);
                if (products.isEmpty()) {
                    TextView tvEmpty2 = new TextView(owner);
                    tvEmpty2.setText("暂无国内短效产品");
                    tvEmpty2.setTextSize(14.0f);
                    tvEmpty2.setTextColor(Color.parseColor("#888888"));
                    tvEmpty2.setGravity(Gravity.CENTER);
                    tvEmpty2.setPadding(0, owner.dpToPx(24), 0, owner.dpToPx(24));
                    container.addView(tvEmpty2);
                } else {
                    Iterator it2 = products.iterator();
                    while (it2.hasNext()) {
                        DomesticShortProduct product = (DomesticShortProduct) it2.next();
                        LinearLayout row = new LinearLayout(owner);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(0, 0, 0, owner.dpToPx(1));
                        row.setLayoutParams(lp);
                        View tvName = MainActivity.createTextView(owner, owner, product.name, 1.5f, Color.parseColor("#333333"), Color.parseColor("#FAFBFC"));
                        // A long press on the name goes to a ProductNameLongClickListener for this
                        // product, separate from the two buttons.
                        tvName.setOnLongClickListener(new ProductNameLongClickListener(owner, product));
                        row.addView(tvName);
                        // dueTime is read as seconds and multiplied by 1000 for Date's
                        // milliseconds. The multiply is done in long arithmetic, so it cannot
                        // overflow as int would. A dueTime of 0 leaves the cell blank instead of
                        // formatting the epoch.
                        long dueTime = product.dueTime;
                        String timeStr2 = dueTime == 0
                                ? ""
                                : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(dueTime * 1000));
                        row.addView(MainActivity.createTextView(owner, owner, timeStr2, 1.2f, Color.parseColor("#333333"), Color.parseColor("#FAFBFC")));
                        // The button sits inside a centred cell, so the 0.8 weight sizes the
                        // column while the button keeps its natural width.
                        LinearLayout editCell = new LinearLayout(owner);
                        editCell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
                        editCell.setGravity(Gravity.CENTER);
                        Button btnEdit = new Button(owner);
                        btnEdit.setText("修改");
                        btnEdit.setTextSize(10.0f);
                        btnEdit.setPadding(owner.dpToPx(6), owner.dpToPx(3), owner.dpToPx(6), owner.dpToPx(3));
                        btnEdit.setTextColor(Color.parseColor("#FFFFFF"));
                        btnEdit.setBackgroundColor(Color.parseColor("#6B9FFF"));
                        // The two ProxyClickListener constructors differ only in argument order.
                        // (owner, product) is used here for the edit button, and (product, owner)
                        // for the API button, so the overload decides the action.
                        btnEdit.setOnClickListener(new ProxyClickListener(owner, product));
                        editCell.addView(btnEdit);
                        row.addView(editCell);
                        LinearLayout apiCell = new LinearLayout(owner);
                        apiCell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f));
                        apiCell.setGravity(Gravity.CENTER);
                        Button btnApi = new Button(owner);
                        btnApi.setText("生成API");
                        btnApi.setTextSize(10.0f);
                        btnApi.setPadding(owner.dpToPx(6), owner.dpToPx(3), owner.dpToPx(6), owner.dpToPx(3));
                        btnApi.setTextColor(Color.parseColor("#FFFFFF"));
                        btnApi.setBackgroundColor(Color.parseColor("#6B9FFF"));
                        btnApi.setOnClickListener(new ProxyClickListener(product, owner));
                        apiCell.addView(btnApi);
                        row.addView(apiCell);
                        container.addView(row);
                    }
                }
                scrollView.addView(container);
                // The title count is products.size(), which matches the number of rows added.
                new AlertDialog.Builder(owner)
                        .setTitle("国内短效 (" + products.size() + ")")
                        .setView(scrollView)
                        .setPositiveButton("关闭", null)
                        .show();
                break;
            }
        }
    }
}
