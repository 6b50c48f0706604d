/*
 * Bitmap helpers that keep no state. They render a view onto a bitmap, pad a bitmap onto a white
 * canvas, and stack several bitmaps vertically with an optional diagonal text watermark. They also
 * download a bitmap from a URL, clip a bitmap to a circle with a colored ring, and convert a
 * drawable to a bitmap.
 */
package com.nortazo.orange.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class BitmapUtils {

    /**
     * Returns null when the view is not shown. Otherwise it draws the view's background, or plain
     * white when there is none, and then the view itself, at the view's current width and height.
     * A view with zero width or height makes createBitmap throw.
     */
    public static Bitmap getScreenShot(View view) {
        if (!view.isShown())
            return null;
        View screenView = view;
        int height = screenView.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(screenView.getWidth(),height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = screenView.getBackground();
        if (background != null)
            background.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        screenView.draw(canvas);
        return bitmap;
    }

    /**
     * The canvas takes the larger of the bitmap size and the requested size in each dimension,
     * with the bitmap at the top-left; e.g. a 100x50 bitmap with 80x120 requested gives a 100x120
     * canvas, white below the image.
     */
    public static Bitmap fillWhiteBackground(Bitmap bitmap, Integer width, Integer height) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() > width ? bitmap.getWidth() : width,
                bitmap.getHeight() > height ? bitmap.getHeight() : height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(bitmap, matrix, null);
        return result;
    }

    /**
     * Width is that of the widest bitmap, and an empty list throws on get(0). Height adds one
     * pixel per bitmap to their total height. Each bitmap is drawn at x 0, one pixel below the
     * previous one's bottom: with heights 100 and 200 the tops are 1 and 102, and the canvas is
     * 302 tall.
     */
    public static Bitmap combineImageIntoOne(List<Bitmap> bitmaps, String markText) {
        int w = bitmaps.get(0).getWidth(), h = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            if(i < bitmaps.size() - 1) {
                w = Math.max(w, bitmaps.get(i).getWidth() > bitmaps.get(i + 1).getWidth() ? bitmaps.get(i).getWidth() : bitmaps.get(i + 1).getWidth());
            }
            h += bitmaps.get(i).getHeight() + 1;
        }
        Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(temp);
        Paint paint = new Paint();
        int start = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            if(i == 0) {
                start = 0;
            }
            else {
                start = start + bitmaps.get(i-1).getHeight();
            }
            start = start + 1;
            canvas.drawBitmap(bitmaps.get(i), 0, start, paint);
        }
        if(StringUtils.isNotBlank(markText)) {
            Paint textPaint = new Paint();
            textPaint.setColor(Color.parseColor("#065586"));
            textPaint.setAlpha(60);
            textPaint.setTextSize(48f);
            textPaint.setAntiAlias(true);
            textPaint.setUnderlineText(false);
            textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
            // Rotates the canvas 45 degrees counter-clockwise around a point a quarter across and
            // three quarters down, then draws the text from 20% across and 80% down in the rotated
            // coordinates. Integer division applies, e.g. w 1080 gives pivot x 270 and text x 216.
            // An alpha of 60 out of 255 keeps the mark faint.
            canvas.rotate(-45, w / 4, h / 4 * 3);
            canvas.drawText(markText, w / 10 * 2, h / 10 * 8, textPaint);
        }
        return temp;
    }

    /**
     * Opens a connection and decodes the response stream, closing the stream and disconnecting
     * HTTP connections in finally blocks. Any IOException, including a malformed URL, returns
     * null.
     */
    public static Bitmap getBitmapFromUrl(String url){
        try {
            URL urlObj = new URL(url);
            URLConnection connection = urlObj.openConnection();
            try {
                InputStream inputStream = connection.getInputStream();
                try {
                    return BitmapFactory.decodeStream(inputStream);
                } finally {
                    inputStream.close();
                }
            } finally {
                if (connection instanceof HttpURLConnection)
                    ((HttpURLConnection) connection).disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The output is 6 px larger in each direction, with the bitmap placed at offset 3. A filled
     * circle with a radius of half the smaller side is drawn first, and SRC_IN keeps only the
     * bitmap pixels inside it. A 6 px stroke in the given color is then drawn on the same circle.
     */
    public static Bitmap addBorder(Bitmap bitmap, int color) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int r1 = height / 2;
        int r2 = width / 2;
        int r = Math.min(r1, r2);
        Bitmap backgroundBmp = Bitmap.createBitmap(width + 6, height + 6, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(backgroundBmp);
        // Everything outside the circle stays fully transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(r2 + 3, r1 + 3, r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 3, 3, paint);
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(6);
        canvas.drawCircle(r2 + 3, r1 + 3, r, paint);
        return backgroundBmp;
    }

    /**
     * A BitmapDrawable returns its own bitmap, not a new one. Other drawables are rendered at
     * their intrinsic size, using 128 for any dimension that is zero or negative, as with plain
     * color drawables.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            width = width > 0 ? width : 128;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 128;
            Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }
}
