/*
 * Tests the subscription plan screen, the dialog that asks for a plan, and the checks that decide
 * whether the user counts as paid. Products come from a JSON catalogue named by a system property.
 * A purchase never completes, so paid status comes only from a whitelist document or a recent
 * offline record that the test writes. The tests check the order and prices of the listed plans,
 * the whitelist membership text, the sign-in step before registering, and the cases where an old
 * offline record or an expired whitelist entry makes the user unpaid.
 */
package com.nortazo.orange.ui.activity.subscriptionplan;

import static com.nortazo.orange.AppRun.click;
import static com.nortazo.orange.AppRun.follow;
import static com.nortazo.orange.AppRun.run;
import static com.nortazo.orange.AppRun.runUntil;
import static com.nortazo.orange.AppRun.started;
import static com.nortazo.orange.AppRun.text;
import static com.nortazo.orange.AppRun.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nortazo.orange.AppRun;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.impl.TamarindFirebaseNewsSearchServiceImpl;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.setting.SettingActivity;
import com.nortazo.orange.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** The subscription plan: the billing stand-in's catalogue, always unpaid; the test alone whitelists. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPlanJobsTest {

    @Before
    public void setUp() throws Exception {
        // Two products, monthly and yearly, each with a name and a price string, written to a
        // temporary file.
        File catalogue = File.createTempFile("products", ".json");
        Files.write(catalogue.toPath(), ("{\"orange_month\": {\"name\": \"Monthly plan\", \"price\": \"$1.99\"},"
                + " \"orange_year\": {\"name\": \"Yearly plan\", \"price\": \"$19.90\"}}").getBytes());
        System.setProperty("orange.billing.products", catalogue.getPath());
        // The product details list is static and so shared by all tests in this class, so it is
        // cleared before each one.
        SubscriptionPlanActivity.subscriptionProductDetails.clear();
    }

    @After
    public void tearDown() {
        // SubscriptionPlanService.reset undoes any registered product or whitelist state left by
        // the test.
        AppRun.end();
        SubscriptionPlanService.reset();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void plansFromTheRemoteSettingAndAPurchaseThatEndsUnpaid() throws Exception {
        AppRun.data("/settings/store.json", "ann@example.com");
        AppRun.start(() -> ConfigCacheService.hasSettingKey("SETTING_PURCHASE_PROD"));
        // The block-ads row in settings is the way into the plan screen.
        click(AppRun.open(SettingActivity.class), R.id.layoutBlockAds);
        Activity plans = follow();
        runUntil(() -> text(plans).contains("Monthly plan"), 5);
        String text = text(plans);
        // The yearly plan is listed above the monthly plan, and the monthly price is shown.
        assertTrue(text, text.indexOf("Yearly plan") < text.indexOf("Monthly plan") && text.contains("$1.99"));

        RecyclerView list = plans.findViewById(R.id.recyclerView);
        // Row 0 is the first listed product, the yearly plan.
        list.getChildAt(0).findViewById(R.id.layoutProduct).performClick();
        run(1);
        // The purchase never completes, so the user stays unpaid and the screen text stays as it
        // was.
        assertFalse(SubscriptionPlanService.hasRegistered());
        assertEquals(text, text(plans));
    }

    @Test
    public void aWhitelistedEmailSeesItsMembership() throws Exception {
        AppRun.data("/settings/store.json", "ann@example.com");
        Map<String, Object> entry = new HashMap<>();
        // A fixed creation time, so the start date the membership line prints is always the same.
        entry.put("createdTime", 1_700_000_000_000L);
        // Expiry is seven days ahead, so the entry is still valid while the test runs.
        entry.put("expiredTime", System.currentTimeMillis() + Const.SEVEN_DAY);
        entry.put("note", "A gift from the library");
        // Whitelist entries are keyed by the user's email, the same address passed to AppRun.data.
        AppRun.offMain(() -> Tasks.await(FirebaseFirestore.getInstance().collection(TamarindFirebaseNewsSearchServiceImpl.USER_SUBSCRIPTION_PLAN_WHITELIST)
                .document("ann@example.com").set(entry)));
        AppRun.start(() -> ConfigCacheService.hasSettingKey("SETTING_PURCHASE_PROD"));
        // The whitelist is checked once the app has started, so the test waits for that check
        // before asking hasRegistered.
        runUntil(() -> SubscriptionPlanService.getInWhitelist().isPresent(), 5);
        assertTrue(SubscriptionPlanService.hasRegistered());

        Activity plans = AppRun.open(SubscriptionPlanActivity.class);
        runUntil(() -> text(plans).contains("A gift from the library"), 5);
        assertTrue(text(plans), text(plans).contains("Your membership runs from 2023-11-14 to "));
    }

    @Test
    public void theRequiredPlanDialogAsksToSignInFirst() throws Exception {
        // No email is given here, so the app starts with no signed-in user.
        AppRun.data("/settings/store.json", null);
        MainActivity main = AppRun.start(() -> ConfigCacheService.hasSettingKey("SETTING_PURCHASE_PROD"));
        // Posting this event shows the required-plan dialog, whose Register button is clicked
        // next.
        EventBusUtils.post(new OnSubscriptionPlanRequiredEvent(null, null));
        run(0.5);
        click(main, R.id.layoutRegister);
        assertEquals("Please sign in first", toast());
        // Without a user, Register shows a toast and opens LoginActivity instead of the plan
        // screen.
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());

        // Once signed in with a Google credential, the same Register click opens
        // SubscriptionPlanActivity.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("ann@example.com", null));
        click(main, R.id.layoutRegister);
        assertEquals(SubscriptionPlanActivity.class.getName(), started().getComponent().getClassName());
    }

    /** The gates answer unpaid: an offline record past two days, an expired whitelist entry. */
    @Test
    public void theGatesAnswerUnpaid() throws Exception {
        AppRun.data("/settings/store.json", "ann@example.com");
        StateRepository repository = new StateRepository(RuntimeEnvironment.getApplication());
        RealmState offline = new RealmState("SUBSCRIPTION_PLAN_IN_OFFLINE", "orange_month");
        // One minute inside the two-day limit, the offline record still counts as paid.
        offline.setTime(System.currentTimeMillis() - Const.TWO_DAY + 60_000);
        repository.save(offline);
        assertTrue(SubscriptionPlanService.hasRegistered());
        // One minute past two days, the same record no longer counts.
        offline.setTime(System.currentTimeMillis() - Const.TWO_DAY - 60_000);
        repository.save(offline);
        assertFalse(SubscriptionPlanService.hasRegistered());

        Map<String, Object> expired = new HashMap<>();
        // An expiry one second in the past makes the whitelist entry expired.
        expired.put("expiredTime", System.currentTimeMillis() - 1000);
        AppRun.offMain(() -> Tasks.await(FirebaseFirestore.getInstance().collection(TamarindFirebaseNewsSearchServiceImpl.USER_SUBSCRIPTION_PLAN_WHITELIST)
                .document("ann@example.com").set(expired)));
        // The whitelist check is run directly here, and it drops the expired entry, leaving the
        // user unpaid.
        SubscriptionPlanService.getInstance(RuntimeEnvironment.getApplication()).doCheckInSubscriptionWhitelist();
        run(0.5);
        assertEquals(Optional.empty(), SubscriptionPlanService.getInWhitelist());
        assertFalse(SubscriptionPlanService.hasRegistered());
    }
}
