/*
 * Exposes a store's in-app billing to the WebView as a Capacitor plugin. Every method except
 * getInfo goes through execute. On the UI thread, execute checks the page origin and takes the
 * busy flag. On the single worker thread, it binds the store's billing service, waits up to 12
 * seconds, checks billing support, runs the operation and unbinds. A purchase also holds the
 * UI-thread purchasing flag from its request until purchaseResult. It launches BillingActivity
 * with the store's PendingIntent, and the receipt returns to JS through purchaseResult.
 */
package ir.garmevio.browser;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import androidx.activity.result.ActivityResult;

import com.android.vending.billing.IInAppBillingService;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "GarmevioBilling")
public final class NativeBillingPlugin extends Plugin { // پرداخت فقط برای دامنه بازی مورد اعتماد است.
    /**
     * Runs on the worker thread with the bound service; anything it throws is turned into a
     * BILLING_FAILED rejection by execute.
     */
    private interface Operation { void run(IInAppBillingService service) throws Exception; }
    /**
     * Operations never overlap, because busy rejects a second call instead of letting it wait in
     * this queue.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(); // AIDL IPC بلوکه‌کننده از UI thread جدا است.
    /**
     * Covers the whole bind, run and unbind span: execute sets it by compare-and-set on the UI
     * thread, and the worker clears it in finally.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Touched only on the UI thread; worker code posts its resets with runOnUiThread. It outlives
     * busy: busy is freed once the buy intent is obtained, while this stays true until the
     * purchase screen returns.
     */
    private boolean purchasing;

    /**
     * The same package is both checked for installation and used as the bind target.
     */
    private String market() { return GarmevioUpdateStore.PACKAGE; }

    /**
     * Uses the local URL when there is no server URL. Scheme, host and port must all match.
     * getPort gives -1 when no port is written, so an explicit default port on one side and none
     * on the other counts as a mismatch.
     */
    private boolean trusted() { // مبدأ WebView برابر دامنه بارگذاری شده باشد.
        String server = bridge.getServerUrl(); if (server == null) server = bridge.getLocalUrl();
        String page = bridge.getWebView().getUrl(); if (server == null || page == null) return false;
        Uri expected = Uri.parse(server), actual = Uri.parse(page);
        return Objects.equals(expected.getScheme(), actual.getScheme()) && Objects.equals(expected.getHost(), actual.getHost()) && expected.getPort() == actual.getPort();
    }

    private boolean marketInstalled() { // وجود پکیج فروشگاه محلی تشخیص داده می‌شود.
        // getPackageInfo throws NameNotFoundException when the package is absent.
        try { getContext().getPackageManager().getPackageInfo(market(), 0); return true; } catch (PackageManager.NameNotFoundException e) { return false; }
    }

    @PluginMethod public void getInfo(PluginCall call) {
        // Hopped onto the UI thread because trusted reads the WebView URL, and WebView methods
        // must be called there.
        getActivity().runOnUiThread(() -> {
            if (!trusted()) { call.reject("مبدأ برنامه معتبر نیست.", "BILLING_ORIGIN"); return; }
            JSObject result = new JSObject(); result.put("store", "myket"); result.put("enabled", !"none".equals("myket")); result.put("marketInstalled", marketInstalled()); call.resolve(result);
        });
    }

