package jp.galnorex.kreader.android.epub.support;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util001.framework.init.AppStrings;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskWrapperTest {

    /** A log upload started with its parts one by one, not as an array, posts them under the log path. */
    @Test
    public void aTaskWorksOnTheArgumentsItIsStartedWith() throws Exception {
        util001.framework.init.TestTokens.give();
        app.sync.StoreFixture.start(RuntimeEnvironment.getApplication());
        new app.sync.LogUploadTask(RuntimeEnvironment.getApplication()).executeOnThreadPool("D00004", "detail").get(10, TimeUnit.SECONDS);
        HttpURLConnection posted = (HttpURLConnection) new URL(AppStrings.baseUrl + "/log/android/D00004/detail").openConnection();
        assertEquals(200, posted.getResponseCode());
    }
}
