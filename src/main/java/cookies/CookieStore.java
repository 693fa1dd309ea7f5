/*
 * Keeps the cookies OkHttp passes in and returns those that match each request URL. Both calls
 * lock the store, so saving and loading on different threads work on one list.
 */
package cookies;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/** The activity's cookie jar; a cookie replaces an earlier one of the same name and domain. */
public final class CookieStore implements CookieJar {
    public final List<Cookie> cookies = new ArrayList<>();

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
        for (Cookie cookie : list) {
            // Removing before adding means a later cookie with the same name and domain replaces
            // the earlier one even when their paths differ.
            cookies.removeIf(c -> c.name().equals(cookie.name()) && c.domain().equals(cookie.domain()));
            cookies.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Cookie cookie : cookies) {
            if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }
}
