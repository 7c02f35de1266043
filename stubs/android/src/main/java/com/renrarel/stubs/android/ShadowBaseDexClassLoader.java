/*
 * Stand-in for the device's dex loading: a Robolectric shadow of dalvik.system.BaseDexClassLoader
 * (and so of DexClassLoader, which GameLoader uses). Under Robolectric the DexFile natives do
 * nothing, so a DexClassLoader finds no class in the payload; here the dexPath's jars of plain class
 * files are read by a URLClassLoader with the given parent. Registered through "shadows=" in
 * the android module's src/test/resources/robolectric.properties; used by the tests only.
 */
package com.renrarel.stubs.android;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

    private URLClassLoader jars;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
            ClassLoader parent) throws MalformedURLException {
        String[] paths = dexPath.split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) urls[i] = new File(paths[i]).toURI().toURL();
        jars = new URLClassLoader(urls, parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return jars.loadClass(name);
    }

    @Implementation
    protected URL findResource(String name) {
        return jars.findResource(name);
    }

    @Implementation
    protected Enumeration<URL> findResources(String name) throws IOException {
        return jars.findResources(name);
    }
}