    private void execute(PluginCall call, Operation operation) {
        getActivity().runOnUiThread(() -> {
            // Resets purchasing because purchase sets it before calling execute.
            if (!trusted()) { purchasing = false; call.reject("مبدأ برنامه معتبر نیست.", "BILLING_ORIGIN"); return; }
            // A concurrent call is rejected at once with BILLING_BUSY rather than queued.
            if (!busy.compareAndSet(false, true)) { purchasing = false; call.reject("پرداخت دیگری در حال بررسی است.", "BILLING_BUSY"); return; }
            worker.execute(() -> {
                // The latch and the one-slot array hand the binder from the connection callback to
                // the waiting worker.
                CountDownLatch bound = new CountDownLatch(1); final IInAppBillingService[] service = new IInAppBillingService[1];
                ServiceConnection connection = new ServiceConnection() {
                    @Override public void onServiceConnected(ComponentName name, IBinder binder) { service[0] = IInAppBillingService.Stub.asInterface(binder); bound.countDown(); }
                    @Override public void onServiceDisconnected(ComponentName name) { service[0] = null; }
                    // Releases the latch without a service, so the null check below fails fast
                    // instead of waiting 12 seconds.
                    @Override public void onNullBinding(ComponentName name) { bound.countDown(); }
                };
                boolean connected = false;
                try {
                    Intent intent = new Intent("ir.mservices.market.InAppBillingService.BIND"); intent.setPackage(market());
                    connected = getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
                    IInAppBillingService billing;
                    // Three failures share this message: bindService returned false, no callback
                    // came within 12 seconds, or the binder was null.
                    if (!connected || !bound.await(12, TimeUnit.SECONDS) || (billing = service[0]) == null) throw new IllegalStateException("فروشگاه نصب نیست یا پاسخ نمی‌دهد.");
                    // Any nonzero answer aborts before the operation runs.
                    if (billing.isBillingSupported(3, getContext().getPackageName(), "inapp") != 0) throw new IllegalStateException("پرداخت در فروشگاه در دسترس نیست.");
                    operation.run(service[0]);
                } catch (Exception e) {
                    getActivity().runOnUiThread(() -> purchasing = false);
                    // Falls back to a fixed message when the exception has none, such as an
                    // interrupted wait.
                    call.reject(e.getMessage() == null ? "ارتباط با فروشگاه برقرار نشد." : e.getMessage(), "BILLING_FAILED");
                } finally {
                    // Unbinds only when bindService returned true; errors from unbinding are
                    // ignored so that busy is still cleared.
                    if (connected) try { getContext().unbindService(connection); } catch (Exception ignore) { } // اتصال سرویس رها نمی‌شود.
                    busy.set(false); // همه مسیرهای failure/success عملیات بعدی را آزاد می‌کنند.
                }
            });
        });
    }

    /**
     * A null bundle gives 6 and a missing RESPONSE_CODE gives 0. Any Number is narrowed with
     * intValue, so a Long 0 gives 0; any other type gives 6. Callers accept only 0.
     */
    private static int response(Bundle bundle) {
        if (bundle == null) return 6; Object value = bundle.get("RESPONSE_CODE");
        if (value == null) return 0; if (value instanceof Number) return ((Number) value).intValue(); return 6;
    }

    @PluginMethod public void purchase(PluginCall call) {
        String product = call.getString("sku"), developer = call.getString("payload");
        // The SKU must be 1 to 128 letters, digits, dots, underscores or hyphens. The payload must
        // be "hteam:" followed by exactly 36 lowercase hex digits or hyphens.
        if (product == null || !product.matches("[a-zA-Z0-9._-]{1,128}") || developer == null || !developer.matches("hteam:[a-f0-9-]{36}")) { call.reject("سفارش پرداخت معتبر نیست."); return; }
        getActivity().runOnUiThread(() -> {
            // A second purchase is refused while an earlier one is still on screen, even though
            // busy is already free.
            if (purchasing) { call.reject("یک خرید در حال انجام است.", "BILLING_BUSY"); return; }
            purchasing = true; execute(call, service -> {
                // Clears purchasing before rethrowing so that execute rejects the call; the second
                // reset in execute does no harm.
                Bundle response; try { response = service.getBuyIntent(3, getContext().getPackageName(), product, "inapp", developer); } catch (Exception error) { getActivity().runOnUiThread(() -> purchasing = false); throw error; }
                PendingIntent buy = response == null ? null : response.getParcelable("BUY_INTENT");
                // The rejection message carries the code that response computed, for example 6
                // when the bundle was null.
                if (response(response) != 0 || buy == null) { getActivity().runOnUiThread(() -> purchasing = false); throw new IllegalStateException("فروشگاه خرید را شروع نکرد. کد: " + response(response)); }
                getActivity().runOnUiThread(() -> {
                    // مبدأ WebView پیش از نمایش صفحه خرید دوباره بررسی می‌شود.
                    if (!trusted()) { purchasing = false; call.reject("مبدأ برنامه تغییر کرده است."); return; }
                    // The result is routed to purchaseResult by its method name.
                    startActivityForResult(call, new Intent(getContext(), BillingActivity.class).putExtra("purchase", buy), "purchaseResult");
                });
            });
        });
    }

