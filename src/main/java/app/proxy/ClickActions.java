/*
 * Routes taps from several screens through one View.OnClickListener whose kind field, fixed by the
 * constructor, picks the action in onClick. Each action reads its inputs from the untyped fields
 * extra, subject and host and casts them back to what its constructor stored, so a kind must only
 * be paired with the constructor that supplies those types. The actions are: start a fetch thread,
 * reload a captcha, bulk-import pasted proxy lines into the activity's proxyList, import a
 * purchased product as a proxy, or clear a captcha and refresh it through a CaptchaRefresher.
 */
package app.proxy;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.text.StringsKt;

import util.InputUtil;

public final class ClickActions implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Kinds 0, 1, 2 and 3 have their own cases. Any other value,
     * including the 4 set by the image-view constructor, falls to the default captcha-clear
     * branch.
     */
    public final int kind;

    public final Object extra;

    public final Object subject;

    /**
     * Typed as KeyEvent.Callback because both Activity and View implement it. This lets the field
     * hold the MainActivity for kinds 0 to 3 and the ImageView for the default kind.
     */
    public final KeyEvent.Callback host;

    /**
     * Captcha-reload listener. The ObjectRef arguments are shared holders, so the views they point
     * to may be assigned after this listener is built; they are only read when the button is
     * clicked.
     */
    public ClickActions(ObjectRef imageRef, ObjectRef editRef, MainActivity activity) {
        this.kind = 1;
        this.extra = imageRef;
        this.subject = editRef;
        this.host = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                EditText editText = (EditText) this.subject;
                MainActivity owner = (MainActivity) this.extra;
                MainActivity activity = (MainActivity) this.host;
                // A new thread is started on each click, so repeated taps start independent tasks.
                new Thread(new FetchTask(activity, owner, editText, 1)).start();
                return;
            }
            case 1: {
                ObjectRef imageRef = (ObjectRef) this.extra;
                Object imageView = imageRef.element;
                // A null element means the holder was never filled. The Kotlin helper then throws,
                // so the click fails loudly instead of doing nothing.
                if (imageView != null) {
                    ((ImageView) imageView).setImageBitmap(null);
                    Object editText = ((ObjectRef) this.subject).element;
                    if (editText != null) {
                        ((EditText) editText).setText("");
                        MainActivity activity = (MainActivity) this.host;
                        // The old image is cleared and the typed code is emptied before the
                        // background load. This keeps the stale captcha and an answer to it off
                        // screen while the new one loads.
                        activity.runInBackground(new CaptchaLoadCallback(imageRef, activity));
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("edtCaptcha");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("imgCaptcha");
                throw null;
            }
            case 2: {
                final AlertDialog alertDialog = (AlertDialog) this.extra;
                final EditText inputRaw = (EditText) this.subject;
                final MainActivity activity = (MainActivity) this.host;
                String raw = InputUtil.textOf(inputRaw);
                // Empty input returns without touching the list, and the dialog stays open.
                if (raw.length() == 0) {
                    return;
                }
                // Each line may be user:pass@host:port, host|port|..., host:port,..., host/port/...,
                // "host:port user pass ..." or host:port:user:pass...
                Iterator it = StringsKt.split(raw, new String[]{"\n", "\r\n"}, false, 0).iterator();
                // Lines are split on LF and CRLF. The trim removes any leftover carriage return or
                // spaces, and blank lines produce no item.
                while (it.hasNext()) {
                    String line = (String) it.next();
                    String entry = StringsKt.trim(line).toString();
                    ProxyItem proxyItem = null;
                    if (entry.length() != 0) {
                        try {
                            // The first matching separator decides the format. They are tested in
                            // this order: '@', '|', ',', '/', a space together with ':', then
                            // plain ':'. A line holding several separators is parsed only by the
                            // earliest matching test.
                            if (StringsKt.contains(entry, "@", false)) {
                                int indexOf = StringsKt.indexOf(entry, "@", 0, false);
                                String credentials = entry.substring(0, indexOf);
                                Intrinsics.checkNotNullExpressionValue(credentials, "substring(...)");
                                String address = entry.substring(indexOf + 1);
                                Intrinsics.checkNotNullExpressionValue(address, "substring(...)");
                                List credentialParts = StringsKt.split(credentials, new String[]{":"}, false, 0);
                                List addressParts = StringsKt.split(address, new String[]{":"}, false, 0);
                                if (addressParts.size() >= 2) {
                                    String host = (String) addressParts.get(0);
                                    Integer port = StringsKt.toIntOrNull((String) addressParts.get(1));
                                    if (port != null) {
                                        int intValue = port.intValue();
                                        // This port rule is shared by every format: the port must
                                        // parse as an int in 1 to 65535, otherwise proxyItem stays
                                        // null and the line is dropped. pendingIndex is
                                        // pre-incremented only on success, so accepted lines get
                                        // consecutive numbers in their names.
                                        if (1 <= intValue && intValue < 65536) {
                                            proxyItem = new ProxyItem("导入_" + (++activity.pendingIndex), "TUNNEL", "SOCKS5", host, String.valueOf(intValue), credentialParts.size() > 0 ? (String) credentialParts.get(0) : "", 1 < credentialParts.size() ? (String) credentialParts.get(1) : "", null, null, 0, 16256);
                                        }
                                    }
                                }
                            } else if (StringsKt.contains(entry, "|", false)) {
                                // Pipe form is 'host|port|user|pass|x'. Fields 2 to 4, when
                                // present, fill the three arguments after the port; any further
                                // fields are ignored, and absent ones become empty strings.
                                List parts = StringsKt.split(entry, new String[]{"|"}, false, 0);
                                if (parts.size() >= 2) {
                                    String host = (String) parts.get(0);
                                    Integer port = StringsKt.toIntOrNull((String) parts.get(1));
                                    if (port != null) {
                                        int intValue = port.intValue();
                                        if (1 <= intValue && intValue < 65536) {
                                            proxyItem = new ProxyItem("导入_" + (++activity.pendingIndex), "TUNNEL", "SOCKS5", host, String.valueOf(intValue), 2 < parts.size() ? (String) parts.get(2) : "", 3 < parts.size() ? (String) parts.get(3) : "", 4 < parts.size() ? (String) parts.get(4) : "", null, 0, 16128);
                                        }
                                    }
                                }
                            } else if (StringsKt.contains(entry, ",", false)) {
                                int indexOf = StringsKt.indexOf(entry, ",", 0, false);
                                String address = entry.substring(0, indexOf);
                                Intrinsics.checkNotNullExpressionValue(address, "substring(...)");
                                String rest = entry.substring(indexOf + 1);
                                Intrinsics.checkNotNullExpressionValue(rest, "substring(...)");
                                List addressParts = StringsKt.split(address, new String[]{":"}, false, 0);
                                if (addressParts.size() >= 2) {
                                    String host = (String) addressParts.get(0);
                                    Integer port = StringsKt.toIntOrNull((String) addressParts.get(1));
                                    if (port != null) {
                                        int intValue = port.intValue();
                                        if (1 <= intValue && intValue < 65536) {
                                            List restParts = StringsKt.split(rest, new String[]{","}, false, 0);
                                            proxyItem = new ProxyItem("导入_" + (++activity.pendingIndex), "TUNNEL", "SOCKS5", host, String.valueOf(intValue), restParts.size() > 0 ? (String) restParts.get(0) : "", 1 < restParts.size() ? (String) restParts.get(1) : "", 2 < restParts.size() ? (String) restParts.get(2) : "", null, 0, 16128);
                                        }
                                    }
                                }
                            } else if (StringsKt.contains(entry, "/", false)) {
                                // Slash form mirrors the pipe form: 'host/port/user/pass/x'.
                                List parts = StringsKt.split(entry, new String[]{"/"}, false, 0);
                                if (parts.size() >= 2) {
                                    String host = (String) parts.get(0);
                                    Integer port = StringsKt.toIntOrNull((String) parts.get(1));
                                    if (port != null) {
                                        int intValue = port.intValue();
                                        if (1 <= intValue && intValue < 65536) {
                                            proxyItem = new ProxyItem("导入_" + (++activity.pendingIndex), "TUNNEL", "SOCKS5", host, String.valueOf(intValue), 2 < parts.size() ? (String) parts.get(2) : "", 3 < parts.size() ? (String) parts.get(3) : "", 4 < parts.size() ? (String) parts.get(4) : "", null, 0, 16128);
                                        }
                                    }
                                }
                            } else if (StringsKt.contains(entry, " ", false) && StringsKt.contains(entry, ":", false)) {
                                // Space form also needs a ':', so 'host:port user pass' is handled
                                // here while a space-only line falls through to the colon form
                                // below. Splitting on a single space means doubled spaces yield
                                // empty words, which shift the later values.
                                List words = StringsKt.split(entry, new String[]{" "}, false, 0);
                                if (words.size() >= 1) {
                                    List addressParts = StringsKt.split((CharSequence) words.get(0), new String[]{":"}, false, 0);
                                    if (addressParts.size() >= 2) {
                                        String host = (String) addressParts.get(0);
                                        Integer port = StringsKt.toIntOrNull((String) addressParts.get(1));
                                        if (port != null) {
                                            int intValue = port.intValue();
                                            if (1 <= intValue && intValue < 65536) {
                                                proxyItem = new ProxyItem("导入_" + (++activity.pendingIndex), "TUNNEL", "SOCKS5", host, String.valueOf(intValue), 1 < words.size() ? (String) words.get(1) : "", 2 < words.size() ? (String) words.get(2) : "", 3 < words.size() ? (String) words.get(3) : "", null, 0, 16128);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Fallback form is 'host:port:user:pass:x'. A line with no ':' at
                                // all gives one part and is dropped.
                                List parts = StringsKt.split(entry, new String[]{":"}, false, 0);
                                if (parts.size() >= 2) {
                                    String host = (String) parts.get(0);
                                    Integer port = StringsKt.toIntOrNull((String) parts.get(1));
                                    if (port != null) {
                                        int intValue = port.intValue();
                                        if (1 <= intValue && intValue < 65536) {
                                            proxyItem = new ProxyItem("导入_" + (++activity.pendingIndex), "TUNNEL", "SOCKS5", host, String.valueOf(intValue), 2 < parts.size() ? (String) parts.get(2) : "", 3 < parts.size() ? (String) parts.get(3) : "", 4 < parts.size() ? (String) parts.get(4) : "", null, 0, 16128);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                            // Unparseable lines are skipped.
                        }
                    }
                    // Only parsed lines are appended. Rejected lines leave no trace and produce no
                    // message.
                    if (proxyItem != null) {
                        activity.proxyList.add(proxyItem);
                    }
                }
                // Persistence and refresh run even when no line was accepted. The dialog is
                // dismissed last.
                activity.saveProxyList();
                activity.saveSelectedIndex();
                activity.refreshProxyList();
                alertDialog.dismiss();
                return;
            }
            case 3: {
                final DomesticLongProduct product = (DomesticLongProduct) this.subject;
                List ipParts = StringsKt.split(product.ipFirst, new String[]{":"}, false, 0);
                String host = ipParts.size() > 0 ? (String) ipParts.get(0) : "";
                String port = 1 < ipParts.size() ? (String) ipParts.get(1) : "";
                String name = product.name;
                // An empty display name falls back to productName. The chosen name is also the one
                // shown in the toast.
                if (name.length() == 0) {
                    name = product.productName;
                }
                // The formatted due time is passed to ProxyItem in the argument slot after the
                // password.
                String dueDate = MainActivity.formatDate(product.dueTime);
                Intrinsics.checkNotNullExpressionValue(dueDate, "showDomesticLongDialog$timeStr$286(...)");
                ProxyItem proxyItem = new ProxyItem(name, "TUNNEL", "SOCKS5", host, port, product.userName, product.password, dueDate, null, 0, 16128);
                MainActivity activity = (MainActivity) this.host;
                activity.proxyList.add(proxyItem);
                activity.saveProxyList();
                activity.refreshProxyList();
                // extra supplies the toast's context, and this confirmation is shown only after
                // the list is saved and redrawn.
                Toast.makeText((MainActivity) this.extra, "已导入「" + name + "」到代理列表", Toast.LENGTH_SHORT).show();
                return;
            }
            // Reached by kind 4 and any other unmatched kind. It clears the captcha image and the
            // typed answer, then asks the CaptchaRefresher for a new captcha; here host holds the
            // ImageView.
            default: {
                ((ImageView) this.host).setImageBitmap(null);
                ((EditText) this.subject).setText("");
                ((CaptchaRefresher) this.extra).refresh();
                return;
            }
        }
    }

    /**
     * Kind 0. The owner and activity parameters are stored separately as extra and host, and both
     * are handed to FetchTask together with the EditText.
     */
    public ClickActions(MainActivity activity, MainActivity owner, EditText editText) {
        this.kind = 0;
        this.host = activity;
        this.extra = owner;
        this.subject = editText;
    }

    /**
     * This is the only constructor that can produce kinds 2 and 3. subject, activity and extra
     * must match what that kind's case casts them to.
     */
    public ClickActions(Object subject, MainActivity activity, Object extra, int kind) {
        this.kind = kind;
        this.subject = subject;
        this.host = activity;
        this.extra = extra;
    }

    /**
     * Kind 4 captcha-clear listener. All three objects are captured directly rather than through
     * ObjectRef holders, so they are fixed when the listener is built.
     */
    public ClickActions(ImageView imageView, EditText editText, CaptchaRefresher captchaRefresher) {
        this.kind = 4;
        this.host = imageView;
        this.subject = editText;
        this.extra = captchaRefresher;
    }
}
