// Stand-in for the uni-app runtime (not served by any registry): the base of a native module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {

    /**
     * Set by the host to the page instance that the module serves.
     */
    public UniSDKInstance mUniSDKInstance;
}
