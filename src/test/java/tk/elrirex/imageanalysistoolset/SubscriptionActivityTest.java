/*
 * Checks SubscriptionActivity's three text rows, tap handlers, options menu and drawer under
 * Robolectric, where no Play billing service is present. assertRows compares the status, monthly
 * and yearly TextViews with string resources. Plan flags are read and written through
 * BillingManager. The monthly flag is stored on the application before the screen is built, so the
 * screen reads it at start.
 */
package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.BillingManager;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    /**
     * Compares the shown text, not the resource id, so each expected id is resolved with getString
     * first.
     */
    private static void assertRows(SubscriptionActivity a, int status, int monthly, int yearly) {
        assertEquals(a.getString(status), ((TextView) a.findViewById(R.id.status)).getText().toString());
        assertEquals(a.getString(monthly), ((TextView) a.findViewById(R.id.monthly)).getText().toString());
        assertEquals(a.getString(yearly), ((TextView) a.findViewById(R.id.yearly)).getText().toString());
    }

    @Test
    public void withoutPlayStoreTheScreenIsUnpaidShowsTheSetupFailureAndAPlanTapStaysUnpaid() {
        SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // BILLING_UNAVAILABLE (3), made negative
        assertEquals("Billing is not available. error code: -3", ShadowToast.getTextOfLatestToast());
        assertRows(a, R.string.subscription_active, R.string.subscription_inactive, R.string.subscription_inactive);

        // Plan taps cannot reach billing here; after the looper runs, the rows and both stored
        // flags must be unchanged.
        a.findViewById(R.id.monthlyRow).performClick();
        a.findViewById(R.id.yearlyRow).performClick();
        ShadowLooper.idleMainLooper();
        assertRows(a, R.string.subscription_active, R.string.subscription_inactive, R.string.subscription_inactive);
        assertFalse(BillingManager.isMonthlySubscribed(a) || BillingManager.isYearlySubscribed(a));
    }

    @Test
    public void aStoredMonthlyPlanShowsPaid() {
        BillingManager.setMonthlySubscribed(RuntimeEnvironment.getApplication(), true);
        SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        assertRows(a, R.string.subscription_inactive, R.string.subscription_active, R.string.subscription_inactive);
        // The paid row takes the active color resource as well as the active text.
        assertEquals(a.getColor(R.color.subscription_active_color),
                ((TextView) a.findViewById(R.id.monthly)).getCurrentTextColor());
    }

    @Test
    public void supportRowMenuAndDrawerItems() {
        SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // The support row opens an alert whose message is the support string.
        a.findViewById(R.id.supportRow).performClick();
        AlertDialog support = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.subscription_support_msg), shadowOf(support).getMessage().toString());

        shadowOf(a).clickMenuItem(R.id.action_rating);
        // Rating opens a new dialog, checked only by identity against the support dialog.
        assertNotSame(support, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(a.getString(R.string.settings_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(a).clickMenuItem(R.id.action_license);
        // The license item opens a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        Menu drawer = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        a.onNavigationItemSelected(drawer.findItem(R.id.imageAnalysis));
        // imageAnalysis leads back to HomeActivity, while vectorize opens a market Uri.
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onNavigationItemSelected(drawer.findItem(R.id.vectorize));
        assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
    }
}
