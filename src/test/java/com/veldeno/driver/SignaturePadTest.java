package com.veldeno.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class SignaturePadTest {
  @Test public void onlyADrawnLineSignsAndTheExportIsA600By240Png() {
    final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    final SignaturePad pad = new SignaturePad(parent.getContext());
    parent.addView(pad); pad.layout(0, 0, 300, 120);
    touch(pad, MotionEvent.ACTION_DOWN, 40); touch(pad, MotionEvent.ACTION_MOVE, 40.5f); touch(pad, MotionEvent.ACTION_UP, 40.5f);
    assertFalse(pad.signed());
    touch(pad, MotionEvent.ACTION_DOWN, 10); touch(pad, MotionEvent.ACTION_MOVE, 80);
    assertTrue(pad.signed());
    final String png = pad.png();
    assertTrue(png.startsWith("data:image/png;base64,"));
    final ByteBuffer image = ByteBuffer.wrap(Base64.decode(png.substring(22), Base64.DEFAULT));
    assertEquals(0x89504E47, image.getInt(0));
    assertEquals(600, image.getInt(16)); assertEquals(240, image.getInt(20));
    pad.clear();
    assertFalse(pad.signed());
  }

  private static void touch(SignaturePad pad, int action, float at) {
    pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0));
  }
}
