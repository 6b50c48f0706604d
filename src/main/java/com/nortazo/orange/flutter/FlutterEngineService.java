/*
 * Builds and caches a Flutter engine for the chatbot. init reads the cached setting and only then
 * calls initChatbot. initChatbot starts Dart at the given route and collects chatbot, language and
 * theme settings into one map. It pushes that map over the com.nortazo.orange channel and answers
 * later calls asking for it or asking to open a book. The engine goes into FlutterEngineCache
 * under FLUTTER_ENGINE_ID_CHATBOT, and any failure is logged and swallowed.
 */
package com.nortazo.orange.flutter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.nortazo.orange.MyActivityTracker;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.LangService;
import com.nortazo.orange.service.OpenBookService;
import com.nortazo.orange.service.ThemeService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterEngineService {
    /**
     * Single shared instance; the class keeps no fields of its own.
     */
    private static final FlutterEngineService INSTANCE = new FlutterEngineService();

    public static FlutterEngineService getInstance() {
        return INSTANCE;
    }

    public static final String ROUTE_CHATBOT = "/";

    public static final String FLUTTER_ENGINE_ID_CHATBOT = "chatbot_flutter_engine_id";

    public static final String METHOD_SEND_PARAMS = "sendParams";
    public static final String METHOD_OPEN_BOOK_DETAIL = "openBookDetail";
    public static final String METHOD_GET_PARAMS = "getParams";

    public static final String METHOD_ARG_BOOKID = "bookId";

    /**
     * Does nothing when the Flutter engine setting is off, and a failure while reading that
     * setting is logged rather than thrown.
     */
    public void init(Context context) {
        try {
            boolean flutterEnabled = ConfigCacheService.getSettingEnableFlutterEngine();
            if (flutterEnabled) {
                initChatbot(context, ROUTE_CHATBOT);
                return;
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void initChatbot(Context context, String initRoute) {
        try {
            // The route must be set before executeDartEntrypoint, because the initial route is
            // read when Dart starts.
            FlutterEngine flutterEngine = new FlutterEngine(context);
            flutterEngine.getNavigationChannel().setInitialRoute(initRoute);
            flutterEngine.getDartExecutor().executeDartEntrypoint(
                    DartExecutor.DartEntrypoint.createDefault()
            );

            Boolean chatbotEnable = ConfigCacheService.getSettingEnableChatbot();
            // unboxing fails when the setting is unset
            chatbotEnable.booleanValue();

            // The handler below captures this map, so getParams replies carry the values as they
            // were at init, not the current settings.
            Map<String, Object> params = new HashMap<>();
            params.put(FlutterEngineConst.CHATBOT_ENABLE, chatbotEnable);
            params.put(FlutterEngineConst.CHATBOT_ENABLE_LLM, ConfigCacheService.getSettingChatbotEnableLLM());
            params.put(FlutterEngineConst.CHATBOT_TOPK, ConfigCacheService.getSettingChatbotTopK());
            params.put(FlutterEngineConst.CHATBOT_ENABLE_RECOMMENDATION_PLUS, ConfigCacheService.getSettingChatbotEnableRecommendationPlus());
            params.put(FlutterEngineConst.CHATBOT_RECOMMENDATION_TOP_K, ConfigCacheService.getSettingChatbotRecommendationTopK());
            params.put(FlutterEngineConst.APP_LANG, LangService.getInstance().getLang().name());
            params.put(FlutterEngineConst.APP_IS_DARK_MODE, ThemeService.getInstance().getNightMode());

            MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),  "com.nortazo.orange");
            channel.setMethodCallHandler((call, result) -> {
                if (call.method.equals(METHOD_OPEN_BOOK_DETAIL)) {
                    // The book opens in whichever activity is in front when the call arrives, and
                    // the reply carries no value.
                    String bookId = call.argument(METHOD_ARG_BOOKID);
                    Activity currentActivity = MyActivityTracker.getCurrentActivity();
                    OpenBookService.getInstance().openBook(currentActivity, bookId);
                    result.success(null);
                } else if (call.method.equals(METHOD_GET_PARAMS)) {
                    result.success(params);
                } else {
                    // Unknown methods get notImplemented, so the Dart caller receives a
                    // missing-method result.
                    result.notImplemented();
                }
            });
            // The same map is also available on demand through getParams.
            channel.invokeMethod(METHOD_SEND_PARAMS, params);

            // The engine is cached last, so an exception in any earlier step leaves nothing stored
            // under this id.
            FlutterEngineCache.getInstance().put(FLUTTER_ENGINE_ID_CHATBOT, flutterEngine);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
