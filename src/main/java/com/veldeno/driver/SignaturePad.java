/*
 * Captures a signature by drawing strokes into a fixed 600 by 240 bitmap that is stretched to the
 * view on every draw. Touch points are scaled the opposite way so strokes land where the finger
 * is. signed() reports whether any stroke was drawn, png() exports the bitmap as a PNG data URL,
 * and clear() resets it to white.
 */
package com.veldeno.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

final class SignaturePad extends View {
  /**
   * Fixed size, so the exported image is the same whatever the screen size.
   */
  private final Bitmap bitmap = Bitmap.createBitmap(600, 240, Bitmap.Config.ARGB_8888);
  private final Canvas surface = new Canvas(bitmap);
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Rect target = new Rect();
  private float x, y; private boolean signed;
  SignaturePad(Context context) {
    super(context); paint.setColor(Color.rgb(32, 29, 23));
    paint.setStrokeWidth(3.6f); paint.setStrokeCap(Paint.Cap.ROUND);
    setContentDescription("Recipient signature canvas");
    setFocusable(true);
    // Starts white, so the export has an opaque background.
    clear();
  }
  @Override protected void onDraw(Canvas canvas) {
    target.set(0, 0, getWidth(), getHeight()); canvas.drawBitmap(bitmap, null, target, null);
  }
  @Override public boolean onTouchEvent(MotionEvent event) {
    // Map view coordinates onto the fixed-size bitmap.
    final float nativeX = event.getX() * 600f / Math.max(1, getWidth());
    final float nativeY = event.getY() * 240f / Math.max(1, getHeight());
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Stops a scrolling parent from taking over the gesture mid-stroke.
        getParent().requestDisallowInterceptTouchEvent(true);
        x = nativeX; y = nativeY; return true;
      case MotionEvent.ACTION_MOVE:
        // Moves of 1.5 bitmap pixels or less are ignored, but the anchor stays put, so small moves
        // add up until they cross the threshold.
        if (Math.hypot(nativeX - x, nativeY - y) > 1.5d) {
          surface.drawLine(x, y, nativeX, nativeY, paint);
          // Only a drawn line marks the pad signed; a plain tap does not.
          signed = true; x = nativeX; y = nativeY; invalidate();
        }
        return true;
      case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
        getParent().requestDisallowInterceptTouchEvent(false);
        // Reports the finished gesture as a click for accessibility services.
        performClick();
        return true;
    }
    return true;
  }
  @Override public boolean performClick() { super.performClick(); return true; }
  boolean signed() { return signed; }
  void clear() { surface.drawColor(Color.WHITE); signed = false; invalidate(); }
  /**
   * PNG is lossless, so the quality argument has no effect.
   */
  String png() {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    return "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
  }
}
