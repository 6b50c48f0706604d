package com.nortazo.orange.model.webpub;

/**
 * 由于expandables 会在后序阶段被注入链接，
 * 用于区别开线上、本地化链接
 */
public class SelfLink extends Link{
}
