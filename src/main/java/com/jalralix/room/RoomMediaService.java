/*
 * Runs a foreground service that holds a voice call (microphone, audio focus and speaker or
 * earpiece routing) and an optional screen share. The screen share mirrors the default display
 * through MediaProjection into an ImageReader and publishes throttled JPEG frames. Owners call the
 * static methods, which check and cancel start generations kept in the static starts object and
 * reach the running service through instance. Every outcome is reported as a named JSON event to
 * the static listener. Screen capture callbacks run on a dedicated handler thread, so the screen
 * methods synchronize on the service and compare a per-session captureGeneration to drop stale
 * work.
 */
package com.jalralix.room;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomMediaService extends Service {
  /**
   * Called from whichever thread emits, which for screen frames is the capture handler thread
   * rather than the main thread.
   */
  interface Listener { void onEvent(String name, JSONObject detail); }

  static final String START_CALL = "room.start_call";
  static final String START_SCREEN = "room.start_screen";
  private static final String STOP_ALL = "room.stop_all";
  private static final String CHANNEL = "room_media";
  private static final int NOTICE = 210;
  /**
   * Static, so start generations outlive any one service instance and can be cancelled before a
   * service exists.
   */
  private static final SessionEpochs starts = new SessionEpochs();
  /**
   * Set in onCreate and cleared in onDestroy only while it still points at the destroyed service.
   */
  private static volatile RoomMediaService instance;
  static volatile Listener listener;

  private final Handler main = new Handler(Looper.getMainLooper());
  private AudioManager audio;
  private AudioFocusRequest focus;
  private Handler capture;
  private HandlerThread captureThread;
  private MediaProjection projection;
  private VirtualDisplay display;
  private ImageReader reader;
  /**
   * Holds the last route actually observed. It starts true, so the first configureAudio asks for
   * the speaker.
   */
  private boolean speaker = true;
  private volatile boolean callRunning;
  private volatile boolean screenRunning;
  /**
   * True from the moment the previous mode and speaker state are captured until restoreAudio
   * reverts them.
   */
  private boolean ownsAudioMode;
  private boolean changedAudioMode;
  private int previousMode = AudioManager.MODE_NORMAL;
  private boolean previousSpeaker;
  /**
   * Each focus listener captures this value. restoreAudio increments it so that listeners from an
   * earlier call become no-ops.
   */
  private int audioFocusEpoch;
  private int ownerCallGeneration = -1;
  private int ownerScreenGeneration = -1;
  private int density;
  /**
   * Elapsed-realtime timestamp of the last published frame, used by frame() for throttling.
   */
  private long lastFrame;
  // Current source geometry is updated by onCapturedContentResize; the frame cap preserves its aspect ratio.
  private int sourceWidth;
  private int sourceHeight;
  private int frameWidth;
  private int frameHeight;
  // Capture callbacks are allowed to arrive off-main thread; every frame/callback checks this generation under the lifecycle monitor.
  private volatile int captureGeneration;

  /**
   * Reads the volatile instance once into a local so that a concurrent onDestroy clearing it
   * cannot cause a null dereference.
   */
  static boolean callActive() { RoomMediaService s = instance; return s != null && s.callRunning; }
  static boolean screenActive() { RoomMediaService s = instance; return s != null && s.screenRunning; }
  static int prepareCallStart() { return starts.prepareCall(); }
  static int prepareScreenStart() { return starts.prepareScreen(); }
  static boolean allowsScreenStart(int generation) { return starts.allowsScreen(generation); }

  /**
   * Pending start generations are cancelled first, so start intents still queued are rejected in
   * onStartCommand.
   */
  static void stopAllForOwner() {
    starts.cancelAll();
    RoomMediaService service = instance;
    if (service != null) service.stopAll("");
  }

  static void stopScreenForOwner() {
    starts.cancelScreen();
    RoomMediaService service = instance;
    if (service != null) service.stopScreen("");
    // Emitted even when no service exists, so the owner always receives an inactive screen state.
    emit("room-native-screen-state", object("active", false));
  }

  static void routeForOwner(boolean wantsSpeaker) {
    RoomMediaService service = instance;
    if (service != null && service.callRunning) service.route(wantsSpeaker);
    else emit("room-native-audio-route", object("speaker", false, "error", "Join a call before choosing its audio output."));
  }

  static void publishState() {
    emit("room-native-call-state", object("active", callActive()));
    emit("room-native-screen-state", object("active", screenActive()));
  }

  /**
   * Arguments alternate between key and value, with keys passed through String.valueOf; for
   * example, object("active", false) yields {"active":false}. A JSONException stops adding the
   * remaining pairs, and the partial object is returned.
   */
  static JSONObject object(Object... pairs) {
    JSONObject out = new JSONObject();
    try { for (int i = 0; i < pairs.length; i += 2) out.put(String.valueOf(pairs[i]), pairs[i + 1]); }
    catch (JSONException ignored) {}
    return out;
  }

  private static void emit(String name, JSONObject detail) { Listener current = listener; if (current != null) current.onEvent(name, detail); }
  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    audio = getSystemService(AudioManager.class);
    getSystemService(NotificationManager.class).createNotificationChannel(
      new NotificationChannel(CHANNEL, "Room calls and screen sharing", NotificationManager.IMPORTANCE_LOW));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no action or grant, so everything is torn down instead of restoring a
    // session.
    if (intent == null) {
      stopAll("");
      return START_NOT_STICKY;
    }
    int generation = intent.getIntExtra("generation", -1);
    if ((START_CALL.equals(intent.getAction()) && !starts.allowsCall(generation)) || (START_SCREEN.equals(intent.getAction()) && !starts.allowsScreen(generation))) {
      // A stale start is ignored. The service stops itself only if neither a call nor a screen
      // share is live, so a newer session survives.
      if (!callRunning && !screenRunning) stopSelf(startId);
      return START_NOT_STICKY;
    }

    try {
      if (START_CALL.equals(intent.getAction())) {
        // Recorded before the permission check, so onDestroy can retire this generation even if
        // the start fails.
        ownerCallGeneration = generation;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
          throw new SecurityException("Microphone permission is missing.");
        // Must be set before updateForeground so that the foreground type includes the microphone.
        callRunning = true;
        updateForeground();
        configureAudio();
        emit("room-native-call-state", object("active", true));
      } else if (START_SCREEN.equals(intent.getAction())) {
        ownerScreenGeneration = generation;
        startScreen(intent);
      } else {
        stopAll("Call and screen sharing stopped.");
      }
    } catch (RuntimeException error) {
      // A failed screen start tears down only the screen share and leaves any call running. Call
      // failures stop everything, and an AudioFocusUnavailable message is passed through
      // unchanged.
      if (START_SCREEN.equals(intent.getAction())) stopScreen("Android could not start screen sharing. Reopen Room and approve a fresh session.");
      else stopAll(error instanceof AudioFocusUnavailable
        ? error.getMessage()
        : "Android could not keep this call active. Open Room, allow its microphone, and rejoin.");
    }
    return START_NOT_STICKY;
  }

  private void updateForeground() {
    // Distinct request codes 212 and 213 keep the open and stop PendingIntents separate.
    // FLAG_UPDATE_CURRENT refreshes them on every rebuild.
    PendingIntent open = PendingIntent.getActivity(this, 212, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stop = PendingIntent.getService(this, 213, new Intent(this, RoomMediaService.class).setAction(STOP_ALL), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notice = new Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_room)
      .setContentTitle(screenRunning ? "Room is sharing your screen" : "Room call is active")
      .setContentText(screenRunning ? "Screen sharing is visible. Tap Stop to end the session." : "Microphone active. Tap to return, or Stop to leave.")
      .setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_CALL)
      .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
      .build();
    // Types are combined from the current flags; for example, a call plus a screen share on SDK 30
    // sets both the microphone and media-projection bits.
    int types = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && callRunning) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && screenRunning) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTICE, notice, types);
    else startForeground(NOTICE, notice);
  }

  private static final class AudioFocusUnavailable extends RuntimeException {
    AudioFocusUnavailable() {
      super("Android denied audio focus. End other audio sessions, return to Room, and rejoin.");
    }
  }

  /**
   * The previous state is snapshotted and focus requested only on the first start. Repeated call
   * starts just reapply communication mode and the current route.
   */
  private void configureAudio() {
    if (!ownsAudioMode) {
      previousMode = audio.getMode();
      previousSpeaker = audio.isSpeakerphoneOn();
      ownsAudioMode = true;
      int focusEpoch = ++audioFocusEpoch;
      focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setOnAudioFocusChangeListener(change -> { if (change == AudioManager.AUDIOFOCUS_LOSS && callRunning && focusEpoch == audioFocusEpoch) stopAll("Call stopped because another app took audio focus."); }, main)
        .build();
      // Never enter voice-call mode unless Android actually grants focus to this Room session.
      if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        // Runs while ownsAudioMode is true but changedAudioMode is false, so it abandons the
        // request without touching mode or routing.
        restoreAudio();
        throw new AudioFocusUnavailable();
      }
    }
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    changedAudioMode = true;
    route(speaker);
  }

  /**
   * On Android S and later it selects a communication device of the wanted type; older versions
   * toggle speakerphone. Either way it reports what the platform actually applied.
   */
  private void route(boolean wantsSpeaker) {
    try {
      audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        int wanted = wantsSpeaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        AudioDeviceInfo requested = null;
        for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
          if (device.getType() == wanted) { requested = device; break; }
        }
        if (requested == null || !audio.setCommunicationDevice(requested)) {
          AudioDeviceInfo active = audio.getCommunicationDevice();
          // On failure, speaker is re-read from the active device, so the event describes the real
          // route and not the requested one.
          speaker = active != null && active.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
          emit("room-native-audio-route", object("speaker", speaker, "error", wantsSpeaker
            ? "The speaker route is unavailable on this device."
            : "This device has no available earpiece route."));
          return;
        }
        AudioDeviceInfo active = audio.getCommunicationDevice();
        speaker = active != null && active.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
      } else {
        audio.setSpeakerphoneOn(wantsSpeaker);
        speaker = audio.isSpeakerphoneOn();
      }
      emit("room-native-audio-route", object("speaker", speaker));
    } catch (RuntimeException platformError) {
      emit("room-native-audio-route", object(
        "speaker", speaker,
        "error", "Android declined this audio route. Check connected audio devices."));
    }
  }

  private void restoreAudio() {
    if (!ownsAudioMode) return;
    audioFocusEpoch++; // revoke callbacks from this call before their focus can be abandoned
    try {
      // Restore only the state this session changed.
      if (changedAudioMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
        else audio.setSpeakerphoneOn(previousSpeaker);
        // Mode is reverted only if it is still in communication mode, leaving any later mode
        // change made elsewhere in place.
        if (audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) audio.setMode(previousMode);
      }
      if (focus != null) audio.abandonAudioFocusRequest(focus);
    } catch (RuntimeException ignored) {
      // Leaving a call must finish stopping media even if Android denies an audio routing cleanup call.
    }
    focus = null;
    ownsAudioMode = false;
    changedAudioMode = false;
  }

  /**
   * Synchronized with resize, frame and stopScreen, so capture state is never swapped while a
   * frame or resize is using it.
   */
  @SuppressWarnings("deprecation")
  private synchronized void startScreen(Intent intent) {
    // Duplicate foreground-service starts must not replace an active MediaProjection or stop its delivering thread.
    if (screenRunning) { emit("room-native-screen-state", object("active", true)); return; }
    Intent grant = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("grant", Intent.class) : intent.getParcelableExtra("grant");
    // Requires both a grant intent and a result of exactly RESULT_OK.
    if (grant == null || intent.getIntExtra("result", 0) != Activity.RESULT_OK) throw new IllegalArgumentException("Fresh screen-sharing approval required.");
    // Set before the projection exists, so any later throw reaches onStartCommand's catch, where
    // stopScreen tears down the thread and notification.
    screenRunning = true;
    updateForeground();
    captureThread = new HandlerThread("room-screen");
    captureThread.start();
    capture = new Handler(captureThread.getLooper());
    projection = getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK, grant);
    if (projection == null) throw new IllegalStateException("Screen-sharing permission unavailable.");
    // A new generation per session. Callbacks and frames capture it and are ignored once
    // stopScreen or a newer session increments it.
    int generation = ++captureGeneration;
    projection.registerCallback(new MediaProjection.Callback() {
      @Override public void onStop() {
        // Checked once on the callback thread and again on main, because stopScreen may run
        // between the post and its execution.
        if (generation == captureGeneration) main.post(() -> { if (generation == captureGeneration) stopScreen("Screen sharing was stopped by Android."); });
      }
      @Override public void onCapturedContentResize(int width, int height) {
        if (generation == captureGeneration && capture != null) capture.post(() -> resize(width, height, generation));
      }
    }, main);
    DisplayMetrics metrics = new DisplayMetrics();
    getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
    sourceWidth = Math.max(1, metrics.widthPixels);
    sourceHeight = Math.max(1, metrics.heightPixels);
    density = metrics.densityDpi;
    // Width is capped at 960 and height is scaled to keep the aspect ratio; for example, 1080x2400
    // becomes 960 by round(2133.33) = 2133, while 720x1600 stays unchanged.
    frameWidth = Math.min(960, sourceWidth);
    frameHeight = Math.max(1, (int) Math.round((double) sourceHeight * frameWidth / sourceWidth));
    // The reader must exist first, because the virtual display renders into its surface.
    reader = newReader(generation);
    display = projection.createVirtualDisplay("Room approved screen share", frameWidth, frameHeight, density,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, capture);
    // Follow size and rotation changes of the default display.
    getSystemService(DisplayManager.class).registerDisplayListener(displayListener, capture);
    emit("room-native-screen-state", object("active", true));
  }

  private ImageReader newReader(int generation) {
    // Holds two RGBA images. frame() uses acquireLatestImage, so backlog is skipped instead of
    // queued.
    ImageReader value = ImageReader.newInstance(frameWidth, frameHeight, PixelFormat.RGBA_8888, 2);
    value.setOnImageAvailableListener(imageReader -> frame(imageReader, generation), capture);
    return value;
  }

  private synchronized void resize(int width, int height, int generation) {
    // Same-size reports are no-ops; for example, a display change event that keeps 1080x2400 does
    // not rebuild the reader.
    if (!screenRunning || display == null || generation != captureGeneration || width < 1 || height < 1 || (width == sourceWidth && height == sourceHeight)) return;
    try {
      sourceWidth = width;
      sourceHeight = height;
      frameWidth = Math.min(960, width);
      frameHeight = Math.max(1, (int) Math.round((double) height * frameWidth / width));
      // Keep the prior target valid until its replacement is attached, then close it to release image buffers.
      ImageReader old = reader;
      reader = newReader(generation);
      display.resize(frameWidth, frameHeight, density);
      display.setSurface(reader.getSurface());
      if (old != null) {
        old.setOnImageAvailableListener(null, null);
        old.close();
      }
    } catch (RuntimeException captureError) {
      // Posted to main and rechecked there, so a failure from a superseded session cannot stop a
      // newer one.
      main.post(() -> { if (generation == captureGeneration) stopScreen("Android could not resize the shared screen. Start a new sharing session."); });
    }
  }

  private synchronized void frame(ImageReader imageReader, int generation) {
    // Retire delayed frame callbacks from an older projection before they can publish into a new session.
    if (!screenRunning || generation != captureGeneration || imageReader != reader) return;
    Bitmap bitmap = null;
    // Try-with-resources closes every acquired image, including throttled ones, so the reader's
    // two slots never stay full.
    try (Image image = imageReader.acquireLatestImage()) {
      if (image == null) return;
      long now = SystemClock.elapsedRealtime();
      if (now - lastFrame < 200) return; // at most five frames per second
      lastFrame = now;
      Image.Plane plane = image.getPlanes()[0];
      // Only 4-byte pixels are copied; each row is compacted past its stride padding.
      if (plane.getPixelStride() != 4) return;
      int width = image.getWidth();
      int height = image.getHeight();
      int rowStride = plane.getRowStride();
      ByteBuffer source = plane.getBuffer();
      // Sized for tightly packed pixels; for example, 960x2133 needs 8,190,720 bytes. With a row
      // stride of 3904, the 64 padding bytes at the end of each row are skipped.
      ByteBuffer compact = ByteBuffer.allocate(width * height * 4);
      for (int y = 0; y < height; y++) {
        ByteBuffer row = source.duplicate();
        ((Buffer) row).position(y * rowStride);
        ((Buffer) row).limit(y * rowStride + width * 4);
        compact.put(row);
      }
      ((Buffer) compact).flip();
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.copyPixelsFromBuffer(compact);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 65, out);
      byte[] encoded = out.toByteArray();
      // Frames larger than 1.5 MB are dropped.
      if (encoded.length > 1_500_000 || generation != captureGeneration || !screenRunning) return;
      emit("room-native-screen-frame", object("data", Base64.encodeToString(encoded, Base64.NO_WRAP), "width", width, "height", height));
    } catch (RuntimeException ignored) {
    } finally {
      if (bitmap != null) bitmap.recycle();
    }
  }

  private void stopScreen(String error) { stopScreen(error, true); }

  /**
   * stopAll and onDestroy pass false, since they cancel or retire start generations themselves.
   */
  private synchronized void stopScreen(String error, boolean cancelRequests) {
    if (cancelRequests) starts.cancelScreen();
    boolean wasRunning = screenRunning;
    screenRunning = false;
    captureGeneration++; // retire delayed callbacks before either stopping resource can recycle them
    getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
    if (capture != null) capture.removeCallbacksAndMessages(null);
    if (display != null) { display.release(); display = null; }
    if (reader != null) { reader.setOnImageAvailableListener(null, null); reader.close(); reader = null; }
    MediaProjection old = projection;
    projection = null;
    // The field is cleared first, and the earlier generation increment makes the resulting onStop
    // callback a no-op.
    if (old != null) old.stop();
    if (captureThread != null) captureThread.quitSafely();
    captureThread = null;
    capture = null;
    // An idle stop without an error emits nothing, which avoids duplicate inactive events.
    if (wasRunning || !error.isEmpty()) emit("room-native-screen-state", error.isEmpty() ? object("active", false) : object("active", false, "error", error));
    // If a call remains, the notification is rebuilt without the media-projection type; otherwise
    // the service leaves the foreground and stops.
    if (callRunning) updateForeground();
    else { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
  }

  private void stopAll(String error) {
    starts.cancelAll();
    // ownsAudioMode is included, so audio left half-configured by a failed start is still restored
    // below.
    if (!callRunning && !screenRunning && !ownsAudioMode) {
      // Nothing is running; still remove the notification and stop the service.
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      if (!error.isEmpty()) emit("room-native-call-state", object("active", false, "error", error));
      return;
    }
    callRunning = false;
    // callRunning is already false, so stopScreen also removes the foreground notification and
    // calls stopSelf.
    stopScreen("", false);
    restoreAudio();
    emit("room-native-call-state", error.isEmpty() ? object("active", false) : object("active", false, "error", error));
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /**
   * Registered on the capture handler. It passes the current captureGeneration, so resize's
   * same-size guard is what filters events that change nothing.
   */
  private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
    @Override public void onDisplayAdded(int id) {}
    @Override public void onDisplayRemoved(int id) {}
    @Override public void onDisplayChanged(int id) {
      if (id != Display.DEFAULT_DISPLAY || !screenRunning) return;
      DisplayMetrics metrics = new DisplayMetrics();
      getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
      resize(metrics.widthPixels, metrics.heightPixels, captureGeneration);
    }
  };

  /**
   * Removing the app task ends both the call and the screen share.
   */
  @Override public void onTaskRemoved(Intent rootIntent) { stopAll(""); super.onTaskRemoved(rootIntent); }

  @Override public void onDestroy() {
    // Evaluated before the retire calls, so it reflects whether this service's call generation was
    // current when destruction began. Only then is a final inactive call state emitted.
    boolean retiringCurrentCall = starts.allowsCall(ownerCallGeneration);
    starts.retireCall(ownerCallGeneration);
    starts.retireScreen(ownerScreenGeneration);
    callRunning = false;
    stopScreen("", false);
    restoreAudio();
    // A newer instance may already be registered, and it must not be cleared.
    if (instance == this) instance = null;
    if (retiringCurrentCall) emit("room-native-call-state", object("active", false));
    super.onDestroy();
  }
}
