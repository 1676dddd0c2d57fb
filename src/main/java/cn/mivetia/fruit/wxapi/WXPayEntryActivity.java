/*
 * Empty subclass that hands WeChat Pay callbacks to the inherited handler.
 */
package cn.mivetia.fruit.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity{}
