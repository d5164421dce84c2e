package net.bravania.fgrx.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信登录服务(此类存放在包名.wxapi包)
 */
public class WXEntryActivity extends AbsWXCallbackActivity{}
