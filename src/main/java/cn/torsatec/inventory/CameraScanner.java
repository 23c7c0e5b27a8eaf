/*
 * Shows the rear camera in a TextureView and reads QR codes from preview frames on a background
 * HandlerThread, reporting results to a Listener on the main thread. start, stop and the surface
 * callbacks create or cancel a Capture session, which opens the camera on the worker, sizes the
 * preview and handles each frame. In single mode it decodes a centred square crop; in group mode
 * it feeds the visible frame to a MultiQr.Batch. Every result travels back through ui.post and is
 * dropped unless its Capture is still the active one, so a replaced session never reports. A Guide
 * view over the preview draws the square target, or the corner frame with numbered marks for each
 * code found.
 */
package cn.torsatec.inventory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Rear-camera preview that reads QR codes, one at a time or as a group. */
public final class CameraScanner extends FrameLayout implements TextureView.SurfaceTextureListener {
  /**
   * All callbacks are invoked from runnables posted to the main looper. The onGroup defaults chain
   * from three arguments to two to one, and the three-argument default recycles the photo
   * afterwards, so a listener that keeps the bitmap must override that form.
   */
  public interface Listener {
    void onCode(String code);

    void onError(String message);

    default void onGroup(List<String> codes) {
    }

    default void onGroup(List<String> codes, List<MultiQr.Anchor> anchors) {
      onGroup(codes);
    }

    default void onCount(int count) {
    }

    default void onGroup(List<String> codes, List<MultiQr.Anchor> anchors, Bitmap photo) {
      try {
        onGroup(codes, anchors);
      } finally {
        if (photo != null) {
          photo.recycle();
        }
      }
    }

    /**
     * Called when setting the flash mode throws; the torch is then marked unavailable and off.
     */
    default void onTorchError(String message) {
    }
  }

  /**
   * Apart from covered, the fields below are read and written on the main thread only.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final TextureView preview;
  private final Guide guide;
  /**
   * Created lazily by openIfReady, reused across sessions, and torn down only on detach.
   */
  private HandlerThread cameraThread;
  private Handler worker;
  private Listener listener;
  /**
   * The current session, or null when closed; posted runnables compare it with their own Capture
   * to discard work from replaced sessions.
   */
  private Capture active;
  private boolean requested;
  private boolean multi;
  /**
   * Volatile because the worker reads it in onPreviewFrame; while true, frames are skipped and
   * pending single results are dropped.
   */
  private volatile boolean covered;
  private boolean torchAvailable;
  private boolean torchEnabled;
  /**
   * The last code reported in single mode; the same text is not reported again until rearm clears
   * it.
   */
  private String heldCode;
  /**
   * Time of the first blank frame in the current run, or -1 while codes are being read.
   */
  private long blankSince = -1;
  // Pixels hidden by overlaying controls at the top and bottom edges; the guide
  // and the visible part of the frame are inset by this band.
  private int overlayBand;

  public CameraScanner(Context context) {
    super(context);
    setBackgroundColor(Screen.LENS);
    preview = new TextureView(context);
    preview.setSurfaceTextureListener(this);
    addView(preview, Screen.FILL, Screen.FILL);
    guide = new Guide(context);
    addView(guide, Screen.FILL, Screen.FILL);
  }

  /**
   * Must run before the camera opens, because Capture derives its visible area from the band when
   * it opens; otherwise it throws.
   */
  void reserveControls(int bandPixels) {
    if (active != null) {
      throw new IllegalStateException("Camera already open");
    }
    overlayBand = Math.max(0, bandPixels);
    guide.invalidate();
  }

  /**
   * Caps the band so at least 64 pixels of height stay visible. Example: height 400 with a band of
   * 200 gives min(200, (400 - 64) / 2 = 168) = 168, leaving 64 pixels.
   */
  private int inset(int height) {
    return Math.min(overlayBand, Math.max(0, (height - 64) / 2));
  }

