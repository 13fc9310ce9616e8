package logging.api;

/**
 * Logger factory FormPostClient calls (SLF4J's LoggerFactory.getLogger under another name).
 * Hands out a ClassLogger that writes to android.util.Log.
 */
public class LoggerProvider {

    private LoggerProvider() {
    }

    public static ClassLogger getLogger(Class<?> clazz) {
        return new ClassLogger(clazz.getSimpleName());
    }
}
