/*
 * Keys of the parameter map that FlutterEngineService sends to the chatbot's Dart side and returns
 * again for getParams.
 */
package com.nortazo.orange.flutter;

public final class FlutterEngineConst {
    public static final String CHATBOT_ENABLE = "CHATBOT_ENABLE";
    public static final String CHATBOT_ENABLE_LLM = "CHATBOT_ENABLE_LLM";
    public static final String CHATBOT_TOPK = "CHATBOT_TOPK";
    public static final String CHATBOT_ENABLE_RECOMMENDATION_PLUS = "CHATBOT_ENABLE_RECOMMENDATION_PLUS";
    public static final String CHATBOT_RECOMMENDATION_TOP_K = "CHATBOT_RECOMMENDATION_TOP_K";
    public static final String APP_LANG = "APP_LANG";
    public static final String APP_IS_DARK_MODE = "APP_IS_DARK_MODE";
}
