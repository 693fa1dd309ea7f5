package util;

import android.widget.EditText;

// Small text helpers shared by the dialogs and the generated equals/hashCode/toString methods
public final class InputUtil {
    private InputUtil() {
    }

    // The trimmed text of an input field
    public static String textOf(EditText editText) {
        return editText.getText().toString().trim();
    }

    // One step of a generated hashCode: (acc + value.hashCode()) * multiplier
    public static int hashStep(String value, int acc, int multiplier) {
        // Overflow wraps as int arithmetic does, as hashCode allows.
        return (value.hashCode() + acc) * multiplier;
    }

    /**
     * Returns everything in the builder so far, not just the two appended parts.
     */
    public static String appendAndBuild(StringBuilder sb, String value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    // A numbered name such as "代理3"
    public static String defaultName(String prefix, int number) {
        // For example, "代理" and 3 give "代理3".
        return prefix + number;
    }
}
