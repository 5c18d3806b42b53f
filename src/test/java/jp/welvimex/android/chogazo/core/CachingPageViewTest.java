/*
 * Tests CachingPageView with an anonymous subclass. Its openStream serves an in-memory 400×200 PNG
 * under key "p1" and throws FileNotFoundException for any other key, readInfo returns null, and
 * close does nothing. The test reads the size with getInfo, decodes at width 100, and expects a
 * missing key to surface as a MessageException. PageViewTest reuses the png helper.
 */
package jp.welvimex.android.chogazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import errors.MessageException;
import image.pipeline.Size;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A page image is measured once and decoded to the size a request asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class CachingPageViewTest {

    /**
     * Encodes a width × height RGB image with ImageIO. TYPE_INT_RGB starts zero-filled, so the
     * picture is all black.
     */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void decodesAPageToTheRequestedWidth() throws Exception {
        final byte[] page = png(400, 200);
        CachingPageView images = new CachingPageView() {
            @Override
            public InputStream openStream(String key) throws IOException {
                if (!key.equals("p1")) {
                    throw new FileNotFoundException(key);
                }
                return new ByteArrayInputStream(page);
            }

            @Override
            protected Size readInfo(String id) {
                // With readInfo answering null, the test expects getInfo to take the size from the
                // stream, giving the PNG's own 400×200.
                return null;
            }

            @Override
            public void close() {
            }
        };

        Size size = images.getInfo("p1");
        assertEquals(400, size.width);
        assertEquals(200, size.height);

        ImageLoader.RequestOptions options = new ImageLoader.RequestOptions();
        options.width = 100;
        Bitmap bitmap = images.getBitmap("p1", options, null);
        assertEquals(100, bitmap.getWidth());
        // Only the width is requested, so the aspect ratio is kept: 400 / 100 = 4, and 200 / 4 =
        // 50.
        assertEquals(50, bitmap.getHeight());

        try {
            images.getBitmap("missing", options, null);
            throw new AssertionError("a missing page is reported");
        } catch (MessageException e) {
            // The failure must come back as MessageException whose message contains the requested
            // key.
            assertTrue(e.message, e.message.contains("missing"));
        }
    }
}
