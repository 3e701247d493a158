/*
 * Stand-in: the SDK's bitmap helpers (outside SDK, not available): render a view or a text block
 * into a bitmap, stack two bitmaps, write one to a file or to PNG bytes.
 */
package com.mindbodyonline.android.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** Draws the view scaled to the given width (laying it out at that width first if it has no size). */
    public static Bitmap renderView(View view, int width, Bitmap.Config config) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        float scale = width / (float) Math.max(1, view.getWidth());
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, Math.round(view.getHeight() * scale)), config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.scale(scale, scale);
        view.draw(canvas);
        return bitmap;
    }

    /** The text wrapped to the width less the margins, on the background colour. */
    public static Bitmap renderText(String text, int backgroundColor, int textColor, int width, int margin, Bitmap.Config config) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(Math.max(12, width / 40f));
        StaticLayout layout = new StaticLayout(text == null ? "" : text, paint, Math.max(1, width - 2 * margin),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        Bitmap bitmap = Bitmap.createBitmap(width, layout.getHeight() + 2 * margin, config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        canvas.translate(margin, margin);
        layout.draw(canvas);
        return bitmap;
    }

    /** top above bottom, as wide as the wider one. */
    public static Bitmap stackBitmaps(Bitmap top, Bitmap bottom, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(top.getWidth(), bottom.getWidth()), top.getHeight() + bottom.getHeight(), config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        return bitmap;
    }

    /** Writes PNG for a ".png" name, else JPEG at the quality; recycles the bitmap if asked. */
    public static File saveToFile(String fileName, File directory, Bitmap bitmap, boolean recycle, int quality) {
        File file = new File(directory, fileName);
        Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (recycle) {
            bitmap.recycle();
        }
        return file;
    }

    public static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, bytes);
        return bytes.toByteArray();
    }
}
