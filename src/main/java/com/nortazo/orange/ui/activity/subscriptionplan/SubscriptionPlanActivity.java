/*
 * Displays the subscription products a user can buy, with a payment notice and the user's avatar,
 * and reacts to billing events delivered on the main thread through the event bus. On each resume
 * it asks the billing service for the current plan. An OnInitSubscriptionProductsEvent starts the
 * load: the product list is read from remote settings and one product-detail request is sent per
 * entry. Each successful response arrives as an OnLoadedSubscriptionProductDetailEvent, and the
 * collected details are turned into sorted list items once every configured product has answered.
 * The static lists and adapter are shared across activity instances. A background check may also
 * show a whitelist bottom sheet.
 */
package com.nortazo.orange.ui.activity.subscriptionplan;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserSubscriptionPlanWhitelist;
import com.nortazo.orange.model.event.OnBillingPurchaseErrorEvent;
import com.nortazo.orange.model.event.OnBillingResultErrorEvent;
import com.nortazo.orange.model.event.OnInitSubscriptionProductsEvent;
import com.nortazo.orange.model.event.OnLoadedSubscriptionProductDetailEvent;
import com.nortazo.orange.model.event.OnNoPurchaseHistoryEvent;
import com.nortazo.orange.model.event.OnPurchaseBuyEvent;
import com.nortazo.orange.model.subscriptionplan.BillingEnv;
import com.nortazo.orange.model.subscriptionplan.SubscriptionProductItem;
import com.nortazo.orange.model.subscriptionplan.SubscriptionProductRemoteConfig;
import com.nortazo.orange.service.BillingService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.subscriptionplan.listview.SubscriptionProductItemAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubscriptionPlanActivity extends NoInternetBarActivity {
    private Activity activity;

    private FloatingActionButton btnClose;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private NestedScrollView layoutSubscriptionParent;
    private TextView txtIntroduction;
    private TextView txtPaymentNote;
    private ImageView imageViewAvatar;

    /**
     * Static, so it outlives the activity; initDataList replaces it on every onCreate before
     * showResult can use it.
     */
    private static SubscriptionProductItemAdapter recyclerViewAdapter;
    /**
     * Static item list given to the adapter; initSubscriptionPlan clears and refills it, and
     * showResult hands it to the adapter again.
     */
    private static List<SubscriptionProductItem> dataList = new ArrayList<>();
    private RecyclerView recyclerView;

    private BillingService billingService = BillingService.getInstance();

    /**
     * Replaced by getProductList with the parsed remote config; its size is the number of detail
     * responses onMessageEvent waits for before building the list.
     */
    private List<SubscriptionProductRemoteConfig> subscriptionProductRemoteConfigs =
            new LinkedList<>();
    /**
     * Within this class entries are only added, deduplicated by product id, and the list is
     * static, so details loaded on an earlier visit are still here on the next one.
     */
    public static List<ProductDetails> subscriptionProductDetails = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // try hide App bar
        getSupportActionBar().hide();
        // 布局应用
        setContentView(R.layout.activity_subscription_plan);

        // Kept in a field because the event handlers and the whitelist thread need the activity
        // after onCreate returns.
        activity = this;
        setAdjustMarginBottom(false);
        // Everything below depends on the layout set just above, since init looks up its views by
        // id.
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, @Nullable Bundle savedInstanceState) {
        btnClose = activity.findViewById(R.id.btnClose);
        imageViewAvatar = activity.findViewById(R.id.imageViewAvatar);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        layoutSubscriptionParent = activity.findViewById(R.id.layoutSubscriptionParent);
        txtIntroduction = activity.findViewById(R.id.txtIntroduction);
        txtPaymentNote = activity.findViewById(R.id.txtPaymentNote);

        initPaymentNote();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });
        // 用户登录图像
        checkLoginAvatar(activity);

        // Must run before showResult, because showResult's non-empty branch uses recyclerView and
        // recyclerViewAdapter, which are created here.
        initDataList(activity);
        // If details were cached by an earlier visit the list appears at once; otherwise the
        // content is hidden while the spinner set by initDataList keeps spinning.
        showResult(activity, false);
        checkSubscriptionPlanWhiteList();
        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    /**
     * Builds the HTML for the introduction and the payment note from named string resources,
     * looked up through the main activity instance.
     */
    private void initPaymentNote() {
        String introductionContent = "";
        String noticeTop =
                new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(
                        "title_subscription_plan_notice_top");
        String noticeBottom =
                new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(
                        "title_subscription_plan_notice_bottom");
        String noticeBankTransfer =
                new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(
                        "title_subscription_plan_notice_bank_transfer");
        String noticeContent = "";
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            noticeContent = noticeBottom;
        } else {
            noticeContent = noticeBankTransfer + "<br>" + noticeBottom;
        }
        // The top notice is a format template, and its placeholder receives the maximum discount
        // percentage from cached settings.
        introductionContent = String.format(noticeTop,
                                            ConfigCacheService.getSettingMaxPercentDiscount());
        txtIntroduction.setText(Html.fromHtml(introductionContent, Html.FROM_HTML_MODE_COMPACT));
        txtPaymentNote.setText(Html.fromHtml(noticeContent, Html.FROM_HTML_MODE_COMPACT));
        // Without a movement method, links inside the HTML note would show but not respond to
        // taps.
        txtPaymentNote.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Chooses between the empty state and the product list, based only on whether any product
     * details have been cached. isFailure true is passed once loading has ended: with no details
     * it shows the no-data text and hides the spinner. With false and no details, only the content
     * is hidden, so the spinner stays as it was.
     */
    private void showResult(Activity activity, boolean isFailure) {
        if (CollectionUtils.isEmpty(subscriptionProductDetails)) {
            if (isFailure) {
                txtNoData.setVisibility(View.VISIBLE);
                progressSearchResult.setVisibility(View.GONE);
            }
            layoutSubscriptionParent.setVisibility(View.GONE);
        } else {
            // The adapter is rebound to dataList, which initSubscriptionPlan may just have
            // refilled.
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled pool keeps view holders bound to the old items from being
            // reused for the rebuilt list.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            if (isFailure) {
                txtNoData.setVisibility(View.GONE);
                progressSearchResult.setVisibility(View.GONE);
            }

            // The spinner is hidden whenever there are details, whatever isFailure says.
            progressSearchResult.setVisibility(View.GONE);
            layoutSubscriptionParent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the field this.activity rather than the parameter. A grid with one column gives a plain
     * vertical list.
     */
    private void initDataList(Activity activity) {
        recyclerView = this.activity.findViewById(R.id.recyclerView);
        NoCrashGridLayoutManager gridLayoutManager =
                new NoCrashGridLayoutManager(this.activity, 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Adding the adapter of the subclass to the recycler view.
        recyclerViewAdapter = new SubscriptionProductItemAdapter(this.activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        // Visible from the start; only showResult hides it.
        progressSearchResult.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the current user's photo, circle-cropped, with default_image on load error or null.
     * Without a photo URL it shows a round letter badge from the first character of the name,
     * colored from the user id. An empty name makes charAt throw; the nested catches log each
     * failure so the screen still opens, and with no user nothing is shown.
     */
    private void checkLoginAvatar(Activity activity) {
        try {
            User currentUser = UserService.getInstance().getCurrentUser();
            if (currentUser != null) {
                String photoUrl = currentUser.getPhotoUrl();
                if (photoUrl != null) {
                    try {
                        RequestBuilder<Drawable> transform =
                                Glide.with(activity.getApplicationContext())
                                     .load(photoUrl)
                                     .transform(new CircleCrop());

                        transform.apply(GlideConst.defaultRequestOptions())
                                 .error(R.drawable.default_image)
                                 .fallback(R.drawable.default_image)
                                 .into(imageViewAvatar);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                } else {
                    try {
                        String firstAlphabet = String.valueOf(currentUser.getName().charAt(0));
                        int color =
                                ColorGenerator.MATERIAL.getColor(currentUser.getId());
                        TextDrawable drawableRound = TextDrawable.builder()
                                                                 .buildRound(firstAlphabet,
                                                                             color);
                        imageViewAvatar.setImageDrawable(drawableRound);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on every resume. The billing service's replies reach this activity only as events.
     */
    private void getPurchaseHistory() {
        billingService.getCurrentSubscriptionPlan();
    }

    /**
     * With the settings key SETTING_PURCHASE_PROD absent it returns with no event and no state
     * change. The setting value is turned back into JSON and parsed so an untyped setting object
     * becomes a typed config list. One detail request is sent per config entry, and each carries
     * registerProductId so the later event can mark the registered product.
     */
    private void getProductList(Activity activity, Optional<String> registerProductId) {
        try {
            String purchaseConfigKey = "SETTING_PURCHASE_" + BillingEnv.PROD.name();
            if (!ConfigCacheService.hasSettingKey(purchaseConfigKey)) {
                return;
            }
            Object geSettingValue = ConfigCacheService.getSettingValue(purchaseConfigKey);

            String json = JsonUtils.objectToJson(geSettingValue);
            subscriptionProductRemoteConfigs =
                    JsonUtils.jsonToObject(json,
                                           new TypeToken<List<SubscriptionProductRemoteConfig>>() {
                                           });
            for (SubscriptionProductRemoteConfig subProdReConf : subscriptionProductRemoteConfigs) {
                String productId = subProdReConf.getId();
                String productType = subProdReConf.getType();

                billingService.getProductDetail(productId,
                                                productType,
                                                new ProductDetailsResponseListener() {
                                                    @Override
                                                    public void onProductDetailsResponse(
                                                            BillingResult billingResult,
                                                            List<ProductDetails> productDetailsList) {
                                                        // An OK response is forwarded as an event instead of
                                                        // being handled here, so the list is built in the
                                                        // main-thread event handler.
                                                        if (billingResult.getResponseCode() ==
                                                                BillingResponseCode.OK) {
                                                            EventBusUtils.post(
                                                                    new OnLoadedSubscriptionProductDetailEvent(
                                                                            productDetailsList,
                                                                            registerProductId));
                                                        } else {
                                                            // Any other response code posts the error event and
                                                            // shows the finished-but-empty state, or the cached
                                                            // list if details already exist.
                                                            EventBusUtils.post(
                                                                    new OnBillingResultErrorEvent(
                                                                            billingResult));
                                                            showResult(activity, true);
                                                        }
                                                    }
                                                });
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            // Parse or request failures become an error event carrying a string-resource name and
            // a toast type.
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error",
                                                               CuteToast.ERROR));
        }
    }

    /**
     * Turns product details into list items ordered by the weight from remote config, then shows
     * them. Collectors.toMap throws on a duplicate config id, and the comparator throws for a
     * product id missing from the map. Either case lands in the outer catch, which posts the error
     * event instead of showing a list.
     */
    private void initSubscriptionPlan(Activity activity,
            List<SubscriptionProductRemoteConfig> subscriptionProductRemoteConfigs,
            List<ProductDetails> productDetails,
            Optional<String> registerProductId) {
        try {
            Map<String, Integer>
                    mapRemoteConfigWeight =
                    subscriptionProductRemoteConfigs.stream()
                                                    .collect(Collectors.toMap(
                                                            SubscriptionProductRemoteConfig::getId,
                                                            SubscriptionProductRemoteConfig::getWeight));
            // Sorted by ascending weight; for example weights A=2 and B=1 give the order B, A.
            List<ProductDetails>
                    sortedByWeightList =
                    productDetails.stream()
                                  .sorted((productDetails1, productDetails2) -> {
                                      return mapRemoteConfigWeight.get(
                                                                          productDetails1.getProductId())
                                                                  .compareTo(
                                                                          mapRemoteConfigWeight.get(
                                                                                  productDetails2.getProductId()));
                                  }).collect(Collectors.toCollection(LinkedList::new));

            // 顯示方案     start ---------------------------------------------------
            dataList.clear();
            // Each item has its own try, so one malformed product is logged and skipped while the
            // rest are still listed.
            for (int index = 0; index < sortedByWeightList.size(); index++) {
                try {
                    ProductDetails productDetailItem = sortedByWeightList.get(index);
                    // Products whose id has no remote config entry are left out of the list.
                    if (mapRemoteConfigWeight.containsKey(productDetailItem.getProductId())) {
                        SubscriptionProductItem subscriptionProductItem =
                                new SubscriptionProductItem();
                        subscriptionProductItem.setId(productDetailItem.getProductId());
                        subscriptionProductItem.setProduct(productDetailItem);
                        subscriptionProductItem.setName(productDetailItem.getName());
                        subscriptionProductItem.setDescription(
                                productDetailItem.getDescription());
                        subscriptionProductItem.setType(productDetailItem.getProductType());
                        // The shown price is the first pricing phase of the first subscription
                        // offer. A product with no offers or phases throws here and is skipped by
                        // the inner catch.
                        subscriptionProductItem.setFormattedPrice(
                                ((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) productDetailItem.getSubscriptionOfferDetails()
                                                                                                                           .get(
                                                                                                                                   0)).getPricingPhases()
                                                                                                                                       .getPricingPhaseList()
                                                                                                                                       .get(
                                                                                                                                               0)).getFormattedPrice());
                        // Marked registered only when an id was supplied and it equals this
                        // product's id.
                        subscriptionProductItem.setRegistered(
                                registerProductId.isPresent() &&
                                        registerProductId.get()
                                                         .equals(productDetailItem.getProductId()));
                        // The first offer's token is stored with the item; onMessageEvent for
                        // OnPurchaseBuyEvent passes it to the billing flow.
                        subscriptionProductItem.setOfferToken(
                                ((ProductDetails.SubscriptionOfferDetails) productDetailItem.getSubscriptionOfferDetails()
                                                                                                     .get(
                                                                                                             0)).getOfferToken());
                        subscriptionProductItem.setWeight(
                                mapRemoteConfigWeight.get(
                                        productDetailItem.getProductId()));
                        dataList.add(subscriptionProductItem);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
            // 顯示方案     end -----------------------------------------------------
            showResult(activity, true);
        } catch (Exception e) {
            // Reached by the map or sort failures described on initSubscriptionPlan; the list
            // keeps whatever dataList held before.
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error",
                                                               CuteToast.ERROR));
        }
    }

    /**
     * Does nothing without a signed-in user, or when the service reports no whitelist entry.
     * Otherwise the whitelist record is fetched by email on a new thread so the lookup stays off
     * the main thread, and the sheet is shown only when the record has an expiry time.
     */
    private void checkSubscriptionPlanWhiteList() {
        try {
            if (UserService.getInstance().getCurrentUser() == null) {
                return;
            }
            // Copied into a final local so the anonymous Runnable can capture it.
            final String email = UserService.getInstance().getCurrentUser().getEmail();
            if (SubscriptionPlanService.getInWhitelist().isPresent()) {
                Thread tThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UserSubscriptionPlanWhitelist subscriptionPlanWhitelist =
                                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                                     .getInSubscriptionPlanWhitelist(
                                                             email);
                            if (subscriptionPlanWhitelist != null &&
                                    subscriptionPlanWhitelist.getExpiredTime() != null) {
                                Long createdTime = subscriptionPlanWhitelist.getCreatedTime();
                                Long expiredTime = subscriptionPlanWhitelist.getExpiredTime();
                                String note = subscriptionPlanWhitelist.getNote();
                                // The dialog receives the created time, the expiry time and the
                                // note, each of which it may replace with a dash.
                                SubscriptionPlanWhitelistBottomDialog bottomSheetDialogFragment =
                                        new SubscriptionPlanWhitelistBottomDialog(
                                                SubscriptionPlanActivity.this.activity,
                                                createdTime,
                                                expiredTime,
                                                note);
                                bottomSheetDialogFragment.show(
                                        ((FragmentActivity) SubscriptionPlanActivity.this.activity).getSupportFragmentManager(),
                                        "planWhitelistBottomDialog");
                            }
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });
                tThread.start();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events posted while the activity is stopped are not
        // delivered to it.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the flow, so returning from the billing screen reloads the plan
        // state.
        getPurchaseHistory();
    }

    /**
     * MAIN thread mode delivers the event on the main thread, where the list views can be updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoadedSubscriptionProductDetailEvent event) {
        // An empty or null detail list is ignored entirely.
        if (!CollectionUtils.isEmpty(event.getProductDetails())) {
            for (ProductDetails productDetail : event.getProductDetails()) {
                // Skips ids already cached, so repeated responses or revisits do not duplicate
                // entries.
                if (subscriptionProductDetails.stream()
                                              .noneMatch(item -> item.getProductId()
                                                                     .equals(productDetail.getProductId()))) {
                    subscriptionProductDetails.add(productDetail);
                }
            }

            // Waits until there is one distinct detail per config entry. With three configs, the
            // first two responses leave sizes 1 and 2 and return here; the third builds the list.
            // On a later visit all three are already cached, so the first response builds it at
            // once.
            if (CollectionUtils.isEmpty(subscriptionProductDetails) ||
                    (subscriptionProductDetails.size() != subscriptionProductRemoteConfigs.size())) {
                return;
            }
            initSubscriptionPlan(activity,
                                 subscriptionProductRemoteConfigs,
                                 subscriptionProductDetails,
                                 event.getRegisterProductId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnInitSubscriptionProductsEvent event) {
        // The registered id is stored with the service before the product list is requested with
        // it.
        SubscriptionPlanService.setRegisteredProduct(event.getRegisteredProductId());
        getProductList(activity, event.getRegisteredProductId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPurchaseBuyEvent event) {
        // The buy event carries the item built in initSubscriptionPlan; its product and offer
        // token start the purchase flow, with this activity as host.
        billingService.launchBillingFlow(event.getPurchaseItem().getProduct(),
                                         event.getPurchaseItem().getOfferToken(),
                                         activity);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNoPurchaseHistoryEvent event) {
        // With no cached details this only hides the content, leaving the spinner visible; with
        // cached details it shows them.
        showResult(activity, false);
    }
}
