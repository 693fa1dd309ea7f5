/*
 * Writes the batch test's summary to the status view when run. The success count is read from the
 * shared IntRef at that moment, not when the runnable was built.
 */
package ui;

import android.widget.TextView;

import kotlin.jvm.internal.Ref;

/** The batch test's final line, e.g. "测试完成：成功 3/5". */
public final class BatchDoneRunnable implements Runnable {
    public final TextView statusView;
    public final Ref.IntRef success;
    public final int total;

    public BatchDoneRunnable(TextView statusView, Ref.IntRef success, int total) {
        this.statusView = statusView;
        this.success = success;
        this.total = total;
    }

    @Override
    public final void run() {
        statusView.setText("测试完成：成功 " + success.element + "/" + total);
    }
}
