package unnamed;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Links the subscription screen to Play billing: connects the billing client, starts a purchase,
 * and keeps which plans are held in the default shared preferences. The listener's callbacks run
 * on the main thread. Without the Play Store the client never connects, and the stored flags stay
 * as they were.
 */
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {

    public interface BillingListener {
        void onPurchasesUpdated(List<Purchase> purchaseList);

        void onBillingSetupFinished();

        void onBillingResponse(int responseCode);
    }

    public BillingClient billingClient;
    private final Activity activity;
    private final BillingListener listener;
    // The connection's answer, once the client has given one
    private int setupResponse = BillingResponseCode.OK;

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Starts the connection. Gives 0 while it is under way or made; when the client fails it at once
     * (no billing service on the device), the library's response code, made negative.
     */
    public int startSetup() {
        billingClient.startConnection(this);
        return setupResponse > 0 ? -setupResponse : setupResponse;
    }

    /** Looks the plan up in the store, then opens the store's purchase screen for it. */
    public void initiatePurchaseFlow(String skuId, String skuType) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(skuId)).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, (result, details) -> {
            int code = result.getResponseCode();
            if (code == BillingResponseCode.OK && details != null && !details.isEmpty())
                code = billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build()).getResponseCode();
            listener.onBillingResponse(code);
        });
    }

    public void destroy() {
        billingClient.endConnection();
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        setupResponse = result.getResponseCode();
        if (setupResponse != BillingResponseCode.OK) {
            listener.onBillingResponse(setupResponse);
            return;
        }
        listener.onBillingSetupFinished();
        // Plans bought earlier, here or on another device
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this::onPurchasesUpdated);
    }

    @Override
    public void onBillingServiceDisconnected() {
        // The next start of the screen connects again.
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        if (result.getResponseCode() != BillingResponseCode.OK || purchases == null) {
            listener.onBillingResponse(result.getResponseCode());
            return;
        }
        List<Purchase> held = new ArrayList<>();
        for (com.android.billingclient.api.Purchase p : purchases) {
            // A pending payment grants nothing yet
            if (p.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED)
                continue;
            for (String sku : p.getSkus())
                held.add(new Purchase(sku));
        }
        listener.onPurchasesUpdated(held);
    }

    public static boolean hasSubscription(Context context) {
        return getFlag(context, "HasSubscription");
    }

    public static void setHasSubscription(Context context, boolean value) {
        setFlag(context, "HasSubscription", value);
    }

    public static boolean isMonthlySubscribed(Context context) {
        return getFlag(context, StatsKeys.MONTHLY_STATS_KEY);
    }

    public static void setMonthlySubscribed(Context context, boolean value) {
        setFlag(context, StatsKeys.MONTHLY_STATS_KEY, value);
    }

    public static boolean isYearlySubscribed(Context context) {
        return getFlag(context, StatsKeys.YEARLY_STATS_KEY);
    }

    public static void setYearlySubscribed(Context context, boolean value) {
        setFlag(context, StatsKeys.YEARLY_STATS_KEY, value);
    }

    private static boolean getFlag(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    private static void setFlag(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
