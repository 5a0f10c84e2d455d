package ir.garmevio.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Robolectric hosts it and calls its plugins through the bridge, as the page would. */
final class GarmevioTestApp {
    private GarmevioTestApp() {}

    static ActivityController<MainActivity> start() {
        // Robolectric has no WebView provider; the bridge asks for a recent one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call's answer: its data, or on rejection {rejected, message, code}. */
    static JSObject call(MainActivity activity, String plugin, String method, JSObject data) throws Exception {
        return await(send(activity, plugin, method, data));
    }

    /** Sends the call; its answer arrives in the queue. */
    static BlockingQueue<JSObject> send(MainActivity activity, String plugin, String method, JSObject data) {
        BlockingQueue<JSObject> answers = new LinkedBlockingQueue<>();
        Bridge bridge = activity.getBridge();
        MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                try {
                    JSObject answer = new JSObject(error != null ? error.toString() : success == null ? "{}" : success.toString());
                    if (error != null) answer.put("rejected", true);
                    answers.add(answer);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        bridge.callPluginMethod(plugin, method, new PluginCall(handler, plugin, "test", method, data));
        return answers;
    }

    /** Lets the main looper and the app's threads run until done, for 5 s at the most. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 500 && !done.getAsBoolean(); wait++) {
            Thread.sleep(10);
            idle();
        }
    }

    static <T> T await(BlockingQueue<T> answers) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            idle();
            T answer = answers.poll(10, TimeUnit.MILLISECONDS);
            if (answer != null) return answer;
        }
        throw new AssertionError("no answer");
    }
}
