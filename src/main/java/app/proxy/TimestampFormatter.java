/*
 * Formats a Unix time in seconds as yyyy-MM-dd in the device's default time zone, returning an
 * empty string for 0.
 */
package app.proxy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

public final class TimestampFormatter implements Function1 {
    @Override
    public final Object invoke(Object timestamp) {
        long longValue = ((Long) timestamp).longValue();
        return longValue == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(longValue * 1000));
    }
}
