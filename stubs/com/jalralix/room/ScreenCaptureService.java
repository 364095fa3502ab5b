/*
 * Stand-in for Android's screen-capture service, which Robolectric lacks: the projection binder
 * that a granted consent carries. MediaProjectionManager.getMediaProjection builds a real
 * MediaProjection on it; stop() tells the projection's callbacks, as the system does.
 */
package com.jalralix.room;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

final class ScreenCaptureService extends IMediaProjection.Stub {
  private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
  int starts;
  boolean stopped;

  /** The consent result's data, as the consent dialog hands it to the activity. */
  Intent grant() { Bundle extras = new Bundle(); extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this); return new Intent().putExtras(extras); }

  @Override public void start(IMediaProjectionCallback callback) { starts++; callbacks.add(callback); }
  @Override public void stop() throws RemoteException { stopped = true; for (IMediaProjectionCallback callback : new ArrayList<>(callbacks)) callback.onStop(); }
  @Override public boolean canProjectAudio() { return false; }
  @Override public boolean canProjectVideo() { return true; }
  @Override public boolean canProjectSecureVideo() { return false; }
  @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
  @Override public void registerCallback(IMediaProjectionCallback callback) { callbacks.add(callback); }
  @Override public void unregisterCallback(IMediaProjectionCallback callback) { callbacks.remove(callback); }
  @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
  @Override public int getTaskId() { return -1; }
  @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
  @Override public void setTaskId(int id) {}
  @Override public boolean isValid() { return !stopped; }
  @Override public void notifyVirtualDisplayCreated(int displayId) {}
}
