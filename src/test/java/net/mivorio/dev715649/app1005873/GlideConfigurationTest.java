/*
 * Checks that Glide's singleton, built on the first Glide.get from the application context,
 * decodes with PREFER_ARGB_8888. The format is read through reflection on Glide's declared
 * getDecodeFormat, so if that method is renamed or removed the test fails with
 * NoSuchMethodException instead of an assertion.
 */
package net.mivorio.dev715649.app1005873;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    /** The manifest's meta-data registers the module, so Glide's first get() applies ARGB_8888. */
    @Test
    public void glideInitialisesWithTheManifestModule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Glide glide = Glide.get(context);
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
