/*
 * Tests the NativePdfDownloader plugin's download method against a local HttpServer, posting calls
 * as the page would and collecting the fromNative scripts sent back. Each test gets a fresh server
 * on a free port and a fresh activity. Replies are parsed into JSON and picked out by methodName:
 * "download" for the result or error, and "addListener" for progress events.
 */
package com.melrabex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePdfDownloaderPluginTest {
    /**
     * 200000 bytes, all zero except the "%PDF-" header copied in by setUp.
     */
    private static final byte[] PDF = new byte[200000];
    private HttpServer server;
    private MainActivity activity;
    /**
     * Starts at 1 so that download uses callback ids from "2" upward, leaving "1" for the
     * addListener call.
     */
    private int calls = 1;

    @Before
    public void setUp() throws Exception {
        System.arraycopy("%PDF-".getBytes(), 0, PDF, 0, 5);
        // "/<status>/<body>": the body is the PDF, an HTML page or nothing; "chunked" sends no
        // Content-Length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 picks a free port.
        server.createContext("/", exchange -> {
            // "/200/doc.pdf" splits into "", "200" and "doc.pdf", so path[1] is the status and
            // path[2] chooses the body.
            String[] path = exchange.getRequestURI().getPath().split("/");
            // "doc.pdf" and "chunked.pdf" get the PDF, "page" gets HTML, and any other name, such
            // as "empty", gets no bytes.
            byte[] body = path[2].endsWith("pdf") ? PDF : path[2].equals("page") ? "<html></html>".getBytes() : new byte[0];
            // The header claims PDF for every body, so the "page" case differs from a PDF only in
            // its bytes.
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            // For sendResponseHeaders, 0 means chunked with no length, -1 means no body, and any
            // other value is the fixed length.
            exchange.sendResponseHeaders(Integer.parseInt(path[1]), path[2].startsWith("chunked") ? 0 : body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = Page.start().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Calls download with the given url path and transferId, and returns each reply's JSON. */
    private List<JSONObject> download(String path, String transferId) throws Exception {
        String callbackId = String.valueOf(++calls);
        // A null path gives an empty url, which triggers the "missing url" error.
        String url = path == null ? "" : "http://127.0.0.1:" + server.getAddress().getPort() + path;
        Page.post(activity, callbackId, "download", "{\"url\":\"" + url + "\",\"transferId\":\"" + transferId + "\"}");
        List<JSONObject> replies = new ArrayList<>();
        for (String script : Page.replies(activity, callbackId)) {
            // Each reply is "window.Capacitor.fromNative({...})", and the text between the first
            // '(' and the final character is the JSON.
            replies.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1)));
        }
        return replies;
    }

    /**
     * Returns the last reply with that methodName, or null if there is none.
     */
    private static JSONObject last(List<JSONObject> replies, String methodName) throws Exception {
        JSONObject found = null;
        for (JSONObject reply : replies) {
            if (reply.getString("methodName").equals(methodName)) found = reply;
        }
        return found;
    }

    @Test
    public void downloadResolvesTheBodyInBase64() throws Exception {
        JSONObject result = last(download("/200/doc.pdf", ""), "download").getJSONObject("data");
        assertArrayEquals(PDF, Base64.decode(result.getString("data"), Base64.DEFAULT));
        assertEquals(PDF.length, result.getInt("size"));
        assertEquals("application/pdf", result.getString("contentType"));
    }

    @Test
    public void downloadRejectsFailures() throws Exception {
        String[][] cases = {
            {null, "missing url"},
            {"/404/doc.pdf", "404"},
            {"/503/doc.pdf", "native pdf download failed: 503"},
            {"/200/empty", "native pdf download returned empty body"},
            {"/200/page", "native pdf download returned non-pdf body"},
        };
        for (String[] each : cases) {
            JSONObject reply = last(download(each[0], ""), "download");
            assertEquals(each[1], reply.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void progressEndsAtTheWholeLength() throws Exception {
        // Registers the progress listener under callback id "1", so progress events come back with
        // methodName "addListener".
        Page.post(activity, "1", "addListener", "{\"eventName\":\"progress\"}");
        JSONObject known = last(download("/200/doc.pdf", "a"), "addListener").getJSONObject("data");
        assertEquals(100, known.getDouble("percent"), 0);
        assertEquals(PDF.length, known.getLong("bytesRead"));
        // With an empty transferId, no progress event arrives.
        assertEquals(null, last(download("/200/doc.pdf", ""), "addListener"));
        // The chunked response has no Content-Length, yet the final event reports the whole
        // length.
        JSONObject unknown = last(download("/200/chunked.pdf", "b"), "addListener").getJSONObject("data");
        assertEquals(PDF.length, unknown.getLong("contentLength"));
        assertEquals(PDF.length, unknown.getLong("bytesRead"));
    }
}
