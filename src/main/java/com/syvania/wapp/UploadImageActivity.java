/*
 * Lets the user pick an image from documents or take a photo, optionally crops it to a centred
 * square, encodes it as JPEG, posts it to an upload URL and returns a JSON answer to whoever
 * started the activity. onCreate reads the request extras and shows a two-item chooser. The chosen
 * picker's answer arrives in onActivityResult, which decodes, crops and compresses the image and
 * then runs upload on a background thread. upload hops back to the UI thread, and every path ends
 * in postResult, which sets the result and finishes. Failures are reported as status "fail" with
 * an errStr, not as a different result code.
 */
package com.syvania.wapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class UploadImageActivity extends Activity {
    /**
     * Set once in onCreate and only read afterwards; jsCallback goes back unchanged with every
     * result so the caller can route the answer to the page.
     */
    private String jsCallback;
    private String uploadUrl;
    private String fieldName;
    private boolean crop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent reqIntent = getIntent();
        jsCallback = reqIntent.getStringExtra("js_callback");
        uploadUrl = reqIntent.getStringExtra("upload_url");
        fieldName = reqIntent.getStringExtra("field_name");
        crop = reqIntent.getBooleanExtra("crop", false);
        // Cancelling the chooser reports a failure, so the caller gets an answer even when no
        // picker is ever started.
        new AlertDialog.Builder(this)
                .setItems(new String[]{"从相册选择", "拍照"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped item's index: 0 opens a document picker limited to
                        // image types, and anything else starts the camera.
                        if (which == 0) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            startActivityForResult(intent, RequestCode.REQ_CODE_PickFromDocuments);
                        } else {
                            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), RequestCode.REQ_CODE_PickFromCapture);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        postFail("用户取消");
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed picker is reported as a user cancel before data is touched, since
        // data may then be null.
        if (resultCode != Activity.RESULT_OK) {
            postFail("用户取消");
            return;
        }
        Bitmap bitmap = null;
        // Any exception while reading, such as missing data or extras, leaves bitmap null, so it
        // is reported as a read failure below.
        try {
            if (requestCode == RequestCode.REQ_CODE_PickFromDocuments) {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // decodeStream returns null for bytes it cannot decode, which also ends in a read
                // failure.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } else {
                // Without an output URI, the capture intent returns its photo as a Bitmap in the
                // "data" extra.
                bitmap = (Bitmap) data.getExtras().get("data");
            }
        } catch (Exception e) {
        }
        if (bitmap == null) {
            postFail("图片读取失败");
            return;
        }
        if (crop) {
            // The square side is the shorter edge, taken from the middle of the longer one: for
            // 30x16, size is 16, x is (30-16)/2 = 7 and y is 0, which gives a 16x16 image.
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final byte[] image = jpeg.toByteArray();
        // The network call runs off the main thread, which Android does not allow to do network
        // I/O; the activity stays open until upload posts its result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(image);
            }
        }).start();
    }

    // Posts the image as multipart/form-data, one file part named fieldName
    private void upload(byte[] image) {
        // Gson turns this map into a flat JSON object; it holds either "status" and "data", or
        // "status" and "errStr".
        Map<String, String> output = new HashMap<>();
        try {
            // The boundary varies per request with the current time in milliseconds.
            String boundary = "----wapp" + System.currentTimeMillis();
            HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            // Writes one part: the boundary line, the part headers, a blank line, the raw JPEG
            // bytes, and then the closing boundary marked by its trailing "--".
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName
                    + "\"; filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            out.write(image);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Any 2xx code counts as success: 201/100 is 2, while 500/100 is 5, which makes a
            // failure that includes the code.
            if (code / 100 == 2) {
                // The "\\A" delimiter makes next() return the whole body at once; an empty body
                // has no token and gives "".
                Scanner body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
                output.put("status", "success");
                output.put("data", body.hasNext() ? body.next() : "");
                body.close();
            } else {
                output.put("status", "fail");
                output.put("errStr", "上传失败(" + code + ")");
            }
            conn.disconnect();
        } catch (Exception e) {
            output.put("status", "fail");
            output.put("errStr", "上传失败: " + e.getMessage());
        }
        final String jsonResult = new Gson().toJson(output);
        // postResult sets the result and finishes the activity, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                postResult(jsonResult);
            }
        });
    }

    /**
     * Used on the UI thread for cancels and read failures, with the same JSON shape that upload
     * builds.
     */
    private void postFail(String errStr) {
        Map<String, String> output = new HashMap<>();
        output.put("status", "fail");
        output.put("errStr", errStr);
        postResult(new Gson().toJson(output));
    }

    /**
     * The result code is always RESULT_OK; success or failure is carried only inside json_result.
     */
    protected void postResult(String jsonResult) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("js_callback", jsCallback);
        resultIntent.putExtra("json_result", jsonResult);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
