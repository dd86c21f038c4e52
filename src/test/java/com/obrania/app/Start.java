/*
 * Builds MainActivity through create, start and resume, reads the URL its WebView last loaded and
 * asks the activity's own WebView client to serve it, printing the MIME type and byte count
 * returned; it also lends MainActivityTest its request helper.
 */
package com.obrania.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts Kord'z under Robolectric as Android's launcher would and prints the page that its WebView
 * loads. It is no test: run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** A request for url, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed url and every other method with null, so a
        // client calling a method with a primitive result, such as isForMainFrame, would get a
        // NullPointerException.
        return (WebResourceRequest) Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // Goes through the same client the activity installed, so the output shows exactly what
        // the page would receive.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
        System.out.println(url + " : " + page.getMimeType() + ", " + page.getData().readAllBytes().length + " octets");
    }
}
