/*
 * Empty subclass that hands WeChat login callbacks to the inherited handler.
 */
package cn.mivetia.fruit.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity{}
