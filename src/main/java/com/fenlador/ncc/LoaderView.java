/*
 * Draws a circular connecting indicator in one of four modes, chosen through spin(), percent(),
 * done() and attention(), which all go through set(). set() stores the mode and target, restarts
 * the since clock only when the mode changes, and requests a frame. onDraw() derives every
 * animated value from the uptime clock plus the eased shown value, and re-posts itself only while
 * its mode still has motion left and the view is visible.
 */
package com.fenlador.ncc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * Connecting indicator: a spinning ring while waiting, a percent counter,
 * a green reveal-check on success, and an orange "!" when attention is needed.
 * Keeps animating off postInvalidateOnAnimation while the view is visible, so
 * the spin/fill run from whichever handler sets the mode.
 */
public final class LoaderView extends View {
    /**
     * Mode values stored in mode and compared in onDraw; any mode other than SPIN and PERCENT is
     * drawn as a filling ring.
     */
    public static final int SPIN = 0;
    public static final int PERCENT = 1;
    public static final int DONE = 2;
    public static final int ATTENTION = 3;

    private static final int TRACK = 0xFF1F2A3D;
    private static final int GREEN = 0xFF22C55E;
    private static final int ORANGE = 0xFFFF7A1A;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private int mode = SPIN;
    private float percent; // target for PERCENT
    private float shown;   // eased toward percent so updates glide
    private long since;    // animation clock per mode, restarts on change

    public LoaderView(Context c) {
        super(c);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(TRACK);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        label.setTextAlign(Paint.Align.CENTER);
        label.setFakeBoldText(true);
        // Starts the clock so the first frame's grow-in ramp has a defined origin.
        since = SystemClock.uptimeMillis();
    }

    public void spin() { set(SPIN, 0); }

    public void percent(int p) {
        // Entering PERCENT from another mode restarts the glide at 0; further percent() calls keep
        // shown so the arc eases from where it is. Input is clamped, so 150 becomes 100 and -5
        // becomes 0.
        if (mode != PERCENT) shown = 0;
        set(PERCENT, Math.max(0, Math.min(100, p)));
    }

    public void done() { set(DONE, 100); }

    public void attention() { set(ATTENTION, 100); }

    private void set(int m, float p) {
        // Repeating the current mode keeps since, so calling done() twice does not replay the
        // fill.
        if (m != mode) since = SystemClock.uptimeMillis();
        mode = m;
        percent = p;
        // Posting here restarts drawing even after onDraw's own loop has stopped.
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // For a 120 px square, stroke is 10 and r is 50, keeping the centred ring stroke inside
        // the bounds.
        float stroke = size / 12f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = size / 2f - stroke;
        box.set(cx - r, cy - r, cx + r, cy + r);
        track.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, r, track);

        long now = SystemClock.uptimeMillis();
        // Grow-in ramp after a mode switch.
        float fill = Math.min(1f, (now - since) / 450f);
        boolean animating = false;
        if (mode == SPIN) {
            // The head makes one clockwise turn every 1100 ms, starting at the top, since canvas
            // angles start at three o'clock.
            float head = (now % 1100) / 1100f * 360f - 90f;
            // The sweep oscillates between 40 and 270 degrees with a 1700 ms period: 40 at 0 ms,
            // 270 at 850 ms.
            float sweep = 230f * (0.5f - 0.5f * (float)
                Math.cos((now % 1700) / 1700f * 2f * Math.PI)) + 40f;
            arc.setColor(ORANGE);
            canvas.drawArc(box, head, sweep, false, arc);
            animating = true;
        } else if (mode == PERCENT) {
            // Each frame closes 12% of the gap, so a jump from 0 to 100 shows 12 then 22.56, and
            // the snap within 0.2 ends the glide.
            shown += (percent - shown) * 0.12f; // glide instead of jumping
            if (Math.abs(percent - shown) < 0.2f) shown = percent;
            arc.setColor(ORANGE);
            // 3.6 maps 100 percent to a full 360 degrees; at least 4 degrees is drawn so 0 percent
            // stays visible.
            canvas.drawArc(box, -90f, Math.max(4f, shown * 3.6f), false, arc);
            label.setColor(0xFFF8FAFC);
            label.setTextSize(size / 4.2f);
            canvas.drawText(Math.round(shown) + " %", cx, cy + stroke, label);
            animating = shown != percent; // keep animating until it converges
        } else {
            int color = mode == DONE ? GREEN : ORANGE;
            arc.setColor(color);
            canvas.drawArc(box, -90f, 360f * fill, false, arc);
            if (mode == DONE) {
                // Reveal-check: the tick draws itself in after the ring fills.
                float t = Math.max(0f, Math.min(1f, (fill - 0.3f) / 0.7f));
                float x1 = cx - 0.42f * r, y1 = cy + 0.02f * r;
                float x2 = cx - 0.10f * r, y2 = cy + 0.32f * r;
                float x3 = cx + 0.45f * r, y3 = cy - 0.30f * r;
                // The first stroke draws during the first half of t and the second during the
                // second half; at t 0.75, s1 is 1 and s2 is 0.5.
                float s1 = Math.min(1f, t * 2f);
                float s2 = Math.max(0f, t * 2f - 1f);
                canvas.drawLine(x1, y1, x1 + (x2 - x1) * s1, y1 + (y2 - y1) * s1, arc);
                if (s2 > 0f)
                    canvas.drawLine(x2, y2, x2 + (x3 - x2) * s2, y2 + (y3 - y2) * s2, arc);
            } else {
                // Attention: fade in a "!" centred in the ring.
                label.setColor(color);
                label.setTextSize(size / 2.2f);
                // Alpha follows fill; it is reset afterwards because the shared label paint also
                // draws the percent text.
                label.setAlpha(Math.round(255f * fill));
                canvas.drawText("!", cx, cy + size / 6.5f, label);
                label.setAlpha(255);
            }
            animating = fill < 1f;
        }
        // A hidden view stops the loop; the next set() call starts it again.
        if (animating && getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
