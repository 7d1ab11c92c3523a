/*
 * Runs the plug-in's billing entry points in AppIndex end to end under Robolectric: each test
 * calls purchaseProduct, consumable or initialPayment, lets Host create the activity that call
 * started, answers Google Play's screen where one opens, and waits for the single (result, error)
 * pair given to the callback. The PlayBillingService from Host.bindPlayBilling holds what the user
 * owns, and tids are read back from the default shared preferences.
 */
package th.co.daldero.ag.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.vending.billing.PlayBillingService;
import com.onevcat.uniwebview.AndroidPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final List<String[]> results = new ArrayList<>();
    /**
     * Records each callback as a pair: index 0 is the result, index 1 the error, which is empty on
     * success.
     */
    private final PurchaseInfoCallback callback = (result, error) -> results.add(new String[] {result, error});
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Each test begins with a fresh AndroidPlugin activity as UnityPlayer.currentActivity and
        // reads tids from the application's default preferences, keyed by product id.
        UnityPlayer.currentActivity = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private String[] awaitResult() throws InterruptedException {
        // Idles the main looper up to 500 rounds with 10 ms sleeps, about 5 s, while the helper's
        // worker threads answer; exactly one result must arrive, so a second callback fails the
        // test.
        Host.idleUntil(() -> !results.isEmpty());
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static boolean owns(PlayBillingService play, String sku) {
        // Asks the billing service directly for the in-app items the package owns, by product id.
        return play.getPurchases(3, "th.co.daldero.ag.android", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku);
    }

    @Test
    public void paidPurchaseReportsPurchaseAndSavesTid() throws Exception {
        PlayBillingService play = Host.bindPlayBilling();
        // Lets Play's screen answer with a completed purchase; without this, as in the next test,
        // it answers canceled.
        play.letPurchasesComplete();
        new AppIndex().purchaseProduct("agth_tier1", "tid-1", callback);
        InappPurchaseActivity activity = Host.startActivity(InappPurchaseActivity.class);
        // 10001 is the request code InappPurchaseActivity launches the purchase with, and the one
        // handleActivityResult must match.
        assertEquals(10001, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        Host.answerPlayScreen(activity, play);

        String[] result = awaitResult();
        // An empty error marks success; the result is JSON carrying productId, the caller's tid,
        // the raw purchaseData and a signature.
        assertEquals("", result[1]);
        JSONObject info = new JSONObject(result[0]);
        assertEquals("agth_tier1", info.getString("productId"));
        assertEquals("tid-1", info.getString("tid"));
        assertEquals("agth_tier1", new JSONObject(info.getString("purchaseData")).getString("productId"));
        assertFalse(info.getString("signature").isEmpty());
        // The tid is saved under the product id, and the activity finishes once it has reported.
        assertEquals("tid-1", prefs.getString("agth_tier1", null));
        assertTrue(owns(play, "agth_tier1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidPurchaseReportsCanceled() throws Exception {
        PlayBillingService play = Host.bindPlayBilling();
        new AppIndex().purchaseProduct("agth_tier2", "tid-2", callback);
        InappPurchaseActivity activity = Host.startActivity(InappPurchaseActivity.class);
        Host.answerPlayScreen(activity, play);
        // Canceling gives the error RESULT_CANCELED, an empty result, and no ownership.
        assertEquals("RESULT_CANCELED", awaitResult()[1]);
        assertEquals("", results.get(0)[0]);
        assertFalse(owns(play, "agth_tier2"));
    }

    @Test
    public void buyingAnOwnedItemReportsTheErrorAndFinishes() throws Exception {
        // Already owning the item makes getBuyIntent fail, so no screen opens and the error text
        // carries IabResult's "(response 7)".
        Host.bindPlayBilling().own("agth_tier1");
        new AppIndex().purchaseProduct("agth_tier1", "tid-1", callback);
        InappPurchaseActivity activity = Host.startActivity(InappPurchaseActivity.class);
        String[] result = awaitResult();
        assertEquals("", result[0]);
        assertTrue(result[1], result[1].contains("response 7"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseWithoutBillingServiceReportsSetupError() throws Exception {
        // No billing service is bound, so setup fails and the activity reports its fixed
        // setup-error text and finishes.
        new AppIndex().purchaseProduct("agth_tier1", "tid-1", callback);
        InappPurchaseActivity activity = Host.startActivity(InappPurchaseActivity.class);
        String[] result = awaitResult();
        assertEquals("", result[0]);
        assertEquals("error set up in-app billing", result[1]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consumeOwnedProductClearsItsTid() throws Exception {
        PlayBillingService play = Host.bindPlayBilling();
        play.own("agth_tier3");
        prefs.edit().putString("agth_tier3", "tid-3").commit();
        new AppIndex().consumable("agth_tier3", callback);
        Host.startActivity(ConsumeProduct.class);

        String[] result = awaitResult();
        assertEquals("consume ok", result[0]);
        assertEquals("", result[1]);
        // Consuming leaves the tid as an empty string rather than removing it, and the item is no
        // longer owned.
        assertEquals("", prefs.getString("agth_tier3", null));
        assertFalse(owns(play, "agth_tier3"));
    }

    @Test
    public void consumeProductNotOwned() throws Exception {
        Host.bindPlayBilling().own("agth_tier1");
        // Consuming an item not owned reports "Owned items 0" with no error.
        new AppIndex().consumable("agth_tier4", callback);
        Host.startActivity(ConsumeProduct.class);
        String[] result = awaitResult();
        assertEquals("Owned items 0", result[0]);
        assertEquals("", result[1]);
    }

    @Test
    public void restoreReportsOwnedTiersInTierOrderWithSavedTids() throws Exception {
        // Owning tier5 before tier2 plus a non-tier item checks that restore lists only agth_tier
        // products, in tier order, each with its saved tid.
        PlayBillingService play = Host.bindPlayBilling();
        play.own("agth_tier5");
        play.own("agth_tier2");
        play.own("other_item");
        prefs.edit().putString("agth_tier2", "tid-2").putString("agth_tier5", "tid-5").commit();
        new AppIndex().initialPayment(callback);
        Host.startActivity(InitialPayment.class);

        String[] result = awaitResult();
        assertEquals("", result[1]);
        JSONArray owned = new JSONArray(result[0]);
        assertEquals(2, owned.length());
        assertEquals("agth_tier2", owned.getJSONObject(0).getString("productId"));
        assertEquals("tid-2", owned.getJSONObject(0).getString("tid"));
        assertEquals("agth_tier5", owned.getJSONObject(1).getString("productId"));
        assertEquals("tid-5", owned.getJSONObject(1).getString("tid"));
        assertEquals("agth_tier5",
                new JSONObject(owned.getJSONObject(1).getString("purchaseData")).getString("productId"));
        assertFalse(owned.getJSONObject(1).getString("signature").isEmpty());
    }

    @Test
    public void restoreWithNothingOwned() throws Exception {
        Host.bindPlayBilling();
        new AppIndex().initialPayment(callback);
        Host.startActivity(InitialPayment.class);
        String[] result = awaitResult();
        // With nothing owned, restore reports "Owned items is 0" as its result, not as an error.
        assertEquals("Owned items is 0", result[0]);
        assertEquals("", result[1]);
    }
}
