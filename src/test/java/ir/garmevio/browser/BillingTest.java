/*
 * Robolectric tests of the GarmevioBilling plugin against MyketBillingService, a store service
 * that binds once installMyket registers its package and bind intent. Calls go through
 * GarmevioTestApp, and billing() then waits for the plugin's private busy flag to clear. The
 * plugin answers before it releases its store binding, so a call made too soon could meet a busy
 * plugin. Purchases run the full path: the plugin starts BillingActivity, which launches the
 * store's purchase screen. The test finishes that screen, feeds its result back through both
 * activities and then awaits the answer.
 */
package ir.garmevio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import ir.mservices.market.MyketBillingService;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Purchases in these tests send this payload; the paid receipt must embed it, and a payload of
     * another form is rejected at the end of the purchase test.
     */
    private static final String PAYLOAD = "hteam:0b7c4f3e-8a51-4d2b-9c1e-5f6a7b8c9d0e";
    private MainActivity main;
    private MyketBillingService store;
    /**
     * This is the plugin's own busy flag, read through reflection so that tests can wait until the
     * plugin releases the store.
     */
    private AtomicBoolean busy;

    @Before
    public void launch() throws Exception {
        main = GarmevioTestApp.start().get();
        // Reflection reaches a private field of the plugin instance the bridge holds, so renaming
        // that field breaks every test here.
        Field field = NativeBillingPlugin.class.getDeclaredField("busy");
        field.setAccessible(true);
        busy = (AtomicBoolean) field.get(main.getBridge().getPlugin("GarmevioBilling").getInstance());
    }

    private void installMyket() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        // Installing a package under the store's name is what makes getInfo report
        // marketInstalled.
        info.packageName = MyketBillingService.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The fake store's catalogue holds two SKUs, each mapped to the JSON detail row it
        // returns.
        store = new MyketBillingService(app, Map.of("coins", "{\"productId\": \"coins\", \"price\": \"10\"}", "gems", "{\"productId\": \"gems\", \"price\": \"20\"}"));
        // A bind for the store's billing action, aimed at the store package, is routed to this
        // service object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(MyketBillingService.BIND).setPackage(MyketBillingService.PACKAGE),
            new ComponentName(MyketBillingService.PACKAGE, MyketBillingService.PACKAGE + ".InAppBillingService"), store);
    }

    /** Answers, then waits for the store binding that the plugin releases just after answering. */
    private JSObject billing(String method, JSObject data) throws Exception {
        JSObject answer = GarmevioTestApp.call(main, "GarmevioBilling", method, data);
        GarmevioTestApp.until(() -> !busy.get());
        return answer;
    }

    /** Purchases through BillingActivity and the store's purchase screen, paid or not. */
    private JSObject purchase(String sku, boolean paid) throws Exception {
        // This uses send rather than call, because the answer only arrives after the activity
        // results below are delivered.
        BlockingQueue<JSObject> answer = GarmevioTestApp.send(main, "GarmevioBilling", "purchase", new JSObject().put("sku", sku).put("payload", PAYLOAD));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The store's purchase screen, which BillingActivity starts, is recorded too: skipped here.
        GarmevioTestApp.until(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null && started[0].intent.getComponent() != null);
        Intent billing = started[0].intent;
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        // While this purchase is still pending, a second purchase is refused with BILLING_BUSY.
        assertEquals("BILLING_BUSY", billing("purchase", new JSObject().put("sku", sku).put("payload", PAYLOAD)).getString("code"));
        // BillingActivity is built from the recorded intent here, since Robolectric only records
        // the start and does not run it.
        ActivityController<BillingActivity> screen = Robolectric.buildActivity(BillingActivity.class, billing).setup();
        // BillingActivity launches the store screen through an intent sender with request code 1,
        // and the store's result is returned under that same code.
        assertEquals(1, shadowOf(screen.get()).getLastIntentSenderRequest().requestCode);
        // The store's screen arrives as a PendingIntent extra named purchase, and its saved intent
        // is what the fake store uses to identify the purchase.
        Intent purchaseScreen = shadowOf((PendingIntent) billing.getParcelableExtra("purchase")).getSavedIntent();
        if (paid) store.markPaid(purchaseScreen);
        // finishPurchaseScreen yields the result code and data the screen returns, and markPaid
        // decides whether that result is a paid one.
        Object[] result = store.finishPurchaseScreen(purchaseScreen);
        shadowOf(screen.get()).callOnActivityResult(1, (int) result[0], (Intent) result[1]);
        // BillingActivity finishes as soon as it has the store's result.
        assertTrue(screen.get().isFinishing());
        // BillingActivity's result is handed back to MainActivity as the answer to the intent it
        // started, which lets the plugin resolve the pending call.
        shadowOf(main).receiveResult(billing, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        return GarmevioTestApp.await(answer);
    }

    @Test
    public void getInfoReportsTheStoreAndWhetherItIsInstalled() throws Exception {
        // No store package exists before installMyket, so marketInstalled is false while the call
        // still answers.
        assertFalse(billing("getInfo", new JSObject()).getBoolean("marketInstalled"));
        installMyket();
        JSObject info = billing("getInfo", new JSObject());
        assertEquals("myket", info.getString("store"));
        assertTrue(info.getBoolean("enabled") && info.getBoolean("marketInstalled"));
    }

    @Test
    public void productsGivesTheCatalogueRowsOfAtMost30ValidSkus() throws Exception {
        installMyket();
        JSONArray products = billing("products", new JSObject().put("skus", new JSArray().put("coins").put("gems"))).getJSONArray("products");
        assertEquals(2, products.length());
        // The order of rows follows the requested SKUs, since the order of the map given to the
        // store is unspecified.
        assertEquals("gems", products.getJSONObject(1).getString("productId"));
        JSArray many = new JSArray();
        // These are 31 SKUs, one over the limit; repeats count toward the limit even though each
        // SKU is valid.
        for (int index = 0; index < 31; index++) many.put("coins");
        assertTrue(billing("products", new JSObject().put("skus", many)).optBoolean("rejected"));
        // A SKU with a character outside the accepted set fails with BILLING_FAILED.
        assertEquals("BILLING_FAILED", billing("products", new JSObject().put("skus", new JSArray().put("coins!"))).getString("code"));
    }

    @Test
    public void anUnpaidPurchaseIsCancelledAndAPaidOneResolvesItsReceipt() throws Exception {
        installMyket();
        // The unpaid purchase runs first, and its cancellation must leave the plugin free, or the
        // paid purchase after it would be refused as busy.
        assertEquals("BILLING_CANCELLED", purchase("coins", false).getString("code"));
        JSObject receipt = purchase("coins", true);
        // The receipt's purchase data embeds the developer payload that was sent with the
        // purchase.
        assertTrue(receipt.getString("purchaseData").contains(PAYLOAD));
        assertFalse(receipt.getString("signature").isEmpty());
        // A payload of another form or a malformed SKU is answered straight away, with no purchase
        // screen flow.
        assertTrue(billing("purchase", new JSObject().put("sku", "coins").put("payload", "garmevio:1")).optBoolean("rejected"));
        assertTrue(billing("purchase", new JSObject().put("sku", "coins?").put("payload", PAYLOAD)).optBoolean("rejected"));
    }

    @Test
    public void queryPagesThroughOwnedPurchasesAndConsumeRemovesOne() throws Exception {
        installMyket();
        // Three paid purchases are made, with coins twice, so the owned list contains two
        // purchases of the same SKU.
        for (String sku : new String[] { "coins", "gems", "coins" }) purchase(sku, true);
        JSONArray owned = billing("query", new JSObject()).getJSONArray("purchases");
        assertEquals(3, owned.length());
        // The consume token sits inside the purchaseData JSON string, not in the row itself.
        String token = new JSObject(owned.getJSONObject(0).getString("purchaseData")).getString("purchaseToken");
        assertTrue(billing("consume", new JSObject().put("token", token)).getBoolean("ok"));
        assertEquals(2, billing("query", new JSObject()).getJSONArray("purchases").length());
    }

    @Test
    public void anotherOriginOrAMissingStoreIsRefusedAndFreesTheNextCall() throws Exception {
        // With no store installed the query fails, and billing() still returns only once busy has
        // cleared for the next call.
        assertEquals("BILLING_FAILED", billing("query", new JSObject()).getString("code"));
        installMyket();
        // The store is installed, but its bind action is made unbindable, so binding itself fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(MyketBillingService.BIND);
        assertEquals("BILLING_FAILED", billing("query", new JSObject()).getString("code"));
        // From another page origin, even getInfo is refused with BILLING_ORIGIN, just as the query
        // is.
        main.getBridge().getWebView().loadUrl("https://other.example/");
        assertEquals("BILLING_ORIGIN", billing("getInfo", new JSObject()).getString("code"));
        assertEquals("BILLING_ORIGIN", billing("query", new JSObject()).getString("code"));
    }
}
