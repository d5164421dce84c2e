/*
 * Checks, under Robolectric, that the app's manifest declares the two callback activities. It
 * starts each one through TbsHost.startActivity and checks that it ends finished with the expected
 * result code. It also checks that the installed package's name and version match BuildConfig.
 */
package com.ixraro.uniplugin.tbs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import net.bravania.fgrx.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void weChatStartsTheLoginCallbackWhichFinishes() throws Exception {
        assertEquals("{\"resultCode\":0,\"finished\":true}",
                TbsHost.startActivity(context, "net.bravania.fgrx.wxapi.WXEntryActivity"));
    }

    @Test
    public void weChatStartsThePayCallbackWhichAnswersUnpaid() throws Exception {
        // The pay callback is expected to set RESULT_CANCELED before finishing, so the unpaid
        // answer reaches the caller as that result code.
        assertEquals("{\"resultCode\":" + Activity.RESULT_CANCELED + ",\"finished\":true}",
                TbsHost.startActivity(context, "net.bravania.fgrx.wxapi.WXPayEntryActivity"));
    }

    @Test
    public void theManifestCarriesBuildConfigsIdentity() throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        assertEquals(BuildConfig.APPLICATION_ID, info.packageName);
        assertEquals(BuildConfig.VERSION_NAME, info.versionName);
        assertEquals(BuildConfig.VERSION_CODE, info.getLongVersionCode());
    }
}
