/*
 * Drives RoomMediaService's call, audio route and screen sharing as the page does, through the
 * RoomNative bridge object the activity registered, and checks the events the activity then
 * evaluates in the WebView. Each bridge call only posts to the main thread, so a step runs as
 * events() to run that post (which starts the service, asks for a permission or opens the consent
 * screen), deliver() to hand the start intent to the service, and events() again to collect what
 * the service dispatched. One service instance is reused across deliveries within a test, and
 * callActive() is read from RoomMediaService's static state.
 */
package com.jalralix.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 4 to 9, driven as the page drives them through the RoomNative bridge, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = ScreenFrames.class)
public class MediaTest {
  /**
   * Names of the CustomEvents dispatched on window; event() rebuilds the exact script for each, so
   * whole scripts are compared.
   */
  private static final String CALL = "room-native-call-state";
  private static final String SCREEN = "room-native-screen-state";
  private static final String ROUTE = "room-native-audio-route";
  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager audio = app.getSystemService(AudioManager.class);
  /**
   * Both built-in routes are offered as communication devices in open(); a test that needs a route
   * to be missing replaces this list before joining.
   */
  private final AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
  private final AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
  private MainActivity activity;
  private WebView web;
  private MainActivity.Bridge page;
  private ServiceController<RoomMediaService> service;
  /**
   * Grows with each delivery, giving every start its own id, 1, 2, 3 and so on, as Android numbers
   * consecutive starts.
   */
  private int startId;

  @Before public void open() {
    shadowOf(audio).setAvailableCommunicationDevices(List.of(speaker, earpiece));
    activity = StartTest.launch();
    web = StartTest.web(activity);
    // Calls on this object take the same path as JavaScript calls: a post to the main thread and
    // the trusted-page check on the WebView's current URL.
    page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("RoomNative");
  }

  /**
   * A service left running is destroyed so the next test starts without one.
   */
  @After public void close() { if (service != null) service.destroy(); }

  /**
   * Mirrors the script MainActivity's listener builds; the name is written already quoted, as
   * JSONObject.quote renders these plain names.
   */
  private static String event(String name, String detail) { return "window.dispatchEvent(new CustomEvent(\"" + name + "\", {detail: " + detail + "}))"; }
  private static String last(List<String> events) { return events.get(events.size() - 1); }

  /** Runs the main thread's queue and returns the events that reached the page, in order. */
  private List<String> events() {
    List<String> seen = new ArrayList<>();
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Compared by identity below: each dispatch builds a new string, so two equal events in a row
    // are both recorded; a task that evaluates several scripts would show only its last, but the
    // listener posts one task per event.
    String shown = shadowOf(web).getLastEvaluatedJavascript();
    while (!main.isIdle()) {
      main.runOneTask();
      String now = shadowOf(web).getLastEvaluatedJavascript();
      if (now != shown) seen.add(shown = now);
    }
    return seen;
  }

  /** Android hands the intent that the app started to the service, creating it when none runs. */
  private RoomMediaService deliver() {
    Intent intent = shadowOf(app).getNextStartedService();
    // A service that stopped itself is destroyed and replaced, as Android creates a fresh one for
    // the next start.
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
    // Called directly: the controller's startCommand would run the page's events before events() reads them.
    if (service == null) service = Robolectric.buildService(RoomMediaService.class, intent).create();
    service.get().onStartCommand(intent, 0, ++startId);
    return service.get();
  }

  private List<String> joinCall() {
    // With the permission already granted, startCall starts the service at once rather than
    // asking.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    page.startCall();
    events();
    deliver();
    return events();
  }

  private List<String> shareScreen(int result, Intent grant) {
    // The first events() runs startScreen, which opens the consent screen; the result is then fed
    // back as the user's answer, and onActivityResult issues a start intent only if the screen
    // generation still allows it.
    page.startScreen();
    events();
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(consent.intent, result, grant);
    deliver();
    return events();
  }

