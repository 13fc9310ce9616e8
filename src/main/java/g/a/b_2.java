package g.a;

import android.util.Log;

/**
 * Logger the certificate code calls under the name g.a.b_2 (an SLF4J-shaped logger whose methods
 * carry one-letter names). Messages use SLF4J "{}" placeholders, filled in order from the
 * arguments; a Throwable left over after the placeholders is logged with its stack trace.
 * Levels per method follow the messages they are used with: h, e, f, p error; j, n warn;
 * a, i, l, o info; b, c, d, g, k, m, q debug.
 */
public class b_2 {

    private final String tag;

    b_2(String tag) {
        this.tag = tag;
    }

    public void a(String format, Object... args) {
        log(Log.INFO, format, args);
    }

    public void b(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    public void c(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    public void d(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    public void e(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    public void f(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    public void g(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    public void h(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    public void i(String format, Object... args) {
        log(Log.INFO, format, args);
    }

    public void j(String format, Object... args) {
        log(Log.WARN, format, args);
    }

    public void k(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    public void l(String format, Object... args) {
        log(Log.INFO, format, args);
    }

    public void m(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    public void n(String format, Object... args) {
        log(Log.WARN, format, args);
    }

    public void o(String format, Object... args) {
        log(Log.INFO, format, args);
    }

    public void p(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    public void q(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    private void log(int priority, String format, Object[] args) {
        StringBuilder message = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0) {
            message.append(format, from, at);
            if (args != null && used < args.length) {
                message.append(args[used++]);
            } else {
                // no argument left for this placeholder: it stays as written
                message.append("{}");
            }
            from = at + 2;
        }
        message.append(format.substring(from));
        if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
            message.append('\n').append(Log.getStackTraceString((Throwable) args[args.length - 1]));
        }
        Log.println(priority, tag, message.toString());
    }
}
