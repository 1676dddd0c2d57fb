/*
 * Checks that the two activities WeChat starts by class name in package cn.mivetia.fruit are
 * declared, exported and close as soon as they are set up, and that the pay one also returns a
 * canceled result. Each test passes only the class name to startByName, which holds all the shared
 * checks.
 */
package cn.mivetia.fruit.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WeChat starts the callbacks by these names in the app cn.mivetia.fruit.
 */
@RunWith(RobolectricTestRunner.class)
public class WXCallbackTest
{
    private Activity startByName(String name) throws Exception
    {
        // getActivityInfo throws when no activity by this name is declared, so an undeclared name
        // fails the test before any assertion runs.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName("cn.mivetia.fruit", name), 0);
        // It must be exported because another app starts it.
        assertTrue(info.exported);
        // The class comes from info.name, the declared entry, so that class must exist and extend
        // Activity; setup runs create, start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name)
                .asSubclass(Activity.class)).setup().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void signInCallbackStartsAndFinishes() throws Exception
    {
        startByName("cn.mivetia.fruit.wxapi.WXEntryActivity");
    }

    @Test
    public void payCallbackAnswersUnpaid() throws Exception
    {
        Activity pay = startByName("cn.mivetia.fruit.wxapi.WXPayEntryActivity");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
    }
}
