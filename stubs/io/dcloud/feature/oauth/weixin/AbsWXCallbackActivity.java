/*
 * Stand-in for DCloud's WeChat sign-in callback base, which no registry serves. Sign-in is not
 * rebuilt: the activity takes the intent WeChat starts it with and closes.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXCallbackActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