  void setCovered(boolean covered) {
    this.covered = covered;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * stop clears requested, so the new mode only takes effect when start is called again; the next
   * Capture reads multi when it builds its batch.
   */
  public void setMulti(boolean enabled) {
    if (multi == enabled) {
      return;
    }
    stop();
    rearm();
    multi = enabled;
    guide.invalidate();
  }

  public void start() {
    requested = true;
    openIfReady();
  }

  public void stop() {
    requested = false;
    closeCapture();
  }

  public void rearm() {
    heldCode = null;
    blankSince = -1;
  }

  /**
   * Flips the recorded state at once and applies it on the worker. It returns false without change
   * when no session exists or when fitPreview has not yet reported torch support.
   */
  public boolean toggleTorch() {
    final Capture capture = active;
    if (capture == null || !torchAvailable) {
      return false;
    }
    torchEnabled = !torchEnabled;
    final boolean enabled = torchEnabled;
    worker.post(() -> capture.setTorch(enabled));
    return enabled;
  }

  /**
   * Called from start and from the surface callbacks, so whichever of them comes last opens the
   * camera.
   */
  private void openIfReady() {
    if (!requested
        || active != null
        || !preview.isAvailable()
        || getDisplay() == null) {
      return;
    }
    int width = preview.getWidth();
    int height = preview.getHeight();
    if (width == 0 || height == 0) {
      return;
    }
    if (worker == null) {
      cameraThread = new HandlerThread("scanner-qr");
      cameraThread.start();
      worker = new Handler(cameraThread.getLooper());
    }
    active =
        new Capture(
            preview.getSurfaceTexture(),
            width,
            height,
            getDisplay().getRotation() * 90);
    // Opening runs on the worker so the main thread never blocks in Camera.open.
    worker.post(active::open);
  }

  /**
   * Setting cancelled stops the worker from handling further frames even before the queued release
   * runs behind any work already waiting on that thread.
   */
  private void closeCapture() {
    guide.clear();
    blankSince = -1;
    torchAvailable = false;
    torchEnabled = false;
    Capture stale = active;
    if (stale != null) {
      stale.cancelled = true;
      worker.post(active::release);
      active = null;
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    openIfReady();
  }

  /**
   * Visible area, crop and transform all depend on the view size, so the session is rebuilt.
   */
  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    closeCapture();
    openIfReady();
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    closeCapture();
    // Returning false tells TextureView not to release the surface itself; the release is queued
    // after the camera release so the camera stops using the texture first. With no worker, or a
    // failed post, the view releases it.
    return worker == null || !worker.post(surface::release);
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  @Override
  protected void onDetachedFromWindow() {
    stop();
    if (cameraThread != null) {
      // quitSafely still runs messages already queued, such as the release posted by stop.
      cameraThread.quitSafely();
      cameraThread = null;
      worker = null;
    }
    super.onDetachedFromWindow();
  }

  /**
   * Runs on the main thread with the frame's capture time. Example: blank frames at 0, 500 and
   * 1000 ms set blankSince to 0, and at 1000 the gap reaches 1000, so rearm lets the same code be
   * reported again. A decoded frame resets the blank run; a repeat of heldCode is ignored.
   */
  private void handleFrame(String code, long now) {
    if (code == null) {
      if (blankSince < 0) {
        blankSince = now;
      }
      if (now - blankSince >= 1000) {
        rearm();
      }
      return;
    }
    blankSince = -1;
    if (code.equals(heldCode)) {
      return;
    }
    heldCode = code;
    if (listener != null) {
      listener.onCode(code);
    }
  }

  /**
   * Leaves the chosen camera's data in info, whose orientation open uses; returns -1 when there is
   * no back camera.
   */
  private static int rearCamera(Camera.CameraInfo info) {
    for (int i = 0, n = Camera.getNumberOfCameras(); i < n; i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Upper bounds on the preview size for each mode.
   */
  private static final int SINGLE_PREVIEW_WIDTH = 1280;
  private static final int SINGLE_PREVIEW_HEIGHT = 960;
  private static final int MULTI_PREVIEW_WIDTH = 1920;
  private static final int MULTI_PREVIEW_HEIGHT = 1080;
  private static final long SINGLE_FRAME_INTERVAL_MS = 110;
  private static final long MULTI_FRAME_INTERVAL_MS = 140;
  /**
   * A group is published on the first frame at least 1000 ms after the first read, or by the
   * deadline at 1600 ms if frames stop arriving.
   */
  private static final long MULTI_STABLE_MS = 1000;
  private static final long MULTI_GRACE_MS = 1600;
  /**
   * The decoded crop and the drawn square share this ratio, so the square on screen matches the
   * decoded area.
   */
  private static final float SINGLE_GUIDE_RATIO = 0.82f;

  /**
   * Group mode takes the tallest size within its bounds, ties going to the narrower; single mode
   * takes the largest area. Example for group mode: from 1920x1080, 1440x1080 and 1280x720 it
   * picks 1440x1080. If no size fits, the camera's current size stays.
   */
  private static void configure(Camera camera, boolean multi) {
    Camera.Parameters parameters = camera.getParameters();
    Camera.Size best = null;
    int maxWidth = multi ? MULTI_PREVIEW_WIDTH : SINGLE_PREVIEW_WIDTH;
    int maxHeight = multi ? MULTI_PREVIEW_HEIGHT : SINGLE_PREVIEW_HEIGHT;
    for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
      if (s.width <= maxWidth
          && s.height <= maxHeight
          && (best == null
              || (multi
                  ? s.height > best.height
                      || s.height == best.height && s.width < best.width
                  : s.width * s.height > best.width * best.height))) {
        best = s;
      }
    }
    if (best != null) {
      parameters.setPreviewSize(best.width, best.height);
    }
    // decode and thumbnail read a full Y plane followed by interleaved V and U bytes, which is the
    // NV21 layout.
    parameters.setPreviewFormat(ImageFormat.NV21);
    List<String> focus = parameters.getSupportedFocusModes();
    // Prefer continuous focus; plain autofocus is re-triggered by Capture.focus().
    if (focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    } else if (focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    } else if (focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    }
    camera.setParameters(parameters);
  }

  /** Camera session: single QR crop or grouped recognition over the visible frame. */
  private final class Capture implements Camera.PreviewCallback {
    private final Handler owner = worker;
    private final SurfaceTexture texture;
    private final int viewWidth;
    private final int viewHeight;
    private final int rotation;
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * A non-null batch marks group mode, fixed for the session's lifetime.
     */
    private final MultiQr.Batch batch = multi ? new MultiQr.Batch() : null;
    /**
     * Kept in a field so the same runnable can be removed from owner later.
     */
    private final Runnable deadline = this::publishGroup;
    private Camera camera;
    private int width;
    private int height;
    /**
     * Side of the single-mode square, in buffer pixels.
     */
    private int crop;
    private int displayDegrees;
    /**
     * Width and height, in buffer orientation, of the part of the frame shown on screen.
     */
    private int visibleWidth;
    private int visibleHeight;
    private long nextFrame;
    /**
     * Time of the first frame with a non-empty batch, or -1 before it.
     */
    private long firstRead = -1;
    private Bitmap bestPhoto;
    private boolean published;
    volatile boolean cancelled;

    Capture(SurfaceTexture texture, int viewWidth, int viewHeight, int rotation) {
      this.texture = texture;
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
      this.rotation = rotation;
    }

    void open() {
      if (cancelled) {
        return;
      }
      try {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = rearCamera(info);
        if (id < 0) {
          fail("未找到后置摄像头，请使用扫码枪。");
          return;
        }
        camera = Camera.open(id);
        // stop may arrive while Camera.open blocks; the release it queues runs after this method
        // and closes the camera.
        if (cancelled) {
          return;
        }
        camera.setErrorCallback((error, openCamera) ->
            fail("摄像头连接中断，请重新开启。"));
        CameraScanner.configure(camera, batch != null);
        Camera.Parameters p = camera.getParameters();
        Camera.Size previewSize = p.getPreviewSize();
        width = previewSize.width;
        height = previewSize.height;
        // Example: sensor orientation 90 with display rotation 0 gives 90; with display rotation
        // 90 it gives 0.
        int degrees = (info.orientation - rotation + 360) % 360;
        camera.setDisplayOrientation(degrees);
        fitPreview(degrees, p.getSupportedFlashModes());
        camera.setPreviewTexture(texture);
        camera.setPreviewCallbackWithBuffer(this);
        // A single buffer of 12 bits per pixel, 1843200 bytes for 1280x960; frames arrive only
        // while a buffer is queued, so onPreviewFrame must hand it back.
        camera.addCallbackBuffer(new byte[width * height * 3 / 2]);
        camera.startPreview();
        // Plain autofocus does not refocus by itself, so focus keeps retriggering it.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(p.getFocusMode())) {
          focus();
        }
      } catch (SecurityException e) {
        fail("请在系统设置中允许访问摄像头。");
      } catch (IOException | RuntimeException e) {
        fail("无法打开后置摄像头，请关闭占用相机的应用后重试。");
      }
    }

    /**
     * scale is the factor that makes the rotated buffer cover the view. Example: 1280x960 sideways
     * becomes 960x1280 in an unbanded 1080x1920 view, so scale = max(1.125, 1.5) = 1.5,
     * visibleWidth = min(1280, 1920 / 1.5) = 1280, visibleHeight = min(960, 1080 / 1.5) = 720,
     * crop = round(1080 * 0.82 / 1.5) = 590.
     */
    private void fitPreview(int degrees, List<String> flashModes) {
      boolean sideways = degrees % 180 != 0;
      int bufferWidth = sideways ? height : width;
      int bufferHeight = sideways ? width : height;
      float scale = Math.max(viewWidth / (float) bufferWidth, viewHeight / (float) bufferHeight);
      displayDegrees = degrees;
      int visibleViewHeight = viewHeight - inset(viewHeight) * 2;
      visibleWidth =
          Math.min(
              width,
              Math.max(1, (int) ((sideways ? visibleViewHeight : viewWidth) / scale)));
      visibleHeight =
          Math.min(
              height,
              Math.max(1, (int) ((sideways ? viewWidth : visibleViewHeight) / scale)));
      crop =
          Math.max(
              1,
              Math.min(
                  Math.min(width, height),
                  Math.round(Math.min(viewWidth, visibleViewHeight) * SINGLE_GUIDE_RATIO / scale)));
      // TextureView stretches the buffer to fill the view; this matrix, with x 1.333 and y 1.0 in
      // the example, restores the aspect ratio and crops around the centre.
      Matrix matrix = new Matrix();
      matrix.setScale(
          bufferWidth * scale / viewWidth, bufferHeight * scale / viewHeight,
          viewWidth / 2f, viewHeight / 2f);
      // torchAvailable is a main-thread field, so it is set from a post and only for the
      // still-active session.
      ui.post(
          () -> {
            if (active != this) {
              return;
            }
            preview.setTransform(matrix);
            torchAvailable =
                flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
          });
    }

    /**
     * Each completed autofocus schedules another one 1.6 s later on the worker, until the session
     * is cancelled.
     */
    private void focus() {
      if (cancelled || camera == null) {
        return;
      }
      try {
        camera.autoFocus((ok, cam) -> {
          if (!cancelled) {
            owner.postDelayed(this::focus, 1600);
          }
        });
      } catch (RuntimeException ignored) {
        // Autofocus is best effort.
      }
    }

    /**
     * On failure, the state is turned off and the listener told, but only while this session is
     * still active.
     */
    void setTorch(boolean enabled) {
      if (cancelled || camera == null) {
        return;
      }
      try {
        Camera.Parameters p = camera.getParameters();
        p.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(p);
      } catch (RuntimeException e) {
        ui.post(
            () -> {
              if (active != this) {
                return;
              }
              torchAvailable = false;
              torchEnabled = false;
              if (listener != null) {
                listener.onTorchError("设备无法切换补光灯。");
              }
            });
      }
    }

    /**
     * Tries the hybrid binarizer and then the global histogram one on the same centred square,
     * returning null if both fail. Example: 1280x960 with crop 590 starts at left 345, top 185.
     */
    private String decode(byte[] data) {
      int left = (width - crop) / 2;
      int top = (height - crop) / 2;
      PlanarYUVLuminanceSource source =
          new PlanarYUVLuminanceSource(data, width, height, left, top, crop, crop, false);
      try {
        return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
      } catch (ReaderException firstFailure) {
        try {
          return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source))).getText();
        } catch (ReaderException ignored) {
          return null;
        }
      }
    }

