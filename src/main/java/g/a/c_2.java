package g.a;

/**
 * Logger factory the certificate code calls under the name g.a.c_2 (the shape of SLF4J's
 * LoggerFactory.getLogger). Hands out a b_2 that writes to android.util.Log.
 */
public class c_2 {

    private c_2() {
    }

    /**
     * Returns the logger for the given class; its tag is the class's simple name.
     */
    public static b_2 i(Class<?> clazz) {
        return new b_2(clazz.getSimpleName());
    }
}
