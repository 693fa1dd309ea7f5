package callbacks;

/** Answer of MainActivity.runInBackground: the captcha bitmap and token, or an error text. */
public interface ImageCallback {
    void onResult(Object bitmap, Object token, String error);
}
