/*
 * Hosts one full-screen WebView that loads a page served from bundled assets under a virtual https
 * host, and links that page to native file picking, file saving, printing and microphone capture.
 * The WebViewClient answers requests for that host from a fixed path-to-asset table and sends
 * navigation to any other host to an external viewer. Bridge methods run on a WebView thread and
 * hand their UI work to the main thread. Launched activities and permission prompts report back
 * through onActivityResult and onRequestPermissionsResult, which pick up the state parked in
 * filesCallback, pendingMic and pendingBytes. Capture itself belongs to NativeMicrophone, which is
 * stopped on pause and on destroy.
 */
package com.obrania.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public final class MainActivity extends Activity {
    /**
     * Interception, in-WebView navigation and microphone grants all require an exact match with
     * this host.
     */
    private static final String HOST = "obrania.appassets.local";
    private static final String HOME = "https://" + HOST + "/index.html";
    /**
     * These request codes tell apart the results that come back to this activity, so they must
     * differ from each other and from NativeMicrophone.PERMISSION_REQUEST.
     */
    private static final int FILE_REQUEST = 3902;
    private static final int AUDIO_REQUEST = 3903;
    private static final int SAVE_REQUEST = 3901;
    /**
     * Matched against the URL path only, so query strings are ignored; any other path on the host
     * gets an empty response, so a new asset is unreachable until it is added here.
     */
    private static final Map<String, String> ROUTES = new HashMap<>();
    static { ROUTES.put("/", "index.html"); ROUTES.put("/index.html", "index.html"); ROUTES.put("/config.json", "config.json"); ROUTES.put("/brand_logo.png", "brand_logo.png"); ROUTES.put("/academy_fingers.png", "academy_fingers.png"); }
    /**
     * JavascriptInterface methods run off the main thread, while WebView and activity calls need
     * it, so work is posted through this handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private WebView web;
    /**
     * Held until onActivityResult answers it; an older unanswered callback is given null before a
     * new chooser replaces it.
     */
    private ValueCallback<Uri[]> filesCallback;
    /**
     * The page's microphone request, parked while the Android permission dialog is open.
     */
    private PermissionRequest pendingMic;
    /**
     * Decoded bytes waiting for the user to choose a destination document.
     */
    private byte[] pendingBytes;
    private NativeMicrophone nativeMic;
    /**
     * The cache is disabled and cleared, together with the no-store headers below, so every load
     * reads the assets again. Audio can play without a user gesture. File URL access is off.
     */
    @Override public void onCreate(Bundle state){ super.onCreate(state); web = new WebView(this); setContentView(web); nativeMic = new NativeMicrophone(this, web); WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setCacheMode(WebSettings.LOAD_NO_CACHE); web.clearCache(true); s.setMediaPlaybackRequiresUserGesture(false); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false); web.addJavascriptInterface(new Bridge(),"AndroidFiles");
        // Returning null lets the WebView fetch other hosts normally. The MIME type follows the
        // extension: ".png" gives image/png, ".json" gives application/json, and anything else
        // gives text/html. An asset that fails to open yields an empty body rather than an error.
        web.setWebViewClient(new WebViewClient(){ @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){ Uri u=request.getUrl(); if(!HOST.equals(u.getHost())) return null; String asset=ROUTES.get(u.getPath()); if(asset==null) return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0])); String mime=asset.endsWith(".png")?"image/png":(asset.endsWith(".json")?"application/json":"text/html"); try{WebResourceResponse r=new WebResourceResponse(mime,"UTF-8",getAssets().open(asset)); Map<String,String> h=new HashMap<>();h.put("Cache-Control","no-store, no-cache, must-revalidate");h.put("Pragma","no-cache"); r.setResponseHeaders(h); return r;}catch(IOException e){ return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));} }
            // Returning true cancels the in-WebView load even when no app accepts the intent,
            // because that exception is ignored.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){ Uri u=request.getUrl(); if(HOST.equals(u.getHost())) return false; try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception ignored){} return true; }
        });
        // On launch failure, the callback is answered with null and cleared before returning
        // false, so it is not left pending.
        web.setWebChromeClient(new WebChromeClient(){ @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params){ if(filesCallback!=null) filesCallback.onReceiveValue(null); filesCallback=callback; try{startActivityForResult(params.createIntent(),FILE_REQUEST); return true;}catch(Exception e){filesCallback=null;callback.onReceiveValue(null);return false;} }
            // The request is granted only when the origin is https on HOST and audio capture is
            // among the requested resources, and only audio is granted. Without the Android
            // permission, the request waits in pendingMic for onRequestPermissionsResult.
            @Override public void onPermissionRequest(PermissionRequest request){ Uri o=request.getOrigin(); boolean allowed=o!=null&&"https".equalsIgnoreCase(o.getScheme())&&HOST.equalsIgnoreCase(o.getHost()); boolean audio=false; for(String r:request.getResources()) if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) audio=true; if(!allowed||!audio){request.deny();return;} ui.post(()->{if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){pendingMic=request; requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST);}else request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});}); } });
        web.loadUrl(HOME); }
    /**
     * saveBinary decodes on the bridge thread, and undecodable base64 or more than 55000000
     * decoded bytes are dropped without notice. An empty MIME type falls back to octet-stream and
     * an empty name to a default title. printSong prints the page currently shown. openTab clicks
     * a page element by id.
     */
    private final class Bridge { @JavascriptInterface public void tunerStart(){ ui.post(()->nativeMic.requestStart()); } @JavascriptInterface public void tunerStop(){ ui.post(()->nativeMic.stop()); } @JavascriptInterface public void saveBinary(String name,String mime,String base64){ try{byte[] b=Base64.decode(base64,Base64.DEFAULT); if(b.length>55000000) return; ui.post(()->{pendingBytes=b; Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT); i.setType(mime==null||mime.isEmpty()?"application/octet-stream":mime); i.addCategory(Intent.CATEGORY_OPENABLE); i.putExtra(Intent.EXTRA_TITLE,(name==null||name.isEmpty())?"Obrania_export":name); startActivityForResult(i,SAVE_REQUEST);}); }catch(Exception ignored){} } @JavascriptInterface public void printSong(String name){ ui.post(()->{PrintManager pm=(PrintManager)getSystemService(PRINT_SERVICE); if(pm!=null)pm.print(name==null?"Obrania":name, web.createPrintDocumentAdapter(name==null?"Obrania":name), null);}); } @JavascriptInterface public void openTab(){ ui.post(()->web.evaluateJavascript("document.getElementById('tab26ImportFile').click()",null)); } }
    /**
     * pendingBytes is cleared before the result checks, so a cancelled save does not keep the
     * buffer. The write runs on a new thread and reports failure with a toast on the main thread.
     * The native microphone's permission code is routed first, and otherwise the parked page
     * request is granted or denied. Back navigates WebView history before leaving. Pausing during
     * capture also tells the page through tunerStop(false), if it is defined.
     */
    @Override protected void onActivityResult(int req,int res,Intent data){ super.onActivityResult(req,res,data); if(req==FILE_REQUEST){ if(filesCallback!=null){ filesCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res,data)); filesCallback=null;} return; } if(req!=SAVE_REQUEST) return; byte[] b=pendingBytes; pendingBytes=null; if(res!=RESULT_OK||data==null||data.getData()==null||b==null) return; Uri u=data.getData(); new Thread(()->{ try(OutputStream o=getContentResolver().openOutputStream(u)){ if(o==null)throw new IOException(); o.write(b);}catch(Exception e){ ui.post(()->Toast.makeText(this,"Échec de l'enregistrement du fichier",Toast.LENGTH_LONG).show()); }}).start(); } @Override public void onRequestPermissionsResult(int c,String[] p,int[] r){ super.onRequestPermissionsResult(c,p,r); if(c==NativeMicrophone.PERMISSION_REQUEST){nativeMic.permissionResult(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED);return;} if(c!=AUDIO_REQUEST||pendingMic==null)return; PermissionRequest pr=pendingMic; pendingMic=null; if(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED)pr.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); else pr.deny(); } @Override public void onBackPressed(){ if(web!=null&&web.canGoBack())web.goBack(); else super.onBackPressed(); } @Override protected void onPause(){ if(nativeMic!=null&&nativeMic.isRecording()){ nativeMic.stop(); if(web!=null)web.evaluateJavascript("if(typeof tunerStop==='function')tunerStop(false);",null); } super.onPause(); }
    /**
     * The microphone is stopped before the WebView is destroyed, and clearing wanted there makes
     * the capture thread's queued posts skip their JavaScript calls.
     */
    @Override protected void onDestroy(){ if(nativeMic!=null)nativeMic.stop(); if(web!=null){web.destroy(); web=null;} super.onDestroy(); }
}