    /**
     * The stop predicate passed to the batch lets it abandon work once the session is cancelled or
     * the grace period has run out. previous is the anchor count before this frame.
     */
    private void collect(byte[] data) {
      int left = (width - visibleWidth) / 2;
      int top = (height - visibleHeight) / 2;
      PlanarYUVLuminanceSource source =
          new PlanarYUVLuminanceSource(
              data, width, height, left, top, visibleWidth, visibleHeight, false);
      int previous = batch.anchors().size();
      batch.add(
          source,
          displayDegrees,
          () ->
              cancelled
                  || firstRead >= 0
                      && SystemClock.elapsedRealtime() - firstRead >= MULTI_GRACE_MS);
      if (cancelled || batch.isEmpty()) {
        return;
      }
      // These snapshots are handed to the main thread for drawing and the count callback.
      List<MultiQr.Anchor> anchors = batch.currentAnchors();
      List<String> codes = batch.results();
      ui.post(
          () -> {
            if (active != this || cancelled) {
              return;
            }
            guide.show(anchors, codes);
            if (listener != null) {
              listener.onCount(anchors.size());
            }
          });
      // The photo is rebuilt only when the number of anchors grows, so it shows the frame with the
      // most codes.
      if (anchors.size() > previous) {
        discardPhoto();
        // The photo is optional; it is dropped when it cannot be built.
        try {
          bestPhoto = thumbnail(data);
        } catch (OutOfMemoryError | RuntimeException ignored) {
          bestPhoto = null;
        }
      }
      if (cancelled) {
        return;
      }
      long now = SystemClock.elapsedRealtime();
      // The first read arms the deadline; each later frame checks the stable period and publishes
      // on its own once it has passed.
      if (firstRead < 0) {
        firstRead = now;
        owner.postDelayed(deadline, MULTI_GRACE_MS);
      } else if (now - firstRead >= MULTI_STABLE_MS) {
        publishGroup();
      }
    }

