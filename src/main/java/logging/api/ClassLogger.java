package logging.api;

import android.util.Log;

/**
 * Logger with the SLF4J method names FormPostClient calls, writing to android.util.Log under the
 * class's simple name.
 */
public class ClassLogger {

    private final String tag;

    ClassLogger(String tag) {
        this.tag = tag;
    }

    /**
     * The first "{}" in the message is replaced by the argument.
     */
    public void debug(String format, Object arg) {
        int at = format.indexOf("{}");
        Log.d(tag, at < 0 ? format : format.substring(0, at) + arg + format.substring(at + 2));
    }

    public void warn(String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public void error(String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
