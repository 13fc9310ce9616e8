package com.lorvino.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.core.MasterApplication;

import com.lorvino.common.R;
import com.lorvino.mportal.CordovaFragment;
import com.lorvino.mportal.MPortal;
import com.lorvino.mportal.MQService;
import com.welnotix.cert.CertClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's part under Robolectric: what Android, the page's script and the outside parties do for the app.
 * It starts the main process, the launcher activity with its bound service, the stand-in servers, and plays the
 * page's cordova.exec calls through the web view's PluginManager.
 */
public final class Host {
    public static final String PACKAGE = "com.lorvino.local";
    public static final int BROKER_PORT = 18830;
    public static final int BACKEND_PORT = 18080;
    public static final int TWCA_PORT = 18443;

    private static final List<Process> processes = new ArrayList<>();
    private static Process broker;
    private static MasterApplication started;

    private Host() {
    }

    /** Android names the main process after the package; MasterApplication.onCreate reads that name. */
    public static MasterApplication start() throws Exception {
        return start(PACKAGE);
    }

    /** Starts the app in a process of that name, e.g. PACKAGE + ":background" for StandAlongMQService's. */
    public static MasterApplication start(String processName) throws Exception {
        Process named = new ProcessBuilder("bash", "-c", "exec -a " + processName + " cat").start();
        processes.add(named);
        // bash names the process only once it execs cat; the app reads the name from /proc at its start.
        java.nio.file.Path cmdline = java.nio.file.Paths.get("/proc/" + named.pid() + "/cmdline");
        while (!new String(java.nio.file.Files.readAllBytes(cmdline)).startsWith(processName + "\0")) {
            Thread.sleep(5);
        }
        ShadowProcess.setPid((int) named.pid());
        // A new process starts with fresh statics; Robolectric keeps them across tests, while each test gets new
        // app data: the certificate library's once-per-process setup (default web row in its database) runs again.
        field(CertClient.class, "initialized").setBoolean(null, false);
        MasterApplication app = (MasterApplication) RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE);
        try (InputStream in = Host.class.getResourceAsStream("/host/signing-cert.der")) {
            info.signatures = new Signature[] {new Signature(in.readAllBytes())};
        }
        started = app;
        return app;
    }

    /** Launches MPortal as the launcher would; bindService reaches a created MQService. */
    public static MPortal portal() {
        MasterApplication app = (MasterApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MQService.class);
        MQService service = Robolectric.buildService(MQService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MQService.class), service.onBind(intent));
        MPortal portal = Robolectric.buildActivity(MPortal.class).setup().get();
        idle();
        return portal;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds or the time is up. Android's clock runs with the host's
     * meanwhile, so delayed work on any looper (reconnects, heartbeats, timeouts) comes due as on a device.
     */
    public static boolean await(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long last = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofNanos(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * The user's tap on a button of the latest dialog, found by its text or android id name (button1, button2);
     * waits up to 15 s for it to show. Returns the dialog's message (and the text of its own view, on the next lines).
     */
    public static String tapDialog(String name) throws InterruptedException {
        View[] button = new View[1];
        if (!await(() -> (button[0] = dialogButton(name)) != null, 15000)) {
            Dialog latest = ShadowDialog.getLatestDialog();
            throw new IllegalStateException("no dialog with a button " + name + " on screen; latest: "
                    + (latest == null ? "none" : latest.isShowing() + texts(latest.getWindow().getDecorView())));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        String text = (message == null ? "" : message.getText()) + texts(dialog.findViewById(android.R.id.custom));
        button[0].performClick();
        idle();
        return text;
    }

    /**
     * The user's finger dragging one view onto another: it presses on the first, holds a moment, moves in small
     * steps a few pixels past the second's place (as a finger pushes a tile over it) and lifts.
     */
    public static void drag(View from, View to) throws InterruptedException {
        View root = from.getRootView();
        int[] a = new int[2];
        int[] b = new int[2];
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        float x0 = a[0] + from.getWidth() / 2f;
        float y0 = a[1] + from.getHeight() / 2f;
        float dx = b[0] - a[0] + Math.signum(b[0] - a[0]) * 6;
        float dy = b[1] - a[1] + Math.signum(b[1] - a[1]) * 6;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        await(() -> false, 200);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + 1, y0 + 1, 0));
        for (int i = 1; i <= 20; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + dx * i / 20, y0 + dy * i / 20, 0));
            await(() -> false, 40);
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x0 + dx, y0 + dy, 0));
        await(() -> false, 500);
    }

    private static String texts(View view) {
        StringBuilder text = new StringBuilder(view instanceof TextView ? "\n" + ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static View dialogButton(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        View root = dialog.getWindow().getDecorView();
        View byId = root.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
        if (byId != null) {
            return byId;
        }
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !(view instanceof Button) || !name.contentEquals(((Button) view).getText()));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The user typing into a box and closing the soft keyboard: the box takes the focus, the keyboard opens over the
     * window's lower part (the window resizes, as for adjustResize, and its layout listeners hear of it), the text goes
     * in, and the keyboard closes again.
     */
    public static void type(TextView box, String text) {
        android.content.Context context = box.getContext();
        while (!(context instanceof android.app.Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        box.requestFocus();
        // Robolectric's activity reports as its focused view only the one it is told of
        shadowOf((android.app.Activity) context).setCurrentFocus(box);
        keyboard(box, true);
        box.setText(text);
        keyboard(box, false);
        shadowOf((android.app.Activity) context).setCurrentFocus(box.getRootView().findFocus());
    }

    private static void keyboard(View view, boolean shown) {
        View root = view.getRootView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels * (shown ? 3 : 5) / 5;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
    }

    /** Draws the activity's window, and the latest dialog's window over it while it shows, into a PNG. */
    public static void screenshot(android.app.Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
            window.measure(View.MeasureSpec.makeMeasureSpec(width, attrs.width == -1 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, attrs.height == -1 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            canvas.translate((width - window.getMeasuredWidth()) / 2f, (height - window.getMeasuredHeight()) / 2f);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The page in MPortal's web view, as its cordova.js sees the native side. */
    public static final class Page {
        private final CordovaWebViewImpl webView;
        private final NativeToJsMessageQueue queue;
        private final Map<String, List<String>> results = new LinkedHashMap<>();
        private int nextId;

        public Page(MPortal portal) throws Exception {
            Fragment fragment = portal.getSupportFragmentManager().findFragmentById(R.id.cordova_content);
            webView = (CordovaWebViewImpl) field(CordovaFragment.class, "webView").get(fragment);
            queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue").get(webView);
            // cordova.js chooses a bridge mode on load; until then the queue drops results.
            queue.setBridgeMode(0);
        }

        public String url() {
            return webView.getUrl();
        }

        /** cordova.exec(service, action, args); returns the callback id. */
        public String send(String service, String action, String argsJson) {
            String callbackId = service + (nextId++);
            webView.getPluginManager().exec(service, action, callbackId, argsJson);
            return callbackId;
        }

        /** Sends and waits for the first result of that callback ("S01 id payload" form), or null. */
        public String exec(String service, String action, String argsJson, long millis) throws InterruptedException {
            String callbackId = send(service, action, argsJson);
            await(() -> !results(callbackId).isEmpty(), millis);
            List<String> got = results(callbackId);
            return got.isEmpty() ? null : got.get(0);
        }

        /** WL.App.sendActionToNative(action, data) from the page; returns the answer (an error if a receiver threw). */
        public String sendAction(String action, String dataJson) throws InterruptedException {
            return exec("WLBridge", "sendActionToNative", "[\"" + action + "\"," + dataJson + "]", 2000);
        }

        /** Results that reached the page for a callback id, oldest first. */
        public synchronized List<String> results(String callbackId) {
            drain();
            return new ArrayList<>(results.getOrDefault(callbackId, new ArrayList<>()));
        }

        private synchronized void drain() {
            String packed = queue.popAndEncode(false);
            while (packed != null) {
                int at = 0;
                while (at < packed.length()) {
                    int space = packed.indexOf(' ', at);
                    int length = Integer.parseInt(packed.substring(at, space));
                    String message = packed.substring(space + 1, space + 1 + length);
                    at = space + 1 + length;
                    String[] parts = message.split(" ", 3);
                    if (parts.length >= 2 && (message.startsWith("S") || message.startsWith("F"))) {
                        results.computeIfAbsent(parts[1], k -> new ArrayList<>()).add(message);
                    }
                }
                packed = queue.popAndEncode(false);
            }
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Debian's mosquitto on 127.0.0.1, as res/xml/mqtt_config.xml names it. */
    public static void startBroker() throws Exception {
        if (broker == null || !broker.isAlive()) {
            broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(BROKER_PORT)).redirectErrorStream(true)
                    .redirectOutput(new File("target/mosquitto.log")).start();
        }
        waitForPort(BROKER_PORT);
    }

    public static void stopBroker() throws Exception {
        if (broker != null) {
            broker.destroy();
            broker.waitFor();
            broker = null;
        }
    }

    /** The trading backend stand-in (stubs/server). */
    public static void startBackend() throws Exception {
        startBackend(BACKEND_PORT);
    }

    /** The stand-in with its HTTP side on another port, while a test records what the app sends to BACKEND_PORT. */
    public static void startBackend(int httpPort) throws Exception {
        startBroker();
        startJava("backend", "standin.backend.BackendServer", "--mqtt", "tcp://127.0.0.1:" + BROKER_PORT,
                "--http", String.valueOf(httpPort), "--data", "stubs/server/data/symbols.json");
        waitForPort(httpPort);
    }

    /** The TWCA gateway stand-in (stubs/server). */
    public static void startTwca() throws Exception {
        startJava("twca", "standin.twca.TwcaGateway", "--port", String.valueOf(TWCA_PORT));
        waitForPort(TWCA_PORT);
    }

    private static void startJava(String name, String main, String... args) throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classPath, main));
        command.addAll(List.of(args));
        processes.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/" + name + ".log")).start());
    }

    private static void waitForPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("nothing listens on " + port);
                }
                Thread.sleep(100);
            }
        }
    }

    /** POSTs JSON to a stand-in's control endpoint and returns the reply body. */
    public static String control(int port, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(json == null ? "GET" : "POST");
        if (json != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        StringBuilder reply = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                reply.append(line);
            }
        }
        return reply.toString();
    }

    /** Another client of the broker: records each message (mlg frames unpacked) as "topic text", and publishes raw bytes. */
    /** The events a test's subscriber took from a bus; a subclass subscribes to the types it wants. */
    public static class Recorder {
        public final List<Object> got = new java.util.concurrent.CopyOnWriteArrayList<>();

        /** The next event of that type, waited for, taken out. */
        public <T> T next(Class<T> type) throws InterruptedException {
            org.junit.Assert.assertTrue(type.getSimpleName(), await(() -> got.stream().anyMatch(type::isInstance), 15000));
            Object event = got.stream().filter(type::isInstance).findFirst().get();
            got.remove(event);
            return type.cast(event);
        }
    }

    public static final class Watcher {
        private final MqttClient client;
        private final List<String> seen = new ArrayList<>();

        public Watcher() throws Exception {
            client = new MqttClient("tcp://127.0.0.1:" + BROKER_PORT, "host-watcher", new MemoryPersistence());
            client.connect();
            client.subscribe("#", (topic, message) -> {
                synchronized (seen) {
                    seen.add(topic + " " + text(message.getPayload()));
                }
            });
        }

        public List<String> seen() {
            synchronized (seen) {
                return new ArrayList<>(seen);
            }
        }

        /** How many messages so far start with that "topic text" prefix. */
        public long count(String prefix) {
            return seen().stream().filter(m -> m.startsWith(prefix)).count();
        }

        public void publish(String topic, byte[] payload) throws Exception {
            client.publish(topic, payload, 1, false);
        }

        private static String text(byte[] d) throws Exception {
            if (d.length > 10 && d[0] == 0x02) {
                InputStream in = new java.io.ByteArrayInputStream(d, 7, java.nio.ByteBuffer.wrap(d, 3, 4).getInt());
                return new String((d[2] == 1 ? new java.util.zip.GZIPInputStream(in) : in).readAllBytes(), StandardCharsets.UTF_8);
            }
            return new String(d, StandardCharsets.UTF_8);
        }
    }

    /** Ends what start() and the server starters began. */
    public static void stop() throws Exception {
        // The process's end closes its MQTT link; here the client would live on into the next test and, under the
        // same client id, take the next app's link away at the broker.
        if (started != null && started.getMqProxy() != null) {
            started.getMqProxy().disconnect();
        }
        started = null;
        for (Process process : processes) {
            process.destroy();
            process.waitFor();
        }
        processes.clear();
        stopBroker();
    }
}