    private void discardPhoto() {
      if (bestPhoto != null) {
        bestPhoto.recycle();
      }
      bestPhoto = null;
    }

    /**
     * Removes the 8 fractional bits of the fixed-point sums, rounding by adding 128. Example: Y
     * 235 gives 219 * 298 = 65262, and (65262 + 128) >> 8 = 255.
     */
    private int clamp(int sum) {
      return Math.max(0, Math.min(255, (sum + 128) >> 8));
    }

    /**
     * Converts the visible region of the NV21 buffer to an RGB_565 bitmap rotated to display
     * orientation, with its longest side at most 720. Example: visible 1280x720 sideways displays
     * as 720x1280, scale 0.5625, output 405x720. It returns null for a short buffer or odd
     * dimensions.
     */
    private Bitmap thumbnail(byte[] data) {
      int ySize = width * height;
      if (ySize + ySize / 2 > data.length || (width & 1) != 0 || (height & 1) != 0) {
        return null;
      }
      int originLeft = (width - visibleWidth) / 2;
      int originTop = (height - visibleHeight) / 2;
      boolean sideways = displayDegrees % 180 != 0;
      int displayWidth = sideways ? visibleHeight : visibleWidth;
      int displayHeight = sideways ? visibleWidth : visibleHeight;
      float scale = Math.min(1f, 720f / Math.max(displayWidth, displayHeight));
      int outWidth = Math.max(1, Math.round(displayWidth * scale));
      int outHeight = Math.max(1, Math.round(displayHeight * scale));
      int[] row = new int[outWidth];
      Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.RGB_565);
      try {
        for (int y = 0; y < outHeight; y++) {
          if (cancelled) {
            bitmap.recycle();
            return null;
          }
          // Samples the centre of each output cell, (2y + 1) / (2 * outHeight) of the way down the
          // displayed height.
          int displayY = (y * 2 + 1) * displayHeight / (outHeight * 2);
          for (int x = 0; x < outWidth; x++) {
            int displayX = (x * 2 + 1) * displayWidth / (outWidth * 2);
            int sourceX = sideways ? displayY : displayX;
            int sourceY = sideways ? displayX : displayY;
            // Rotation is undone by swapping the axes when sideways and mirroring them according
            // to the display degrees.
            if (displayDegrees == 180 || displayDegrees == 270) {
              sourceX = visibleWidth - 1 - sourceX;
            }
            if (displayDegrees == 90 || displayDegrees == 180) {
              sourceY = visibleHeight - 1 - sourceY;
            }
            sourceX += originLeft;
            sourceY += originTop;
            // The chroma plane follows the Y plane with one V,U pair per 2x2 block, so the row is
            // halved and the column rounded down to even.
            int chroma = ySize + sourceY / 2 * width + (sourceX & ~1);
            // Integer BT.601 limited-range conversion, with coefficients scaled by 256.
            int luma = Math.max(0, (data[sourceY * width + sourceX] & 255) - 16) * 298;
            int v = (data[chroma] & 255) - 128;
            int u = (data[chroma + 1] & 255) - 128;
            row[x] =
                0xFF000000
                    | clamp(luma + 409 * v) << 16
                    | clamp(luma - 100 * u - 208 * v) << 8
                    | clamp(luma + 516 * u);
          }
          bitmap.setPixels(row, 0, outWidth, 0, y, outWidth, 1);
        }
        return bitmap;
      } catch (Throwable e) {
        bitmap.recycle();
        throw e;
      }
    }

    /**
     * Reached from collect or from the deadline; published makes it run once, and it also stops
     * frame handling. The photo passes to the main thread, which recycles it if the session is no
     * longer wanted.
     */
    private void publishGroup() {
      if (cancelled || published || batch == null || batch.isEmpty()) {
        return;
      }
      published = true;
      owner.removeCallbacks(deadline);
      List<String> codes = batch.results();
      List<MultiQr.Anchor> anchors = batch.anchors();
      Bitmap photo = bestPhoto;
      bestPhoto = null;
      ui.post(
          () -> {
            if (active != this || cancelled || !requested || !multi) {
              if (photo != null) {
                photo.recycle();
              }
              return;
            }
            // The camera is stopped before the listener runs, so a group ends the scan.
            stop();
            if (listener != null) {
              listener.onGroup(codes, anchors, photo);
            } else if (photo != null) {
              photo.recycle();
            }
          });
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
      if (cancelled || published || cam != camera) {
        return;
      }
      if (data == null) {
        fail("摄像头预览数据不可用，请重新开启。");
        return;
      }
      try {
        long now = SystemClock.elapsedRealtime();
        // Skipped frames still fall through to return their buffer.
        if (now >= nextFrame && !covered) {
          if (batch != null) {
            collect(data);
            // Grouped frames are paced from the end of the decoding work.
            nextFrame = SystemClock.elapsedRealtime() + MULTI_FRAME_INTERVAL_MS;
          } else {
            nextFrame = now + SINGLE_FRAME_INTERVAL_MS;
            String code = decode(data);
            // The frame's own time goes along so the blank-run timing does not depend on when the
            // post runs.
            ui.post(
                () -> {
                  if (active == this && !covered) {
                    handleFrame(code, now);
                  }
                });
          }
        }
        // Once cancelled or published the buffer is kept, so no further frames are delivered.
        if (!cancelled && !published) {
          cam.addCallbackBuffer(data);
        }
      } catch (RuntimeException e) {
        fail("读取摄像头画面失败，请重新开启。");
      }
    }

    /**
     * Releases at once on the worker; the view is stopped and the listener told only if this
     * session is still active.
     */
    private void fail(String message) {
      release();
      ui.post(
          () -> {
            if (active != this) {
              return;
            }
            stop();
            if (listener != null) {
              listener.onError(message);
            }
          });
    }

    /**
     * Can run twice, for example after fail and then from closeCapture; the second call ends at
     * the null camera check.
     */
    void release() {
      cancelled = true;
      discardPhoto();
      // Drop a pending group deadline.
      owner.removeCallbacks(deadline);
      if (camera == null) {
        return;
      }
      try {
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
      } catch (RuntimeException ignored) {
        // The camera is released regardless.
      } finally {
        camera.release();
        camera = null;
      }
    }
  }

  /**
   * Anchor positions and sizes are fractions of the visible area, which onDraw maps to view pixels
   * below the band.
   */
  private final class Guide extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private List<MultiQr.Anchor> marks = Collections.emptyList();
    private List<String> codes = Collections.emptyList();
    /**
     * Texts found at more than one anchor; their marks are drawn red.
     */
    private final Set<String> repeats = new HashSet<>();

    Guide(Context context) {
      super(context);
      paint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
      label.setTextAlign(Paint.Align.CENTER);
      label.setFakeBoldText(true);
    }

    void clear() {
      marks = Collections.emptyList();
      codes = Collections.emptyList();
      repeats.clear();
      invalidate();
    }

    /**
     * Example: anchors with texts A, B, A leave repeats as {A}.
     */
    void show(List<MultiQr.Anchor> anchors, List<String> decoded) {
      marks = anchors;
      codes = decoded;
      repeats.clear();
      Set<String> seen = new HashSet<>();
      for (MultiQr.Anchor anchor : anchors) {
        if (!seen.add(anchor.text)) {
          repeats.add(anchor.text);
        }
      }
      invalidate();
    }

    private void drawMarks(Canvas canvas, float width, float height) {
      // The count badge is drawn only when no band is reserved.
      if (overlayBand == 0 && !marks.isEmpty()) {
        String summary = "当前 " + marks.size() + " 个码位  ·  保持稳定";
        label.setTextSize(12f * density);
        float badgeHeight = 24f * density;
        float badgeTop = 6f * density;
        float badgeWidth = label.measureText(summary) + 20f * density;
        paint.setColor(0xE60E263C);
        canvas.drawRoundRect(
            width / 2 - badgeWidth / 2, badgeTop, width / 2 + badgeWidth / 2,
            badgeTop + badgeHeight, badgeHeight / 2, badgeHeight / 2, paint);
        label.setColor(Color.WHITE);
        canvas.drawText(
            summary, width / 2, badgeTop + badgeHeight / 2 - (label.ascent() + label.descent()) / 2,
            label);
      }
      for (MultiQr.Anchor anchor : marks) {
        float cx = anchor.x * width;
        float cy = anchor.y * height;
        float halfWidth = anchor.width * width / 2;
        float halfHeight = anchor.height * height / 2;
        // Each corner bracket spans 55% of the smaller half-size of the mark.
        float bracket = Math.min(halfWidth, halfHeight) * 0.55f;
        int color = repeats.contains(anchor.text) ? 0xFFFF6565 : 0xFF43F6ED;
        paint.setColor(color);
        // Bit 0 of corner picks the right side and bit 1 the bottom.
        for (int corner = 0; corner < 4; corner++) {
          int side = (corner & 1) == 0 ? -1 : 1;
          int vertical = (corner & 2) == 0 ? -1 : 1;
          float x = cx + side * halfWidth;
          float y = cy + vertical * halfHeight;
          canvas.drawLine(x, y, x - side * bracket, y, paint);
          canvas.drawLine(x, y, x, y - vertical * bracket, paint);
        }
        float radius =
            Math.max(6f * density, Math.min(12f * density, Math.min(halfWidth, halfHeight) * 0.55f));
        paint.setColor(0xEE0E263C);
        canvas.drawCircle(cx, cy, radius, paint);
        label.setColor(color);
        // The number is the text's position in codes plus one, or 0 if it is absent there; three
        // or more digits get a smaller font.
        String text = String.valueOf(codes.indexOf(anchor.text) + 1);
        label.setTextSize(radius * (text.length() < 3 ? 1.16f : 0.86f));
        canvas.drawText(text, cx, cy - (label.ascent() + label.descent()) / 2, label);
      }
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float width = getWidth();
      int bandTop = inset(getHeight());
      float height = getHeight() - bandTop * 2;
      canvas.translate(0, bandTop);
      paint.setStrokeWidth(2.5f * density);
      paint.setStrokeCap(Paint.Cap.ROUND);
      if (multi) {
        float margin = Math.min(width, height) * 0.045f;
        float length = Math.min(width, height) * 0.088f;
        paint.setColor(0xFF70C2FF);
        for (int corner = 0; corner < 4; corner++) {
          float left = (corner & 1) == 0 ? margin : width - margin;
          float top = (corner & 2) == 0 ? margin : height - margin;
          canvas.drawLine(left, top, left + ((corner & 1) == 0 ? length : -length), top, paint);
          canvas.drawLine(left, top, left, top + ((corner & 2) == 0 ? length : -length), paint);
        }
        drawMarks(canvas, width, height);
        return;
      }
      // In single mode the area outside the square is dimmed with four rectangles, then one corner
      // bracket is drawn and the canvas turned 90 degrees about the centre four times; because the
      // guide is square, each turn lands on the next corner and four turns restore the canvas.
      float size = Math.min(width, height) * SINGLE_GUIDE_RATIO;
      float left = (width - size) / 2;
      float top = (height - size) / 2;
      paint.setColor(0x65000000);
      canvas.drawRect(0, 0, width, top, paint);
      canvas.drawRect(0, top + size, width, height, paint);
      canvas.drawRect(0, top, left, top + size, paint);
      canvas.drawRect(left + size, top, width, top + size, paint);
      paint.setColor(0xFF70C2FF);
      float corner = size * 0.12f;
      for (int i = 0; i < 4; i++) {
        canvas.drawLine(left, top, left + corner, top, paint);
        canvas.drawLine(left, top, left, top + corner, paint);
        canvas.rotate(90, width / 2, height / 2);
      }
    }
  }
}
