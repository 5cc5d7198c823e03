package com.melrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheAppWithThePluginAndTheGuard() {
        MainActivity activity = Page.start().get();
        assertNotNull(activity.getBridge().getPlugin("NativePdfDownloader"));
        assertEquals("https://localhost", Page.webView(activity).getLastLoadedUrl());
        assertTrue(Page.webView(activity).getWebViewClient() instanceof CrashResilientWebViewClient);
    }
}
