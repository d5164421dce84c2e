// Stand-in for the uni-app runtime's module base: the host sets mUniSDKInstance before it calls a module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniModule {
    public AbsSDKInstance mUniSDKInstance;
}
