package net.bravania.fgrx.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

 /**
 * 微信支付服务(此类存放在包名.wxapi包)
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
