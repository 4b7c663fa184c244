/*
 * Shared dialog, loading-overlay, time-formatting and image-loading helpers used by the screens.
 * Alerts and info dialogs go through showInfoDialog, which falls back to a Toast when the Context
 * is not an Activity. showLoadingDataDialog adds a blocking overlay that the caller keeps and
 * removes later. loadImageUrl tags the view with its URL and downloads on a background thread,
 * posting the result to the main thread only if the tag still matches.
 */
package com.jalvatra.android.controlmed.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

/**
 * Diálogos, la capa de carga y utilidades de presentación comunes a todas las pantallas.
 */
public class UiUtils {

    public static void showErrorAlert(Context context, int title, int text) {
        // The resource IDs are resolved to strings here, so both error overloads end in the same
        // dialog code.
        showErrorAlert(context, context.getString(title), context.getString(text));
    }

    public static void showErrorAlert(Context context, String title, String text) {
        showInfoDialog(context, title, text, null);
    }

    public static void showInfoDialog(Context context, String title, String text) {
        showInfoDialog(context, title, text, null);
    }

    /**
     * A Context that is no Activity (a receiver's) can't open a dialog: it gets a Toast.
     */
    public static void showInfoDialog(Context context, String title, String text,
                                      DialogInterface.OnClickListener onAccept) {
        // Without an Activity the title and text are joined into one long Toast, and onAccept is
        // never called.
        if (!(context instanceof Activity)) {
            Toast.makeText(context, title + ": " + text, Toast.LENGTH_LONG).show();
            return;
        }
        // setCancelable(false) means back or an outside tap can't dismiss it, so only Aceptar
        // closes it and runs onAccept.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("Aceptar", onAccept)
                .show();
    }

    public static void showAceptanceAlert(Context context, String title, String text,
                                          DialogInterface.OnClickListener onAccept,
                                          DialogInterface.OnClickListener onCancel) {
        // Unlike the info dialog this one stays cancelable, so back or an outside tap closes it
        // without calling either listener.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("Aceptar", onAccept)
                .setNegativeButton("Cancelar", onCancel)
                .show();
    }

    /**
     * Covers root with a spinner and the text. The caller removes the returned overlay.
     */
    public static RelativeLayout showLoadingDataDialog(Context context, ViewGroup root, String text) {
        RelativeLayout overlay = new RelativeLayout(context);
        // Alpha 160 out of 255 gives a dark, semi-transparent layer over the screen.
        overlay.setBackgroundColor(Color.argb(160, 0, 0, 0));
        // A clickable overlay takes the touches, so the views underneath can't be tapped while
        // loading.
        overlay.setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.addView(new ProgressBar(context));
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        box.addView(label);

        RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        center.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlay.addView(box, center);

        // Added last with MATCH_PARENT, it fills root and is drawn above the existing children.
        root.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each call adds a new overlay, so the caller must keep this reference to remove it.
        return overlay;
    }

    /**
     * HHMM as 12-hour text: 1405 gives "02:05 p.m", 0 gives "00:00 a.m", 1200 gives "12:00 p.m".
     */
    public static String militaryToTime(int hhmm) {
        // Integer division splits HHMM: 1405 gives hour 14 and minute 5.
        int hour = hhmm / 100;
        int minute = hhmm % 100;
        // Hours 12 to 23 read p.m, and 0 to 11 read a.m.
        String amPm = hour > 11 ? " p.m" : " a.m";
        // Only 12 skips the modulo, so noon stays 12 while midnight stays 0; 1405 becomes 2.
        if (hour != 12)
            hour = hour % 12;
        return String.format("%02d:%02d%s", hour, minute, amPm);
    }

    /**
     * Loads the image off the main thread, through the cache. The view keeps the last URL asked
     * for, so a recycled row shows only its own image.
     */
    public static void loadImageUrl(final ImageCache cache, final UrlImageView view, final String url) {
        // The tag is set before anything else, so a download started earlier for another URL sees
        // the mismatch and won't draw here.
        view.setTag(url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Clearing the drawable stops a recycled view from showing its previous image while the
        // new one downloads.
        view.setImageDrawable(null);

        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap image = BitmapFactory.decodeStream(in);
                    in.close();
                    // When the bytes do not decode to a bitmap, nothing is cached and the view
                    // stays empty.
                    if (image == null)
                        return;
                    // The bitmap is cached even if the view has moved on, so a later request for
                    // this URL hits the cache.
                    cache.put(url, image);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Views may only be touched on the main thread, which the Handler
                            // provides; the tag check drops images for URLs the view no longer
                            // shows.
                            if (url.equals(view.getTag()))
                                view.setImageBitmap(image);
                        }
                    });
                } catch (Exception e) {
                    // Network or stream errors are only logged, and the view is left without an
                    // image.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
