/*
 * Draws a photo, or a dotted placeholder when there is none, fitted into the view with a round
 * marker over each code anchor, placed from the anchor's fractional position. The constructor
 * builds each anchor's color, label and detail text ahead of time. It matches the code's text
 * against displayOrder and reads the result at that index. fit() works out the zoomed, panned
 * image rectangle into the shared frame field. locate() must run after it, because it maps one
 * anchor into the shared bounds field. Double tap toggles 2.5x zoom around the tap point, dragging
 * pans only while zoomed, and a single tap selects the nearest marker and shows its text in the
 * given TextView.
 */
package cn.torsatec.inventory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Zoomable photo with code markers; tapping a marker shows its details. */
final class ArReview extends View {
    final Bitmap photo;
    private final List<MultiQr.Anchor> anchors;
    /**
     * Index-aligned with anchors; true only for the first copy of a code whose status is positive.
     */
    private final boolean[] green;
    private final String[] labels, descriptions;
    private final TextView detail;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector gestures;
    private final float dp;
    /**
     * Scratch rectangles that fit() and locate() overwrite on every call, so their contents are
     * valid only right after those calls.
     */
    private final RectF frame = new RectF(), bounds = new RectF();
    /**
     * -1 means no marker is selected.
     */
    private int selected = -1;
    /**
     * dx and dy offset the image centre from the view centre in pixels; fit() clamps them on every
     * layout pass.
     */
    private float zoom = 1f, dx, dy;

