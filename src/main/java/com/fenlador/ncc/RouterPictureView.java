/*
 * Draws a router illustration from lines, circles and rectangles, with the shape chosen by a
 * string kind. Null and unknown kinds fall to the generic shape. onDraw derives a size unit and
 * the centre from the view's size, then places every shape as unit offsets from the centre, so the
 * picture scales with the view. The helpers share two Paint objects and one RectF with onDraw, and
 * each sets its own colour before drawing.
 */
package com.fenlador.ncc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Formes de routeur dessinées avec des traits et des surfaces, sans image.
 * Type inconnu → routeur générique.
 */
public final class RouterPictureView extends View {
    private static final int BODY = 0xFF1F2A3D;
    private static final int EDGE = 0xFF3A4660;
    private static final int PORT = 0xFF0B1220;
    private static final int LED = 0xFF22C55E;
    private static final int ORANGE = 0xFFFF7A1A;

    /**
     * Both paints are reused for every shape, so set the colour just before each draw instead of
     * relying on what the previous draw left behind.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle used by body and the ap arcs; it is overwritten on each use.
     */
    private final RectF r = new RectF();
    private String kind = "generic";

    public RouterPictureView(Context context) {
        super(context);
        // The stroke style is set once here; later code changes only the colour and width.
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setKind(String routerKind) {
        // Null becomes "generic", so the switch in onDraw never receives null and never throws on
        // it.
        kind = routerKind == null ? "generic" : routerKind;
        // Schedules a redraw so the new kind shows on the next frame.
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The picture spans about 10 by 6 units. For a 500x240 view, unit = min(50, 40) = 40, so
        // the widest shape, rack at 9.6 units, is 384 px and fits. A zero-sized view gives unit 0
        // and draws nothing visible.
        float unit = Math.min(w / 10f, h / 6f);
        float cx = w / 2f;
        float cy = h / 2f;
        // The stroke width scales with unit, so the outlines keep their proportion at any size.
        line.setStrokeWidth(unit * 0.35f);

        switch (kind) {
            case "desk" -> {                       // deux antennes, boîtier large, rangée de LED
                // The antennas are drawn before the body, which covers their lower ends from
                // cy-0.8u down to cy-0.6u.
                antenna(canvas, cx - unit * 2.6f, cy - unit * 0.6f, cx - unit * 3.2f, cy - unit * 2.7f);
                antenna(canvas, cx + unit * 2.6f, cy - unit * 0.6f, cx + unit * 3.2f, cy - unit * 2.7f);
                body(canvas, cx - unit * 3.6f, cy - unit * 0.8f, cx + unit * 3.6f, cy + unit * 1.6f, unit * 0.7f);
                leds(canvas, cx - unit * 2.6f, cy + unit * 0.4f, 5, unit);
            }
            case "wired" -> {                      // routeur plat à cinq ports
                body(canvas, cx - unit * 3.8f, cy - unit, cx + unit * 3.8f, cy + unit * 1.2f, unit * 0.4f);
                // The ports sit 1.25 units apart: the first starts at cx-3u and the fifth ends at
                // cx+2.9u, inside the body's ±3.8u.
                ports(canvas, cx - unit * 3f, cy - unit * 0.2f, 5, unit);
            }
            case "rack" -> {                       // fixation à oreilles et large rangée de ports
                fill.setColor(EDGE);
                // This edge-coloured bar is 0.5u wider on each side than the body drawn over it,
                // which leaves the mounting ears visible.
                canvas.drawRect(cx - unit * 4.8f, cy - unit * 0.9f, cx + unit * 4.8f, cy + unit * 0.9f, fill);
                body(canvas, cx - unit * 4.3f, cy - unit * 0.9f, cx + unit * 4.3f, cy + unit * 0.9f, unit * 0.15f);
                // Passing 0.75u shrinks the port pitch to 0.9375u, so eight ports run from cx-3.8u
                // to about cx+3.44u.
                ports(canvas, cx - unit * 3.8f, cy - unit * 0.3f, 8, unit * 0.75f);
            }
            case "ap" -> {                         // module de plafond et ses ondes radio
                fill.setColor(BODY);
                canvas.drawCircle(cx, cy + unit * 0.6f, unit * 1.7f, fill);
                line.setColor(EDGE);
                canvas.drawCircle(cx, cy + unit * 0.6f, unit * 1.7f, line);
                fill.setColor(LED);
                canvas.drawCircle(cx, cy + unit * 0.6f, unit * 0.3f, fill);
                line.setColor(ORANGE);
                for (int i = 1; i <= 2; i++) {
                    // The radii are 2.6u and 3.5u. Android measures angles clockwise from the
                    // positive x axis, so the 225° to 315° sweep is the top quarter.
                    float arc = unit * 1.7f + i * unit * 0.9f;
                    r.set(cx - arc, cy + unit * 0.6f - arc, cx + arc, cy + unit * 0.6f + arc);
                    canvas.drawArc(r, 225, 90, false, line);
                }
            }
            case "lte" -> {                        // en colonne, avec une antenne
                antenna(canvas, cx + unit * 1.1f, cy - unit * 1.6f, cx + unit * 1.1f, cy - unit * 2.8f);
                body(canvas, cx - unit * 1.6f, cy - unit * 1.8f, cx + unit * 1.6f, cy + unit * 2.6f, unit * 0.6f);
                fill.setColor(ORANGE);
                for (int i = 0; i < 4; i++) {      // barres de signal
                    // Bar i starts 0.55u further right and is 0.4u taller, with its bottom fixed
                    // at cy+1.6u. The fourth bar (i=3) tops out at cy-0.3u.
                    canvas.drawRect(cx - unit * 1f + i * unit * 0.55f, cy + unit * 0.9f - i * unit * 0.4f,
                            cx - unit * 1f + i * unit * 0.55f + unit * 0.35f, cy + unit * 1.6f, fill);
                }
            }
            case "unplug" -> {                     // cordon secteur débranché + broches de la prise
                body(canvas, cx - unit * 4.6f, cy - unit * 0.9f, cx - unit * 1.4f, cy + unit * 1.1f, unit * 0.5f);
                leds(canvas, cx - unit * 3.9f, cy + unit * 0.1f, 3, unit);
                line.setColor(EDGE);
                canvas.drawLine(cx - unit * 1.4f, cy + unit * 0.6f, cx + unit * 1.2f, cy + unit * 0.6f, line);
                fill.setColor(0xFFF8FAFC);
                canvas.drawRect(cx + unit * 1.2f, cy + unit * 0.1f, cx + unit * 2.1f, cy + unit * 1.1f, fill);
                canvas.drawRect(cx + unit * 2.1f, cy + unit * 0.3f, cx + unit * 2.6f, cy + unit * 0.45f, fill);
                canvas.drawRect(cx + unit * 2.1f, cy + unit * 0.75f, cx + unit * 2.6f, cy + unit * 0.9f, fill);
                body(canvas, cx + unit * 3.6f, cy - unit * 0.4f, cx + unit * 4.8f, cy + unit * 1.6f, unit * 0.3f);
                fill.setColor(PORT);
                canvas.drawCircle(cx + unit * 4.2f, cy + unit * 0.35f, unit * 0.15f, fill);
                canvas.drawCircle(cx + unit * 4.2f, cy + unit * 0.85f, unit * 0.15f, fill);
                line.setColor(ORANGE);
                // The arrow's shaft runs left to a tip at cx+2.5u, and the next two lines form its
                // head.
                canvas.drawLine(cx + unit * 3.3f, cy - unit * 1.3f, cx + unit * 2.5f, cy - unit * 1.3f, line);
                canvas.drawLine(cx + unit * 2.5f, cy - unit * 1.3f, cx + unit * 2.85f, cy - unit * 1.65f, line);
                canvas.drawLine(cx + unit * 2.5f, cy - unit * 1.3f, cx + unit * 2.85f, cy - unit * 0.95f, line);
            }
            default -> {                           // routeur générique
                body(canvas, cx - unit * 3.2f, cy - unit * 1.2f, cx + unit * 3.2f, cy + unit * 1.4f, unit * 0.6f);
                leds(canvas, cx - unit * 2.2f, cy + unit * 0.1f, 4, unit);
            }
        }
    }

    /**
     * Fills, then strokes the same rounded rect, so the outline is drawn on top of the fill.
     */
    private void body(Canvas canvas, float left, float top, float right, float bottom, float radius) {
        r.set(left, top, right, bottom);
        fill.setColor(BODY);
        canvas.drawRoundRect(r, radius, radius, fill);
        line.setColor(EDGE);
        canvas.drawRoundRect(r, radius, radius, line);
    }

    private void antenna(Canvas canvas, float x1, float y1, float x2, float y2) {
        line.setColor(EDGE);
        canvas.drawLine(x1, y1, x2, y2, line);
    }

    private void leds(Canvas canvas, float x, float y, int n, float unit) {
        for (int i = 0; i < n; i++) {
            // The first LED is orange and the rest are green.
            fill.setColor(i == 0 ? ORANGE : LED);
            canvas.drawCircle(x + i * unit * 1.1f, y, unit * 0.22f, fill);
        }
    }

    private void ports(Canvas canvas, float x, float y, int n, float unit) {
        fill.setColor(PORT);
        for (int i = 0; i < n; i++) {
            // All port rectangles are drawn first and all dots after, so each loop needs only one
            // colour change.
            canvas.drawRect(x + i * unit * 1.25f, y, x + i * unit * 1.25f + unit * 0.9f, y + unit * 0.75f, fill);
        }
        fill.setColor(LED);
        for (int i = 0; i < n; i++) {
            // Each dot is centred over its port, 0.35 units above the port's top edge.
            canvas.drawCircle(x + i * unit * 1.25f + unit * 0.45f, y - unit * 0.35f, unit * 0.12f, fill);
        }
    }
}
