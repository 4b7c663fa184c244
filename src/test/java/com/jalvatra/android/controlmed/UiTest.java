/*
 * Checks helpers of the ui and data packages: the 12-hour time text, quarter-hour rounding, how
 * validateResponse reports a server error or an unreadable reply, and that UiUtils.loadImageUrl,
 * backed by ImageCache, leaves a reused view on the last URL it was given and serves cached images
 * at once.
 */
package com.jalvatra.android.controlmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;

import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.ui.CustomTimePickerDialog;
import com.jalvatra.android.controlmed.ui.ImageCache;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.jalvatra.android.controlmed.ui.UrlImageView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiTest extends AppTest {

    @Test
    public void timesAreShownOnA12HourClockAndPickedInQuarters() {
        assertEquals("02:05 p.m", UiUtils.militaryToTime(1405));
        // Midnight is written 00:00 a.m, not 12:00, while noon is 12:00 p.m.
        assertEquals("00:00 a.m", UiUtils.militaryToTime(0));
        assertEquals("12:00 p.m", UiUtils.militaryToTime(1200));
        assertEquals("09:30 a.m", UiUtils.militaryToTime(930));
        assertEquals(0, CustomTimePickerDialog.getRoundedMinute(14));
        assertEquals(45, CustomTimePickerDialog.getRoundedMinute(59));
        // 75 is taken modulo 60 first: 15 / 15 * 15 = 15.
        assertEquals(15, CustomTimePickerDialog.getRoundedMinute(75));
    }

    @Test
    public void validateResponseShowsTheServersErrorOrTheFailure() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ServerClient.validateResponse(activity, "{\"RESULT\":\"ok\"}".getBytes(StandardCharsets.UTF_8)));
        assertFalse(ServerClient.validateResponse(activity, "{\"ERROR\":\"<b>Sin datos</b>\"}".getBytes(StandardCharsets.UTF_8)));
        // The HTML tags of the ERROR value are stripped from the message.
        assertEquals("Sin datos", message(dialog()));
        assertFalse(ServerClient.validateResponse(activity, "no json".getBytes(StandardCharsets.UTF_8)));
        // A reply that isn't JSON shows a dialog titled ERROR CATCH instead.
        assertEquals("ERROR CATCH", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void aRecycledImageViewShowsTheLastUrlAskedFor() {
        ImageCache cache = new ImageCache(context);
        UrlImageView view = new UrlImageView(context);
        String first = server.getBaseUrl() + "noticias/noticia1.png";
        String last = server.getBaseUrl() + "noticias/noticia2.png";
        UiUtils.loadImageUrl(cache, view, first);
        UiUtils.loadImageUrl(cache, view, last);
        await(() -> cache.get(first) != null && cache.get(last) != null && view.getDrawable() != null);
        // One more idle of the main looper, so any image set still posted, such as the first
        // URL's, runs before the check.
        await(() -> true);
        assertEquals(cache.get(last), ((BitmapDrawable) view.getDrawable()).getBitmap());

        UrlImageView again = new UrlImageView(context);
        UiUtils.loadImageUrl(cache, again, first);
        // The bitmap is already cached, so the drawable is set without waiting.
        assertEquals(cache.get(first), ((BitmapDrawable) again.getDrawable()).getBitmap());
    }
}
