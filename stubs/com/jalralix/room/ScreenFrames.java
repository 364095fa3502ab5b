/*
 * Stand-in for the mirrored display's frames: Robolectric's ImageReader hands out images without
 * pixels. Registered as a shadow, each image gets one RGBA plane of its own size, filled with the
 * colour that draw() last put on the reader's surface.
 */
package com.jalralix.room;

import android.graphics.Canvas;
import android.graphics.Color;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ScreenFrames extends ShadowImageReader.ShadowSurfaceImage {
  private static volatile int color;

  /** Plays the display: draws one frame of the colour into the reader's surface. */
  static void draw(ImageReader reader, int argb) {
    color = argb;
    Surface surface = reader.getSurface();
    Canvas canvas = surface.lockCanvas(null);
    canvas.drawColor(argb);
    surface.unlockCanvasAndPost(canvas);
  }

  @Implementation protected Image.Plane[] getPlanes() {
    int width = getWidth();
    ByteBuffer pixels = ByteBuffer.allocate(width * getHeight() * 4);
    byte[] rgba = {(byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color), (byte) Color.alpha(color)};
    while (pixels.hasRemaining()) pixels.put(rgba);
    pixels.flip();
    return new Image.Plane[] {new Image.Plane() {
      @Override public int getRowStride() { return width * 4; }
      @Override public int getPixelStride() { return 4; }
      @Override public ByteBuffer getBuffer() { return pixels; }
    }};
  }
}
