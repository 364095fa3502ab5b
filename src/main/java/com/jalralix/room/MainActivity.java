/*
 * The app's start. Shows the Room web app in a WebView, keeps Room's own pages there and sends any
 * other link to the browser, and offers a retry when the app cannot load. It owns
 * RoomMediaService's static calls: the page drives them through the RoomNative bridge, and the
 * service's events are dispatched back into the page.
 */
package com.jalralix.room;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  static final String APP = "https://portal.example/app";
  private static final int MICROPHONE = 1;
  private static final int SCREEN = 2;

  private final Handler main = new Handler(Looper.getMainLooper());
  private WebView web;
  // Events can arrive on the capture thread, so each is posted to the main thread before it reaches the page.
  private final RoomMediaService.Listener events = (name, detail) -> main.post(() -> web.evaluateJavascript(
    "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name) + ", {detail: " + detail + "}))", null));
  private TextView opening;
  private LinearLayout failure;
  // Start generations waiting for the permission answer or the screen-capture consent.
  private int callGeneration;
  private int screenGeneration;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new Pages());
    web.setWebChromeClient(new Capture());
    web.addJavascriptInterface(new Bridge(), "RoomNative");
    opening = new TextView(this);
    opening.setText(R.string.opening_room);
    opening.setGravity(Gravity.CENTER);
    opening.setBackgroundColor(Color.WHITE);
    failure = new LinearLayout(this);
    failure.setOrientation(LinearLayout.VERTICAL);
    failure.setGravity(Gravity.CENTER);
    failure.setBackgroundColor(Color.WHITE);
    failure.setVisibility(View.GONE);
    failure.addView(text(R.string.connection_error));
    failure.addView(text(R.string.connection_help));
    failure.addView(button(R.string.retry, v -> load()));
    failure.addView(button(R.string.open_browser, v -> browse(APP)));
    FrameLayout root = new FrameLayout(this);
    root.addView(web);
    root.addView(opening);
    root.addView(failure);
    setContentView(root);
    RoomMediaService.listener = events;
    load();
  }

  @Override protected void onDestroy() {
    // A newer activity may already have registered its own listener, and it must not be cleared.
    if (RoomMediaService.listener == events) RoomMediaService.listener = null;
    web.destroy();
    super.onDestroy();
  }

  private TextView text(int id) { TextView view = new TextView(this); view.setText(id); view.setGravity(Gravity.CENTER); return view; }
  private Button button(int id, View.OnClickListener click) { Button view = new Button(this); view.setText(id); view.setOnClickListener(click); return view; }

  private void load() {
    failure.setVisibility(View.GONE);
    opening.setVisibility(View.VISIBLE);
    web.loadUrl(APP);
  }

  private void browse(String url) {
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    catch (ActivityNotFoundException none) { Toast.makeText(this, R.string.browser_unavailable, Toast.LENGTH_LONG).show(); }
  }

  private Intent media(String action, int generation) { return new Intent(this, RoomMediaService.class).setAction(action).putExtra("generation", generation); }

  private void startCall() {
    callGeneration = RoomMediaService.prepareCallStart();
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startService(media(RoomMediaService.START_CALL, callGeneration));
    else requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MICROPHONE);
  }

  // Started whatever the answer: the service checks the permission itself and reports a refusal to the page.
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    if (code == MICROPHONE) startService(media(RoomMediaService.START_CALL, callGeneration));
  }

  private void startScreen() {
    screenGeneration = RoomMediaService.prepareScreenStart();
    startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), SCREEN);
  }

  // Handed on whatever the result: the service reports a declined consent itself.
  @Override protected void onActivityResult(int code, int result, Intent grant) {
    if (code == SCREEN && RoomMediaService.allowsScreenStart(screenGeneration))
      startService(media(RoomMediaService.START_SCREEN, screenGeneration).putExtra("result", result).putExtra("grant", grant));
  }

  /** The page calls these on a WebView thread; each acts on the main thread, and only for a trusted page. */
  final class Bridge {
    @JavascriptInterface public void startCall() { onPage(MainActivity.this::startCall); }
    @JavascriptInterface public void route(boolean speaker) { onPage(() -> RoomMediaService.routeForOwner(speaker)); }
    @JavascriptInterface public void startScreen() { onPage(MainActivity.this::startScreen); }
    @JavascriptInterface public void stopScreen() { onPage(RoomMediaService::stopScreenForOwner); }
    @JavascriptInterface public void stopAll() { onPage(RoomMediaService::stopAllForOwner); }
    @JavascriptInterface public void publishState() { onPage(RoomMediaService::publishState); }
    private void onPage(Runnable action) { main.post(() -> { if (AddressPolicy.trustedPage(web.getUrl())) action.run(); }); }
  }

  final class Pages extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      String url = request.getUrl().toString();
      if (AddressPolicy.trustedPage(url)) return false;
      browse(url);
      return true;
    }
    @Override public void onPageFinished(WebView view, String url) { opening.setVisibility(View.GONE); }
    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      if (request.isForMainFrame()) failure.setVisibility(View.VISIBLE);
    }
  }

  /** The page's own microphone capture is granted to Room's origin alone. */
  final class Capture extends WebChromeClient {
    @Override public void onPermissionRequest(PermissionRequest request) {
      String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
      if (AddressPolicy.trustedOrigin(String.valueOf(request.getOrigin())) && Arrays.asList(request.getResources()).contains(audio)) request.grant(new String[] {audio});
      else request.deny();
    }
  }
}
