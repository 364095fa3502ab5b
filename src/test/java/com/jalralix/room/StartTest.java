/*
 * Checks what MainActivity shows and where links go: the app loading under the opening text,
 * Room's pages kept in the WebView with other links sent to a browser, and the failure panel with
 * retry and browser buttons. launch(), root(), web() and request() are shared with the media
 * tests, and they rely on the content view being one FrameLayout whose children are, in the order
 * added, the WebView, the opening text and the failure panel.
 */
package com.jalralix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: open Room, stay on Room's pages, connection failure. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  /** Starts the app as the launcher does: the manifest's launcher entry, resolved by the package manager. */
  static MainActivity launch() {
    Application app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // A manifest whose launcher entry named another activity fails here; setup() then runs create,
    // start and resume.
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
  }

  static ViewGroup root(MainActivity activity) { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
  static WebView web(MainActivity activity) { return (WebView) root(activity).getChildAt(0); }

  /**
   * Only the URL and whether it is for the main frame feed the client's checks; the other answers
   * are fixed.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void opensRoom() {
    MainActivity activity = launch();
    WebView web = web(activity);
    TextView opening = (TextView) root(activity).getChildAt(1);
    // Creating the activity already loads the app and shows the opening text over it.
    assertEquals("https://portal.example/app", shadowOf(web).getLastLoadedUrl());
    assertEquals(activity.getString(R.string.opening_room), opening.getText().toString());
    assertEquals(View.VISIBLE, opening.getVisibility());
    // The opening text stays until the first page finishes loading.
    shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.APP);
    assertEquals(View.GONE, opening.getVisibility());
  }

  @Test public void keepsRoomPagesAndSendsOthersToTheBrowser() {
    MainActivity activity = launch();
    WebView web = web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Room's page stays in the WebView, so the client returns false; another site is taken over,
    // returning true, and opened with an ACTION_VIEW intent.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://portal.example/app/rooms/7", true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", true)));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://elsewhere.example/", browser.getDataString());
    // With no browser installed, the link cannot open and the user is told so.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://portal.example/application", true)));
    assertEquals(activity.getString(R.string.browser_unavailable), ShadowToast.getTextOfLatestToast());
  }

  @Test public void offersRetryAndTheBrowserWhenRoomCannotLoad() {
    MainActivity activity = launch();
    WebView web = web(activity);
    ViewGroup failure = (ViewGroup) root(activity).getChildAt(2);
    // An error for a sub-resource such as an image leaves the panel hidden; only a main-frame
    // error shows it, and the error object itself is passed as null.
    shadowOf(web).getWebViewClient().onReceivedError(web, request("https://portal.example/app/logo.png", false), null);
    assertEquals(View.GONE, failure.getVisibility());
    shadowOf(web).getWebViewClient().onReceivedError(web, request(MainActivity.APP, true), null);
    assertEquals(View.VISIBLE, failure.getVisibility());
    assertEquals(activity.getString(R.string.connection_error), ((TextView) failure.getChildAt(0)).getText().toString());
    assertEquals(activity.getString(R.string.connection_help), ((TextView) failure.getChildAt(1)).getText().toString());
    // The panel's children are the two texts, then retry, then the browser button, hence index 3
    // here and 2 for retry.
    TextView openBrowser = (TextView) failure.getChildAt(3);
    assertEquals(activity.getString(R.string.open_browser), openBrowser.getText().toString());
    openBrowser.performClick();
    assertEquals(MainActivity.APP, shadowOf(activity).getNextStartedActivity().getDataString());
    TextView retry = (TextView) failure.getChildAt(2);
    assertEquals(activity.getString(R.string.retry), retry.getText().toString());
    // The WebView is moved off the app first, so the last loaded URL shows that retry really
    // reloaded it.
    web.loadUrl("about:blank");
    retry.performClick();
    assertEquals(View.GONE, failure.getVisibility());
    assertEquals(MainActivity.APP, shadowOf(web).getLastLoadedUrl());
  }
}