  /**
   * Asks the WebChromeClient for microphone capture on the origin's behalf and reports the answer:
   * the granted resources, "denied", or "none" if neither was called.
   */
  private String pageCapture(String origin) {
    String[] answer = {"none"};
    shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(origin); }
      @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
      @Override public void grant(String[] resources) { answer[0] = "granted " + String.join(",", resources); }
      @Override public void deny() { answer[0] = "denied"; }
    });
    return answer[0];
  }

  /** The page joins without the microphone permission: the activity asks, the user answers. */
  private RoomMediaService answerMicrophone(int answer) {
    page.startCall();
    events();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
    // The grant is recorded before the callback, as Android records the answer first; on a refusal
    // it stays ungranted, and the service, which checks it itself, reports that.
    if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {answer});
    return deliver();
  }

  @Test public void joinsACall() {
    RoomMediaService running = answerMicrophone(PackageManager.PERMISSION_GRANTED);
    // With both routes offered, joining puts the call on the speaker and reports the route before
    // the call state.
    assertEquals(List.of(event(ROUTE, "{\"speaker\":true}"), event(CALL, "{\"active\":true}")), events());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertEquals(speaker, audio.getCommunicationDevice());
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    Notification notice = shadowOf(running).getLastForegroundNotification();
    // Tapping the foreground notification opens MainActivity.
    assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test public void microphoneIsRefusedToTheCallWithoutPermissionAndToOtherOrigins() {
    answerMicrophone(PackageManager.PERMISSION_DENIED);
    // The service is started even after a refusal; the page learns of it from this one event, and
    // no call is left active.
    assertEquals(List.of(event(CALL, "{\"active\":false,\"error\":\"Android could not keep this call active. Open Room, allow its microphone, and rejoin.\"}")), events());
    assertFalse(RoomMediaService.callActive());
    // Only the origin decides: Room's origin gets exactly the audio resource, a lookalike host is
    // denied.
    assertEquals("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, pageCapture("https://portal.example/"));
    assertEquals("denied", pageCapture("https://portal.example.test/"));
  }

  @Test public void choosesTheAudioRoute() {
    page.route(true);
    // Before any call the request is refused, and the event still reports the route as not the
    // speaker, alongside the error.
    assertEquals(List.of(event(ROUTE, "{\"speaker\":false,\"error\":\"Join a call before choosing its audio output.\"}")), events());
    joinCall();
    page.route(false);
    assertEquals(List.of(event(ROUTE, "{\"speaker\":false}")), events());
    assertEquals(earpiece, audio.getCommunicationDevice());
  }

  @Test public void reportsTheRouteReallyAppliedWhenTheWantedOneIsMissing() {
    // Only the speaker is offered, so asking for the earpiece leaves the speaker in place and says
    // so.
    shadowOf(audio).setAvailableCommunicationDevices(List.of(speaker));
    joinCall();
    page.route(false);
    assertEquals(List.of(event(ROUTE, "{\"speaker\":true,\"error\":\"This device has no available earpiece route.\"}")), events());
    assertEquals(speaker, audio.getCommunicationDevice());
  }

  @Test public void sharesTheScreenAsThrottledFrames() throws Exception {
    assertEquals(List.of(event(SCREEN, "{\"active\":true}")), shareScreen(Activity.RESULT_OK, new ScreenCaptureService().grant()));
    RoomMediaService running = service.get();
    // The capture handler and image reader are read from the service's fields so the test can draw
    // into the mirrored display and run the capture thread that reads it.
    ShadowLooper capture = shadowOf(ReflectionHelpers.<Handler>getField(running, "capture").getLooper());
    ImageReader reader = ReflectionHelpers.getField(running, "reader");
    // The clock moves 300 ms, past the 200 ms window named below, before the first frame is drawn.
    ShadowSystemClock.advanceBy(Duration.ofMillis(300));
    ScreenFrames.draw(reader, Color.rgb(200, 40, 40));
    // Running the capture looper lets the service read the frame; its event is then posted to the
    // main thread, where events() picks it up.
    capture.idle();
    String frame = events().get(0);
    // The detail object sits between "{detail: ", 9 characters, and the closing "}))", 3
    // characters.
    JSONObject detail = new JSONObject(frame.substring(frame.indexOf("{detail: ") + 9, frame.length() - 3));
    // The qualifiers give a 1080 × 2400 pixel screen at xxhdpi; at 960 wide the same aspect gives
    // 2400 × 960 / 1080 = 2133.3, reported as 2133.
    assertEquals(960, detail.getInt("width"));
    assertEquals(2133, detail.getInt("height"));
    // The data field is Base64 JPEG; decoding it and reading the image back checks that the
    // encoded frame has the reported size.
    BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(detail.getString("data"))));
    assertEquals(960, jpeg.getWidth());
    assertEquals(2133, jpeg.getHeight());
    // A second frame within 200 ms is dropped.
    ScreenFrames.draw(reader, Color.BLUE);
    capture.idle();
    assertEquals(List.of(), events());
  }

  @Test public void stopsSharingAndKeepsTheCall() {
    joinCall();
    ScreenCaptureService projection = new ScreenCaptureService();
    shareScreen(Activity.RESULT_OK, projection.grant());
    page.stopScreen();
    assertEquals(event(SCREEN, "{\"active\":false}"), last(events()));
    // The projection binder was told to stop, and the service let go of its virtual display.
    assertTrue(projection.stopped);
    assertNull(ReflectionHelpers.getField(service.get(), "display"));
    // The call goes on, and the foreground notification falls back to the call-only title.
    assertTrue(RoomMediaService.callActive());
    assertEquals("Room call is active", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test public void leavesFromTheNotificationsStop() throws Exception {
    joinCall();
    ScreenCaptureService projection = new ScreenCaptureService();
    shareScreen(Activity.RESULT_OK, projection.grant());
    // The notification's first action is its stop; sending it issues an intent for the service,
    // which deliver() then hands over.
    shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
    deliver();
    List<String> seen = events();
    // Sharing ends before the call, so the call's end with the combined message is the last event.
    assertTrue(seen.contains(event(SCREEN, "{\"active\":false}")));
    assertEquals(event(CALL, "{\"active\":false,\"error\":\"Call and screen sharing stopped.\"}"), last(seen));
    assertTrue(projection.stopped);
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertNull(audio.getCommunicationDevice());
    // Audio mode, communication device and foreground state are all returned to normal.
    assertTrue(shadowOf(service.get()).isForegroundStopped());
  }

  @Test public void tellsThePageTheState() {
    joinCall();
    page.publishState();
    // publishState reports the call first, then the screen.
    assertEquals(List.of(event(CALL, "{\"active\":true}"), event(SCREEN, "{\"active\":false}")), events());
  }

  @Test public void ignoresStartsThatAreStaleOrFromAnotherPage() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    page.startCall();
    // stopAll runs on the main thread before the start intent is delivered, so the delivered start
    // is out of date and no call begins.
    page.stopAll();
    events();
    deliver();
    assertFalse(RoomMediaService.callActive());
    page.startScreen();
    // stopScreen before the consent returns leaves the screen generation no longer allowed, so the
    // granted result starts nothing.
    page.stopScreen();
    events();
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new ScreenCaptureService().grant());
    assertNull(shadowOf(app).getNextStartedService());
    // A path that only shares the app's prefix is not a trusted page, so the bridge drops the call
    // and no start intent is issued.
    web.loadUrl("https://portal.example/application");
    page.startCall();
    events();
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void audioFocusDeniedLeavesTheModeAndLostFocusEndsTheCall() {
    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    // When focus is refused the call is reported as failed and the mode is never switched to
    // communication.
    assertEquals(List.of(event(CALL, "{\"active\":false,\"error\":\"Android denied audio focus. End other audio sessions, return to Room, and rejoin.\"}")), joinCall());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    joinCall();
    // The focus listener the service registered hears a permanent loss, which ends the call and
    // restores normal mode.
    shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertEquals(event(CALL, "{\"active\":false,\"error\":\"Call stopped because another app took audio focus.\"}"), last(events()));
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
  }

  @Test public void declinedConsentIsReportedAndASecondStartKeepsTheProjection() {
    assertEquals(List.of(event(SCREEN, "{\"active\":false,\"error\":\"Android could not start screen sharing. Reopen Room and approve a fresh session.\"}")),
      shareScreen(Activity.RESULT_CANCELED, null));
    ScreenCaptureService first = new ScreenCaptureService();
    shareScreen(Activity.RESULT_OK, first.grant());
    ScreenCaptureService second = new ScreenCaptureService();
    // A second consent while sharing is answered active again, yet the first projection is kept:
    // it is not stopped, and the second binder is never started.
    assertEquals(List.of(event(SCREEN, "{\"active\":true}")), shareScreen(Activity.RESULT_OK, second.grant()));
    assertFalse(first.stopped);
    assertEquals(0, second.starts);
  }
}
