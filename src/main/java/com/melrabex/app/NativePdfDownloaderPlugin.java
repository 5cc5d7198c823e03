/*
 * Capacitor plugin that downloads a PDF over HTTP on a worker thread and returns it to JavaScript
 * base64-encoded, with its content type and size. After checking the url, download hands off to a
 * pool thread that opens the connection and checks the status. The thread then streams the body
 * through readAll, requires it to be non-empty and to begin with the PDF header, and resolves or
 * rejects the call. When a transferId is given, readAll sends throttled "progress" events keyed by
 * that id on the UI thread.
 */
package com.melrabex.app;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "NativePdfDownloader")
public class NativePdfDownloaderPlugin extends Plugin {
    /**
     * The cached pool reuses idle threads and adds one for each concurrent download.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        // The transferId is optional, and without it no progress events are sent.
        String transferId = call.getString("transferId");
        if (url == null || url.length() == 0) {
            call.reject("missing url");
            return;
        }

        // The plugin method returns at once, and the call is resolved or rejected later from the
        // worker thread.
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(120000);
                connection.setRequestProperty("Accept", "application/pdf,*/*");

                int status = connection.getResponseCode();
                // A 404 rejects with the bare message "404", so the page can tell it apart from
                // other failures.
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    call.reject("404");
                    return;
                }
                // Any status outside 200–299 rejects with the status code in the message.
                if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                    call.reject("native pdf download failed: " + status);
                    return;
                }

                // A missing or non-numeric header becomes 0, meaning the length is unknown and no
                // percent is reported.
                long contentLength = parseLong(connection.getHeaderField("Content-Length"));
                byte[] data = readAll(connection.getInputStream(), contentLength, transferId);
                if (data.length == 0) {
                    call.reject("native pdf download returned empty body");
                    return;
                }
                if (!looksLikePdf(data)) {
                    call.reject("native pdf download returned non-pdf body");
                    return;
                }

                JSObject response = new JSObject();
                response.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
                // Falls back to application/pdf when the server sends no Content-Type.
                response.put("contentType", connection.getContentType() != null ? connection.getContentType() : "application/pdf");
                response.put("size", data.length);
                call.resolve(response);
            } catch (Exception error) {
                // Any exception, including a timeout, rejects the call, and the connection is
                // always disconnected in finally.
                call.reject(error.getMessage() != null ? error.getMessage() : "native pdf download failed", null, error);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Buffers the whole body in memory in 64 KiB reads and closes the input stream on every exit
     * path.
     */
    private byte[] readAll(InputStream input, long contentLength, String transferId) throws Exception {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536];
            long total = 0L;
            long lastProgressAt = 0L;
            notifyProgress(transferId, 0L, contentLength);
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                total += read;
                long now = System.currentTimeMillis();
                // Throttle progress events, but always report once the full length is reached
                if (now - lastProgressAt > 120L || (contentLength > 0L && total >= contentLength)) {
                    lastProgressAt = now;
                    notifyProgress(transferId, total, contentLength);
                }
            }
            // When the length is unknown, the final event reports the total as the length, so
            // 500000 bytes read yields 100 percent.
            notifyProgress(transferId, total, contentLength > 0L ? contentLength : total);
            return output.toByteArray();
        } finally {
            if (input != null) input.close();
        }
    }

    private void notifyProgress(String transferId, long bytesRead, long contentLength) {
        if (transferId == null || transferId.length() == 0) return;
        JSObject progress = new JSObject();
        progress.put("transferId", transferId);
        progress.put("bytesRead", bytesRead);
        // A zero or negative length is reported as 0.
        progress.put("contentLength", contentLength > 0L ? contentLength : 0L);
        if (contentLength > 0L) {
            // Example: 300000 of 1200000 bytes gives 25.0. The value is clamped to 0–100 in case
            // the body exceeds the declared length.
            progress.put("percent", Math.max(0D, Math.min(100D, bytesRead * 100D / contentLength)));
        }
        // Listener notification is posted to the UI thread.
        getActivity().runOnUiThread(() -> notifyListeners("progress", progress));
    }

    /**
     * Returns 0 for null or any value that fails to parse.
     */
    private static long parseLong(String value) {
        if (value == null) return 0L;
        try {
            return Long.parseLong(value);
        } catch (Exception error) {
            return 0L;
        }
    }

    // Checks for the "%PDF-" file header
    private static boolean looksLikePdf(byte[] data) {
        // The length check comes first, so bodies shorter than five bytes fail without indexing
        // past the array.
        return data.length >= 5
            && data[0] == 0x25
            && data[1] == 0x50
            && data[2] == 0x44
            && data[3] == 0x46
            && data[4] == 0x2D;
    }
}