    @ActivityCallback private void purchaseResult(PluginCall call, ActivityResult result) {
        // Clears purchasing before anything else, so a lost saved call still frees later
        // purchases.
        purchasing = false; if (call == null) return;
        Intent data = result.getData();
        // A cancel, missing data or a nonzero RESPONSE_CODE all reject with BILLING_CANCELLED.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || response(data.getExtras()) != 0) { call.reject("خرید لغو شد یا انجام نشد.", "BILLING_CANCELLED"); return; }
        String purchase = data.getStringExtra("INAPP_PURCHASE_DATA"), signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (purchase == null || signature == null) { call.reject("رسید فروشگاه ناقص است."); return; }
        JSObject resolved = new JSObject(); resolved.put("purchaseData", purchase); resolved.put("signature", signature); call.resolve(resolved);
    }

    @PluginMethod public void query(PluginCall call) {
        execute(call, service -> {
            JSArray purchases = new JSArray(); String token = null;
            // The first page is requested with a null token; each later page uses the previous
            // continuation token.
            for (int page = 0; page < 20; page++) { // حلقه صفحه‌بندی به ۲۰ صفحه محدود است.
                Bundle response = service.getPurchases(3, getContext().getPackageName(), "inapp", token);
                if (response(response) != 0) throw new IllegalStateException("بازیابی خریدهای فروشگاه انجام نشد.");
                ArrayList<String> rows = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST"), signatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (rows != null) {
                    // Receipts and signatures are paired by index, so their lengths must match.
                    if (signatures == null || rows.size() != signatures.size()) throw new IllegalStateException("رسیدهای بازیابی ناقص\u200cاند.");
                    for (int index = 0; index < rows.size(); index++) { JSObject item = new JSObject(); item.put("purchaseData", rows.get(index)); item.put("signature", signatures.get(index)); purchases.put(item); }
                }
                // Resolves as soon as a page has no token; a 20th page that still has one falls
                // through to the throw below.
                token = response.getString("INAPP_CONTINUATION_TOKEN"); if (token == null || token.isEmpty()) { JSObject result = new JSObject(); result.put("purchases", purchases); call.resolve(result); return; }
            }
            throw new IllegalStateException("تعداد خریدهای در انتظار بیش از حد است.");
        });
    }

    @PluginMethod public void products(PluginCall call) {
        // Only the count is checked here; each SKU is checked later on the worker, so a bad one is
        // rejected as BILLING_FAILED after binding.
        JSArray items = call.getArray("skus"); if (items == null || items.length() > 30) { call.reject("فهرست محصولات معتبر نیست."); return; }
        execute(call, service -> {
            ArrayList<String> ids = new ArrayList<>(); for (int index = 0; index < items.length(); index++) { String sku = items.getString(index); if (!sku.matches("[a-zA-Z0-9._-]{1,128}")) throw new IllegalStateException("شناسه محصول معتبر نیست."); ids.add(sku); }
            Bundle request = new Bundle(), response; request.putStringArrayList("ITEM_ID_LIST", ids); response = service.getSkuDetails(3, getContext().getPackageName(), "inapp", request);
            if (response(response) != 0) throw new IllegalStateException("قیمت محصولات از فروشگاه دریافت نشد.");
            JSArray products = new JSArray(); ArrayList<String> details = response.getStringArrayList("DETAILS_LIST");
            // Each row is parsed as JSON; a malformed row throws and rejects the whole call.
            if (details != null) for (String row : details) products.put(new JSObject(row)); JSObject result = new JSObject();
            result.put("products", products); call.resolve(result);
        });
    }

    @PluginMethod public void consume(PluginCall call) {
        // The token must be 1 to 2048 characters.
        String token = call.getString("token"); if (token == null || token.isEmpty() || token.length() > 2048) { call.reject("شناسه خرید معتبر نیست."); return; }
        execute(call, service -> {
            int status = service.consumePurchase(3, getContext().getPackageName(), token);
            // Both 0 and 8 are treated as success.
            if (status != 0 && status != 8) throw new IllegalStateException("تکمیل خرید در فروشگاه انجام نشد.");
            JSObject result = new JSObject(); result.put("ok", true); call.resolve(result);
        });
    }

    /**
     * shutdownNow interrupts the worker, so a wait on the latch ends in an exception and the
     * pending call is rejected.
     */
    @Override protected void handleOnDestroy() { worker.shutdownNow(); }
}
