/*
 * One instance keeps its catalogue, open screens, paid marks and owned purchases in memory.
 * getBuyIntent opens a screen, markPaid and finishPurchaseScreen close it, getPurchases lists
 * owned purchases and consumePurchase removes them.
 */
package ir.mservices.market;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the Myket store's in-app billing service (a billing service is not rebuilt): the
 * calls NativeBillingPlugin makes, over a catalogue that its caller gives it (one JSON row per SKU).
 * It answers unpaid: its purchase screen ends cancelled unless the caller itself has marked that
 * purchase paid; a paid purchase is signed with the store's key and owned until consumed.
 */
public final class MyketBillingService extends IInAppBillingService.Stub {
    public static final String PACKAGE = "ir.mservices.market";
    public static final String BIND = "ir.mservices.market.InAppBillingService.BIND";
    private static final int OK = 0, USER_CANCELED = 1, UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, NOT_OWNED = 8;
    private static final int PAGE = 2;

    private final Context context;
    private final Map<String, String> catalogue;
    private final Map<String, String[]> screens = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private final KeyPair key;

    public MyketBillingService(Context context, Map<String, String> catalogue) throws Exception {
        this.context = context;
        this.catalogue = catalogue;
        // The signing key is new for each instance, so signatures match no public key that the
        // Myket store publishes for an app.
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> rows = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) rows.add(catalogue.get(sku));
        }
        Bundle response = answer(OK);
        response.putStringArrayList("DETAILS_LIST", rows);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) return answer(ITEM_UNAVAILABLE);
        String token = UUID.randomUUID().toString();
        screens.put(token, new String[] { packageName, sku, developerPayload });
        Intent screen = new Intent(PACKAGE + ".PURCHASE").setPackage(PACKAGE).putExtra("token", token);
        Bundle response = answer(OK);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, token.hashCode(), screen, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    /** The caller's own word that the purchase behind this purchase screen is paid. */
    public void markPaid(Intent screen) {
        paid.add(screen.getStringExtra("token"));
    }

    /** What the purchase screen hands back: {result code, data}. */
    public synchronized Object[] finishPurchaseScreen(Intent screen) throws Exception {
        String token = screen.getStringExtra("token");
        String[] purchase = screens.remove(token);
        if (purchase == null || !paid.remove(token)) {
            return new Object[] { Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED) };
        }
        String data = new JSONObject().put("orderId", "MK." + token).put("packageName", purchase[0])
            .put("productId", purchase[1]).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("developerPayload", purchase[2]).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(token, new String[] { data, signature });
        return new Object[] { Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
            .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature) };
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        List<String[]> all = new ArrayList<>(owned.values());
        int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        ArrayList<String> rows = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] item : all.subList(from, Math.min(from + PAGE, all.size()))) {
            rows.add(item[0]);
            signatures.add(item[1]);
        }
        Bundle response = answer(OK);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", rows);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (from + PAGE < all.size()) response.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(from + PAGE));
        return response;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : NOT_OWNED;
    }

    private static Bundle answer(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