    ArReview(MainActivity activity, Bitmap image, List<MultiQr.Anchor> anchors,
             List<String> displayOrder, JSONArray results, int mode, TextView detail) {
        super(activity);
        photo = image;
        this.anchors = anchors;
        this.detail = detail;
        dp = getResources().getDisplayMetrics().density;
        int n = anchors.size();
        green = new boolean[n];
        labels = new String[n];
        descriptions = new String[n];
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < n; index++) {
            String code = anchors.get(index).text;
            // indexOf gives -1 for a code missing from displayOrder, so optJSONObject returns
            // null, status and name stay empty, and the number becomes "?".
            int order = displayOrder.indexOf(code);
            JSONObject result = results.optJSONObject(order);
            String status = result == null ? "" : result.optString("status");
            String name = result == null ? "" : result.optString("name");
            // Set.add returns false for a repeat, so every later copy of a code counts as a
            // duplicate whatever its status.
            boolean duplicate = !seen.add(code);
            green[index] = !duplicate && BatchDesk.positive(status);
            String number = order < 0 ? "?" : Integer.toString(order + 1);
            // For example, order 2 gives "3" when positive and "!3" otherwise.
            labels[index] = green[index] ? number : "!" + number;
            descriptions[index] = "第 " + number + " 码  ·  "
                    + (name.isEmpty() ? "未识别品种" : name) + "\n"
                    + (duplicate ? "同码商品，未重复计数" : BatchDesk.label(status, mode));
        }
        setBackground(activity.shape(image == null ? Screen.FIELD : Screen.BG, 14,
                Screen.LINE));
        setClipToOutline(true);
        setContentDescription((image == null ? "二维码位置示意" : "二维码实拍标记") + "，共 "
                + n + " 个码位。可在下方列表查看详情。");
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                if (!isAttachedToWindow()) return false;
                select(event.getX(), event.getY());
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent event) {
                // Zooms in to 2.5x from 1x, and otherwise back to 1x.
                float target = zoom > 1f ? 1f : 2.5f;
                // The shift keeps the tapped point near the same spot after zooming. With width
                // 400, tap x 100 and target 2.5, dx = (200 - 100) * 1.5 = 150. Zooming back to 1
                // resets the offset to 0.
                dx = (getWidth() / 2f - event.getX()) * (target - 1f);
                dy = (getHeight() / 2f - event.getY()) * (target - 1f);
                zoom = target;
                invalidate();
                return true;
            }
            @Override public boolean onScroll(MotionEvent first, MotionEvent second,
                                             float xDelta, float yDelta) {
                // At base zoom nothing can be panned, so the scroll is left unhandled.
                if (zoom <= 1f) return false;
                dx -= xDelta;
                dy -= yDelta;
                invalidate();
                return true;
            }
        });
        gestures.setIsLongpressEnabled(false);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // On each new touch, the parent is told not to steal the gesture only while zoomed, so
        // parent scrolling still works at 1x.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        gestures.onTouchEvent(event);
        // Always consuming the event lets the detector see the whole gesture sequence.
        return true;
    }

    private void fit() {
        float width = getWidth(), height = getHeight();
        // With no photo, the view's own size stands in as the image, so anchor fractions span the
        // padded view.
        float imageWidth = photo == null ? width : photo.getWidth();
        float imageHeight = photo == null ? height : photo.getHeight();
        float padding = (photo == null ? 13f : 2f) * dp;
        // This is the fit-inside scale times zoom. For example, a 400x300 view, a 1000x500 image
        // and 2px padding give min(396/1000, 296/500) = 0.396. The max(0) stops the scale going
        // negative when padding exceeds the view.
        float scale = zoom * Math.max(0f, Math.min((width - 2f * padding) / imageWidth,
                (height - 2f * padding) / imageHeight));
        float halfWidth = imageWidth * scale / 2f, halfHeight = imageHeight * scale / 2f;
        // This is half the overflow past the view edge. It is 0 when the image fits, which forces
        // centring on that axis.
        float maxX = Math.max(0f, halfWidth - width / 2f);
        float maxY = Math.max(0f, halfHeight - height / 2f);
        // Clamping keeps a zoomed image edge from being pulled inside the view edge.
        dx = Math.max(-maxX, Math.min(maxX, dx));
        dy = Math.max(-maxY, Math.min(maxY, dy));
        frame.set(width / 2f + dx - halfWidth, height / 2f + dy - halfHeight,
                width / 2f + dx + halfWidth, height / 2f + dy + halfHeight);
    }

    private void locate(int index) {
        MultiQr.Anchor anchor = anchors.get(index);
        float cx = frame.left + frame.width() * anchor.x;
        float cy = frame.top + frame.height() * anchor.y;
        // The 0.56 factor makes the box a little larger than the anchor's half-size, with a 6dp
        // minimum so tiny codes stay tappable.
        float halfWidth = Math.max(6f * dp, frame.width() * anchor.width * 0.56f);
        float halfHeight = Math.max(6f * dp, frame.height() * anchor.height * 0.56f);
        bounds.set(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
    }

    private void select(float x, float y) {
        fit();
        int best = -1;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int index = 0; index < anchors.size(); index++) {
            locate(index);
            double distance = Math.hypot(bounds.centerX() - x, bounds.centerY() - y);
            // A marker counts as hit if the tap falls inside its box or within 24dp of its centre,
            // and the closest such marker wins.
            if (distance < bestDistance && (bounds.contains(x, y) || distance <= 24f * dp)) {
                best = index; bestDistance = distance;
            }
        }
        // A tap far from every marker leaves the selection and detail text unchanged.
        if (best < 0) return;
        selected = best;
        detail.setText(descriptions[best]);
        detail.setTextColor(green[selected] ? Screen.GREEN : Screen.RED);
        if (detail.getBackground() != null)
            detail.getBackground().mutate().setTint(green[selected] ? Screen.SOFT : Screen.DANGER);
        detail.announceForAccessibility(detail.getText());
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        fit();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Screen.INK);
        // A missing or recycled bitmap falls back to the dot grid.
        if (photo == null || photo.isRecycled()) {
            paint.setColor(Screen.LINE);
            float spacing = 18f * dp;
            // Starting at half the size modulo the spacing centres the grid on the view centre.
            for (float y = (getHeight() / 2f) % spacing; y < getHeight(); y += spacing)
                for (float x = (getWidth() / 2f) % spacing; x < getWidth(); x += spacing)
                    canvas.drawCircle(x, y, dp, paint);
        } else {
            canvas.drawBitmap(photo, null, frame, paint);
            paint.setColor(0x30101419);
            // This translucent dark overlay dims the photo so the markers stand out.
            canvas.drawRect(frame, paint);
        }
        // The selected marker is drawn last so it sits on top of its neighbours.
        for (int index = 0; index < anchors.size(); index++)
            if (index != selected) drawMarker(canvas, index);
        if (selected >= 0) drawMarker(canvas, selected);
    }

    private void drawMarker(Canvas canvas, int index) {
        locate(index);
        float x = bounds.centerX(), y = bounds.centerY();
        // Markers whose centre has been panned outside the view are skipped.
        if (x < 0f || x > getWidth() || y < 0f || y > getHeight()) return;
        // With more than 36 anchors at 1x, unselected markers shrink to 5dp and show only a check
        // or bang. With more than 14 anchors they use 8dp. A selected marker always uses 11dp.
        boolean dense = anchors.size() > 36 && zoom == 1f && selected != index;
        float radius = (dense ? 5 : anchors.size() > 14 && selected != index ? 8 : 11) * dp;
        int color = green[index] ? Screen.GREEN : Screen.RED;
        if (photo != null) { // Corner brackets around the code on the photo.
            paint.setStyle(Paint.Style.STROKE);
            // The wider dark stroke goes down first and the narrower colored stroke is drawn over
            // it, giving each bracket an outline.
            paint.setStrokeWidth((selected == index ? 5f : 3.4f) * dp);
            paint.setColor(0xca101419);
            corners(canvas);
            paint.setStrokeWidth((selected == index ? 3 : 2) * dp);
            paint.setColor(color);
            corners(canvas);
        }
        paint.setStyle(Paint.Style.FILL);
        if (selected == index) {
            paint.setColor(Screen.ACCENT);
            canvas.drawCircle(x, y, radius + 5f * dp, paint);
        }
        paint.setColor(Screen.BG);
        canvas.drawCircle(x, y, radius + (selected == index ? 3f : 1.25f) * dp, paint);
        paint.setColor(color);
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(Screen.BG);
        String label = dense ? (green[index] ? "✓" : "!") : labels[index];
        // Longer labels get smaller text. For example, "!12" has three characters and uses 0.86 of
        // the radius.
        paint.setTextSize(radius * (label.length() >= 4 ? 0.70f :
                label.length() == 3 ? 0.86f : 1.12f));
        // Moving the baseline by half of ascent plus descent centres the text vertically on y.
        canvas.drawText(label, x, y - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    private void corners(Canvas canvas) {
        // Each bracket arm is 27% of the box's shorter side.
        float length = Math.min(bounds.width(), bounds.height()) * 0.27f;
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 picks left or right and bit 1 picks top or bottom. The arms then point inward
            // from that corner.
            boolean left = (corner & 1) == 0, top = (corner & 2) == 0;
            float x = left ? bounds.left : bounds.right;
            float y = top ? bounds.top : bounds.bottom;
            canvas.drawLine(x, y, x + (left ? length : -length), y, paint);
            canvas.drawLine(x, y, x, y + (top ? length : -length), paint);
        }
    }
}
