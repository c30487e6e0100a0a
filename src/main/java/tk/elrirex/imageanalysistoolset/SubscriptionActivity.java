/*
 * Shows and sells two subscriptions, monthly and yearly, on a screen with a toolbar, a navigation
 * drawer and an options menu. onCreate binds the views and attaches the row click listeners.
 * onStart builds a fresh BillingManager, shows a toast if setup fails, loads the stored flags and
 * redraws the rows, and onStop destroys that manager. Tapping a subscription row starts a purchase
 * flow; results arrive in onPurchasesUpdated, which saves the flags through BillingManager and
 * redraws the same views. The two flags are static, so every instance of this screen shares them
 * for as long as the process lives.
 */
package tk.elrirex.imageanalysistoolset;

import android.os.Bundle;
import android.os.StrictMode;
import com.google.android.material.navigation.NavigationView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;


import java.util.List;

import unnamed.ActivityNavigator;
import unnamed.BillingManager;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.annotation.NonNull;
import unnamed.Preferences;
import unnamed.Dialogs;
import unnamed.IntentHelper;
import unnamed.Purchase;

public class SubscriptionActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BillingManager.BillingListener
{
    private static final String TAG = SubscriptionActivity.class.getSimpleName();

    private TextView statusText;
    private TextView monthlyText;
    private TextView yearlyText;
    private RelativeLayout supportRow;
    private RelativeLayout monthlyRow;
    private RelativeLayout yearlyRow;
    private static boolean initialized = false;
    private BillingManager billingHelper;
    private static boolean monthlySubscribed;
    private static boolean yearlySubscribed;

