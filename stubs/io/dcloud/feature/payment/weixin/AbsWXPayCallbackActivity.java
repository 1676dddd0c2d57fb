/*
 * Stand-in for DCloud's WeChat Pay callback base, which no registry serves. Billing is not
 * rebuilt: whatever WeChat's intent says, the activity answers unpaid and closes.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXPayCallbackActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
