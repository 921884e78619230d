package com.dalteno.dreamtheaterclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Draws the clock face for the current time from the settings that FragmentClock stores (keys and
 * ranges in the notes at the end of FragmentClock.java). The widget and the preview in
 * ActivityMain both show it.
 */
public class WidgetDraw {
    /**
     * The patterns that date_format picks; FragmentClock's format bar runs over their indexes.
     */
    private static final String[] DATE_FORMATS = {"EEE d", "d MMM", "EEE d MMM", "d.M.", "M/d"};
    /**
     * Sizes that date_font_size 0-8 picks run from 4 to 12 percent of the face bitmap.
     */
    private static final int DATE_FONT_SIZE_MAX = 8;
    private static final int SIZE = 400;

    private final Context context;
    private final SharedPreferences pref;

    public WidgetDraw(Context context) {
        this.context = context;
        pref = context.getSharedPreferences("dreamtheaterclockwidget_v1.2", Context.MODE_PRIVATE);
    }

    public Bitmap DrawWidgetFace() {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Calendar now = Calendar.getInstance();
        float center = SIZE / 2f;
        // Leaves room round the face for the farthest and widest drop shadow.
        float radius = SIZE * 0.36f;

        // DROP SHADOW: direction 0 points up, and each step turns 45 degrees clockwise
        if (pref.getBoolean("shadow", true)) {
            Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            double direction = Math.toRadians(45 * getClamped("shadow_direction", 4, 0, 7));
            float distance = 4 + 8 * getClamped("shadow_distance", 2, 0, 4);
            shadowPaint.setColor(withOpacity(pref.getInt("shadow_color", Color.BLACK), getClamped("shadow_opacity", 2, 0, 4)));
            shadowPaint.setMaskFilter(new BlurMaskFilter(1 + 4 * getClamped("shadow_blur", 2, 0, 4), BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(center + distance * (float) Math.sin(direction), center - distance * (float) Math.cos(direction), radius, shadowPaint);
        }

        // FACE: everything up to the hands stays inside the circle
        Path face = new Path();
        face.addCircle(center, center, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(face);
        RectF faceBounds = new RectF(center - radius, center - radius, center + radius, center + radius);
        if (pref.getInt("face_fill", 1) == 0)
            canvas.drawColor(pref.getInt("face_fill_color", Color.GRAY));
        else
            canvas.drawBitmap(decode("texture_%02d", getClamped("face_fill_texture", 1, 1, 15)), null, faceBounds, new Paint(Paint.FILTER_BITMAP_FLAG));

        // A light from the upper left: a glow there, and the shading on the lower right.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (pref.getBoolean("face_highlight", true)) {
            int color = pref.getInt("face_highlight_color", Color.WHITE);
            paint.setShader(new RadialGradient(center - radius / 2, center - radius / 2, radius,
                    withOpacity(color, getClamped("face_highlight_opacity", 2, 0, 4)), color & 0xFFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(faceBounds, paint);
        }
        if (pref.getBoolean("face_shadow", true)) {
            int color = pref.getInt("face_shadow_color", Color.BLACK);
            paint.setShader(new LinearGradient(center, center, center + radius * 0.7f, center + radius * 0.7f,
                    color & 0xFFFFFF, withOpacity(color, getClamped("face_shadow_opacity", 2, 0, 4)), Shader.TileMode.CLAMP));
            canvas.drawRect(faceBounds, paint);
        }
        paint.setShader(null);
        canvas.restore();

        // DATE below the centre, under the hands
        if (pref.getBoolean("date_show", true)) {
            paint.setColor(pref.getInt("date_color", Color.WHITE));
            paint.setTextSize(SIZE * (4 + getClamped("date_font_size", 4, 0, DATE_FONT_SIZE_MAX)) / 100f);
            paint.setTypeface(pref.getBoolean("date_font_weight_bold", true) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setTextAlign(Paint.Align.CENTER);
            String pattern = DATE_FORMATS[getClamped("date_format", 0, 0, DATE_FORMATS.length - 1)];
            canvas.drawText(new SimpleDateFormat(pattern, Locale.getDefault()).format(now.getTime()), center, center + radius / 2, paint);
        }

        // HANDS: one image, tinted, drawn short for the hours and long for the minutes
        Bitmap hand = decode("hands_%02d", getClamped("hands", 1, 1, 5));
        Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        handPaint.setColorFilter(new PorterDuffColorFilter(pref.getInt("hands_color", Color.WHITE), PorterDuff.Mode.SRC_IN));
        int minute = now.get(Calendar.MINUTE);
        drawHand(canvas, hand, (now.get(Calendar.HOUR) + minute / 60f) * 30, radius * 0.55f, handPaint);
        drawHand(canvas, hand, minute * 6, radius * 0.85f, handPaint);
        return bitmap;
    }

    /**
     * Draws the hand image, which points up with its foot at its bottom edge, from the centre at
     * the angle (degrees clockwise from twelve o'clock), scaled to the length.
     */
    private void drawHand(Canvas canvas, Bitmap hand, float angle, float length, Paint paint) {
        float scale = length / hand.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(SIZE / 2f - hand.getWidth() * scale / 2, SIZE / 2f - length);
        matrix.postRotate(angle, SIZE / 2f, SIZE / 2f);
        canvas.drawBitmap(hand, matrix, paint);
    }

    /**
     * Reads a setting that runs from min to max, and clamps a stored value outside that range to
     * its nearest end.
     */
    private int getClamped(String key, int defaultValue, int min, int max) {
        return Math.max(min, Math.min(max, pref.getInt(key, defaultValue)));
    }

    /**
     * The color with the alpha of an opacity step: 0 is the faintest and 4 the strongest.
     */
    private static int withOpacity(int color, int step) {
        return (color & 0xFFFFFF) | ((40 + 40 * step) << 24);
    }

    private Bitmap decode(String namePattern, int number) {
        Resources resources = context.getResources();
        String name = String.format(Locale.US, namePattern, number);
        return BitmapFactory.decodeResource(resources, resources.getIdentifier(name, "drawable", context.getPackageName()));
    }
}
