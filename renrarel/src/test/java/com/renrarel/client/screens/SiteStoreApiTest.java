package com.renrarel.client.screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SiteStoreApiTest {
    @Test
    public void siteNeedsHttpsExceptOnThisMachine() {
        assertTrue(SiteStoreApi.allowed("https://site.example"));
        assertTrue(SiteStoreApi.allowed("http://127.0.0.1:54580"));
        assertTrue(SiteStoreApi.allowed("http://localhost"));
        assertFalse(SiteStoreApi.allowed("http://site.example"));
        assertFalse(SiteStoreApi.allowed("ftp://127.0.0.1"));
    }
}
