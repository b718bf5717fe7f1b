/*
 * Static helpers shared by the game: a fixed table of card face raw resource ids, ad unit id
 * lookups from string resources, bitmap decoding and scaling at the default density, and a
 * connectivity check. Each method takes the Context it needs from the caller.
 */
package com.evlanor.game.easymatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

public class AppUtils {

    /**
     * Fifteen raw resource ids in a fixed order, so an index from 0 to 14 picks one card face.
     */
    public static final int cardFaceRawIds[] = {R.raw.g201, R.raw.g202, R.raw.g203, R.raw.g204,
            R.raw.g205,
            R.raw.g206, R.raw.g207, R.raw.g208, R.raw.g209, R.raw.g210, R.raw.g211, R.raw.g212,
            R.raw.g213,
            R.raw.g214, R.raw.g215};

    public static String getBannerAdUnitId(Context context) {
        return context.getString(R.string.banner_ad_unit_id);
    }

    public static String getFullPageAdUnitId(Context context) {
        return context.getString(R.string.full_page_ad_unit_id);
    }

    public static Bitmap decodeBitmap(Context context, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Targets the 160 dpi default density instead of the device density, so any density
        // scaling during decode aims at that baseline.
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        options.inDither = true;

        return BitmapFactory.decodeResource(
                context.getResources(),
                resourceId,
                options);
    }

    public static Bitmap scaleBitmap(
            Context context, int resourceId, int dstWidth, int dstHeight) {


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        options.inDither = true;

        Bitmap bitmap =
                BitmapFactory.decodeResource(
                        context.getResources(),
                        resourceId,
                        options);

        // The result is a fresh ARGB_8888 bitmap of exactly the requested size, marked with the
        // same baseline density used for decoding.
        Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth,
                dstHeight, Bitmap.Config.ARGB_8888);

        scaledBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

        Canvas canvas = new Canvas(scaledBitmap);

        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the aspect ratio is not kept: a 200x300 source drawn
        // into 100x100 scales by 0.5 across and about 0.333 down.
        matrix.postScale((float) dstWidth / bitmap.getWidth(), (float) dstHeight / bitmap.getHeight());
        matrix.postTranslate(0f, 0f);

        canvas.drawBitmap(bitmap, matrix, null);

        return scaledBitmap;
    }


    public static boolean isNetworkAvailable(Context context) {
        // Gives false for a null context, a missing connectivity service or no active network;
        // otherwise the active network's connected state decides.
        if (context == null) return false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) return false;

        return activeNetworkInfo.isConnected();
    }
}
