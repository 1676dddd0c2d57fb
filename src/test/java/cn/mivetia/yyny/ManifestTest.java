/*
 * Reads every public static field of Manifest.permission as a permission name and checks that the
 * package manager knows a permission by that name.
 */
package cn.mivetia.yyny;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest
{
    @Test
    public void everyPushPermissionIsDeclared() throws Exception
    {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (Field field : Manifest.permission.class.getFields())
        {
            String name = (String)field.get(null);
            // getPermissionInfo throws for an undeclared name, so one missing permission fails the
            // whole loop.
            assertEquals(name, pm.getPermissionInfo(name, 0).name);
        }
    }
}
