// Stand-in for the uni-app runtime's WeChat login callback (a sign-in service, not rebuilt here):
// it takes WeChat's answer and finishes.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