    /**
     * Starts the purchase of the monthly product as a subscription. The null checks make a tap do
     * nothing before onStart has assigned a manager, or when that manager has no client.
     */
    View.OnClickListener monthlyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (billingHelper != null && billingHelper.billingClient != null)
                billingHelper.initiatePurchaseFlow("iat_monthly", "subs");
        }
    };

    /**
     * Yearly counterpart of the monthly listener, with the same guard against a missing manager or
     * client.
     */
    View.OnClickListener yearlyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (billingHelper != null && billingHelper.billingClient != null)
                billingHelper.initiatePurchaseFlow("iat_yearly", "subs");
        }
    };

    /**
     * Only shows a message dialog with an empty title and does not touch billing.
     */
    View.OnClickListener supportClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Dialogs.showMessageDialog(SubscriptionActivity.this, "", getResources().getString(R.string.subscription_support_msg));
        }
    };

    /**
     * Sets each row's text and color from its static flag or the stored hasSubscription value, so
     * a stored subscription marks both rows active even when neither flag is set. The last check
     * runs after both rows, so whenever neither flag is set it decides statusText and replaces
     * whatever the branches above wrote.
     */
    private void updateSubscriptionViews()
    {
        if (!monthlySubscribed && !BillingManager.hasSubscription(this))
        {
            monthlyText.setTextColor(getResources().getColor(R.color.subscription_inactive_color));
            monthlyText.setText(getResources().getString(R.string.subscription_inactive));
        } else {
            monthlyText.setTextColor(getResources().getColor(R.color.subscription_active_color));
            monthlyText.setText(getResources().getString(R.string.subscription_active));
            statusText.setTextColor(getResources().getColor(R.color.subscription_inactive_color));
            statusText.setText(getResources().getString(R.string.subscription_inactive));
        }

        if (!yearlySubscribed && !BillingManager.hasSubscription(this))
        {
            yearlyText.setTextColor(getResources().getColor(R.color.subscription_inactive_color));
            yearlyText.setText(getResources().getString(R.string.subscription_inactive));
        } else {
            yearlyText.setTextColor(getResources().getColor(R.color.subscription_active_color));
            yearlyText.setText(getResources().getString(R.string.subscription_active));
            statusText.setTextColor(getResources().getColor(R.color.subscription_inactive_color));
            statusText.setText(getResources().getString(R.string.subscription_inactive));
        }

        if (!monthlySubscribed && !yearlySubscribed)
        {
            statusText.setTextColor(getResources().getColor(R.color.subscription_active_color));
            statusText.setText(getResources().getString(R.string.subscription_active));
        }
    }

    /**
     * Called by BillingManager with the current purchases, and each entry's SKU sets the matching
     * static flag. An empty list leaves both flags as they were, and they are saved either way.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchaseList)
    {
        for(Purchase p : purchaseList)
        {
            switch (p.getSku())
            {
                case "iat_monthly": monthlySubscribed = true;
                    break;
                case "iat_yearly": yearlySubscribed = true;
                    break;
                default: monthlySubscribed = false; yearlySubscribed = false;
            }
        }

        // Saves the flags so the next onStart reads them back through isMonthlySubscribed and
        // isYearlySubscribed.
        BillingManager.setMonthlySubscribed(this, monthlySubscribed);
        BillingManager.setYearlySubscribed(this, yearlySubscribed);

        // This method only ever raises the stored hasSubscription value and never clears it, so
        // once it is true, later redraws keep both rows shown as active.
        if (monthlySubscribed || yearlySubscribed)
            BillingManager.setHasSubscription(this, true);

        // Repeats the view logic of updateSubscriptionViews inline, so a change to one needs the
        // same change in the other to keep the screen consistent.
        if (!monthlySubscribed && !BillingManager.hasSubscription(this))
        {
            monthlyText.setTextColor(getResources().getColor(R.color.subscription_inactive_color));
            monthlyText.setText(getResources().getString(R.string.subscription_inactive));
        } else {
            monthlyText.setTextColor(getResources().getColor(R.color.subscription_active_color));
            monthlyText.setText(getResources().getString(R.string.subscription_active));
            statusText.setTextColor(getResources().getColor(R.color.subscription_inactive_color));
            statusText.setText(getResources().getString(R.string.subscription_inactive));
        }

        if (!yearlySubscribed && !BillingManager.hasSubscription(this))
        {
            yearlyText.setTextColor(getResources().getColor(R.color.subscription_inactive_color));
            yearlyText.setText(getResources().getString(R.string.subscription_inactive));
        } else {
            yearlyText.setTextColor(getResources().getColor(R.color.subscription_active_color));
            yearlyText.setText(getResources().getString(R.string.subscription_active));
            statusText.setTextColor(getResources().getColor(R.color.subscription_inactive_color));
            statusText.setText(getResources().getString(R.string.subscription_inactive));
        }

        if (!monthlySubscribed && !yearlySubscribed)
        {
            statusText.setTextColor(getResources().getColor(R.color.subscription_active_color));
            statusText.setText(getResources().getString(R.string.subscription_active));
        }
    }

    /**
     * Empty; this screen checks setup only through the value startSetup returns in onStart.
     */
    @Override
    public void onBillingSetupFinished()
    {
    }

    /**
     * Empty, so response codes reported by the manager produce no feedback on this screen.
     */
    @Override
    public void onBillingResponse(int responseCode)
    {
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer, and leaves the screen only when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // Allow network access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy
                .Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawerLayout);

        // The toggle ties the toolbar's drawer icon to the drawer, and syncState matches the icon
        // to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // These lookups must finish before onStart, because updateSubscriptionViews writes to the
        // text views without null checks.
        statusText = findViewById(R.id.status);
        monthlyText = findViewById(R.id.monthly);
        yearlyText = findViewById(R.id.yearly);
        supportRow = findViewById(R.id.supportRow);
        supportRow.setOnClickListener(supportClickListener);
        monthlyRow = findViewById(R.id.monthlyRow);
        monthlyRow.setOnClickListener(monthlyClickListener);
        yearlyRow = findViewById(R.id.yearlyRow);
        yearlyRow.setOnClickListener(yearlyClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Skips inflation when the layout editor draws the view in edit mode; returning true keeps
        // the menu shown in both cases.
        if (!findViewById(android.R.id.content).getRootView().isInEditMode())
            getMenuInflater().inflate(R.menu.menu_subscription, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts as true so the three known items count as consumed, while any other id returns
        // the superclass result.
        boolean handled = true;

        int id = item.getItemId();

        if (id == R.id.action_license)
        {
            ActivityNavigator.openLicense(this);
        }
        else if (id == R.id.action_rating)
        {
            Preferences.showRateDialog(this);
        }
        else if (id == R.id.action_settings)
        {
            Preferences.showSettingsDialog(this);
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        try
        {
            // A new manager is made on every start, and onStop destroys it, so each visible period
            // of the screen has its own manager.
            billingHelper = new BillingManager(this, this);

            int errorCode = billingHelper.startSetup();
            // A negative code means setup failed, and the toast joins the failure text, the label
            // and the number; for example, a code of -1 ends the message with "-1". The stored
            // flags are still loaded and shown below.
            if (errorCode < 0)
            {
                Toast.makeText(this,
                        getResources().getString(R.string.billing_setup_failed)
                                + getResources().getString(R.string.error_code_label)
                                + errorCode,
                        Toast.LENGTH_LONG)
                        .show();
            }

            monthlySubscribed = BillingManager.isMonthlySubscribed(this);
            yearlySubscribed = BillingManager.isYearlySubscribed(this);
            updateSubscriptionViews();
        }
        catch (RuntimeException e)
        {
            // A RuntimeException from construction, setup or the flag reads skips the rest of the
            // block, so the rows keep whatever they showed before. If the constructor throws on
            // the first start, billingHelper is left null.
            Toast.makeText(this,
                    R.string.billing_setup_failed,
                    Toast.LENGTH_LONG)
                    .show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The null check covers an onStop that follows an onStart whose constructor threw before
        // billingHelper was assigned.
        if (billingHelper != null)
            billingHelper.destroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        final int id = item.getItemId();

        // Only these two ids open another screen. Any other item just closes the drawer, and
        // returning true marks the item as handled.
        if (id == R.id.imageAnalysis)
            IntentHelper.openImageAnalysis(this);
        else if (id == R.id.vectorize)
            IntentHelper.openVectorize(this);

        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
