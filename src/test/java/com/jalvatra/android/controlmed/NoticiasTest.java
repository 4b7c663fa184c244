/*
 * Checks that news and notification rows show images served by the backend replacement. Each image
 * view holds its image URL as its tag, and the drawable appears once the asynchronous load
 * finishes, so both tests poll for it.
 */
package com.jalvatra.android.controlmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.jalvatra.android.controlmed.adapters.NoticiasAdapter;
import com.jalvatra.android.controlmed.adapters.NotificacionesAdapter;
import com.jalvatra.android.controlmed.ui.UrlImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticiasTest extends AppTest {

    @Test
    public void newsShowsTheServersImages() throws Exception {
        login("Lola", "800");
        NoticiasActivity screen = start(NoticiasActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        // The news arrive asynchronously, so the test polls until the adapter is in place.
        await(() -> list.getAdapter() instanceof NoticiasAdapter);
        assertEquals(2, list.getAdapter().getCount());
        UrlImageView image = list.getAdapter().getView(1, null, list).findViewById(R.id.image);
        // The second item's tag is the server URL of its picture.
        assertEquals(server.getBaseUrl() + "noticias/noticia2.png", image.getTag());
        await(() -> image.getDrawable() != null);
    }

    @Test
    public void notificationsShowAnImageOneBesideTheTextOnes() throws Exception {
        login("Noa", "801");
        NotificacionesActivity screen = start(NotificacionesActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        // This user's first notification is an image notification.
        View row = row(list, NotificacionesAdapter.class, 0);
        // In an image row only the image layout is shown and the text layout is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.textLayout).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageLayout).getVisibility());
        UrlImageView image = row.findViewById(R.id.image);
        assertTrue(String.valueOf(image.getTag()).endsWith(".png"));
        await(() -> image.getDrawable() != null);
    }
}
