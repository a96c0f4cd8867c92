/*
 * Tests the full image upload path. A page call on "nativeApp" starts UploadImageActivity, whose
 * chooser and picker are answered by hand. Its result is forwarded to MainActivity and read back
 * through pageCallback. A local HttpServer on an ephemeral port stands in for the upload URL and
 * records what it receives in body. startServer and stopServer run around every test, so status
 * and body start fresh each time.
 */
package com.syvania.wapp;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UploadImageActivityTest {
    private static final Uri IMAGE = Uri.parse("content://media/images/1");
    private HttpServer server;
    /**
     * The test can change this code before uploading to make the server answer with an error.
     */
    private int status = 200;
    /**
     * Stays null until a request arrives, which lets a test prove that no upload was sent.
     */
    private String body;
    private MainActivity main;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            // Body bytes are decoded as ISO-8859-1, which maps each byte to one char.
            // getBytes(ISO_8859_1) later restores the JPEG bytes exactly.
            body = exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            // The length 7 is the byte length of the JSON written next.
            exchange.sendResponseHeaders(status, 7);
            exchange.getResponseBody().write("{\"n\":1}".getBytes());
            exchange.close();
        });
        server.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // From the page's call on nativeApp: chooses the dialog's item (0 documents, 1 camera), answers the picker it
    // starts, hands the answer to MainActivity and returns what the page's callback gets
    private String upload(boolean crop, int item, int resultCode, Intent result) throws Exception {
        MyJavascriptInterface nativeApp = (MyJavascriptInterface) shadowOf(main.mWebView).getJavascriptInterface("nativeApp");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
        if (crop) {
            nativeApp.uploadImageNeedCrop("onUpload", url, "file");
        } else {
            nativeApp.uploadImage("onUpload", url, "file");
        }
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The upload activity is built from the exact intent main started, so its extras carry the
        // callback, URL, field name and crop flag.
        UploadImageActivity upload = Robolectric.buildActivity(UploadImageActivity.class, request).setup().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // A 40x20 PNG is registered at IMAGE before the item is clicked, so the document picker's
        // answer can be read through the content resolver.
        shadowOf(upload.getContentResolver()).registerInputStream(IMAGE, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowActivity.IntentForResult picker = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(item == 0 ? RequestCode.REQ_CODE_PickFromDocuments : RequestCode.REQ_CODE_PickFromCapture, picker.requestCode);
        shadowOf(upload).receiveResult(picker.intent, resultCode, result);
        // The upload runs on its own thread and finishes through runOnUiThread, so the loop idles
        // the main looper for up to 500 rounds of 10 ms until the activity is finishing.
        for (int i = 0; i < 500 && !upload.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(main).receiveResult(request, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        return MainActivityTest.pageCallback(main, "onUpload").toString();
    }

    // The size of the image uploaded as the file part "file"
    private String uploadedSize() throws Exception {
        assertTrue(body, body.startsWith("multipart/form-data; boundary="));
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"file\"; filename="));
        // The Content-Type line recorded above ends in "\n" only, so the first "\r\n\r\n" is the
        // end of the part headers, and the JPEG bytes start after it.
        byte[] file = body.substring(body.indexOf("\r\n\r\n") + 4).getBytes(ISO_8859_1);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
        return image.getWidth() + "x" + image.getHeight();
    }

    @Test
    public void pageUploadsAnImageFromDocuments() throws Exception {
        assertEquals("{data={\"n\":1}, status=success}", upload(false, 0, Activity.RESULT_OK, new Intent().setData(IMAGE)));
        assertEquals("40x20", uploadedSize());
    }

    @Test
    public void cameraImageIsCroppedToACentredSquare() throws Exception {
        // A 30x16 camera bitmap is cropped from the middle of its width to 16x16.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(30, 16, Bitmap.Config.ARGB_8888));
        assertEquals("{data={\"n\":1}, status=success}", upload(true, 1, Activity.RESULT_OK, photo));
        assertEquals("16x16", uploadedSize());
    }

    @Test
    public void cancelledPickerAndServerErrorAnswerFail() throws Exception {
        // A cancelled picker answers fail before any request, which assertNull(body) confirms.
        assertEquals("{errStr=用户取消, status=fail}", upload(false, 0, Activity.RESULT_CANCELED, null));
        assertNull(body);
        status = 500;
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The server's 500 is not a 2xx code, so the upload reports a failure that includes the
        // code.
        assertEquals("{errStr=上传失败(500), status=fail}", upload(false, 1, Activity.RESULT_OK, photo));
    }
}
