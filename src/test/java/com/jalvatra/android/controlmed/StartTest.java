/*
 * Checks the start with a stored user: the splash reports the push token and app version to the
 * backend, then MainActivity's menu opens each screen. With no user, the menu sends to
 * registration first.
 */
package com.jalvatra.android.controlmed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void splashWithUserSendsVersionAndTokenThenMenuOpensEachScreen() throws Exception {
        String id = login("Rosa", "100");
        SplashActivity splash = start(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The session is sent in the background, so the test waits until the backend holds the
        // token for this user; element 1 of sesion is the version.
        await(() -> token.equals(server.sesion(Integer.parseInt(id))[0]));
        assertEquals("1.10", server.sesion(Integer.parseInt(id))[1]);

        MainActivity main = start(MainActivity.class);
        // A stored user means no redirect to registration.
        assertEquals(null, next(main));
        String[][] menu = {{"Mis controles", "MisControlesActivity"}, {"Mi equipo", "IntegrantesMiEquipoActivity"},
                {"Soy parte de", "SoyParteDeActivity"}, {"Noticias", "NoticiasActivity"},
                {"Notificaciones", "NotificacionesActivity"}, {"Mi perfil", "RegistroActivity"}};
        for (String[] item : menu) {
            press(main, item[0]);
            // next pops the intent started by this press, so each item is checked against its own
            // screen.
            assertEquals(getClass().getPackage().getName() + "." + item[1], next(main).getComponent().getClassName());
        }
    }

    @Test
    public void menuWithNoUserOpensRegistrationFirst() {
        MainActivity main = start(MainActivity.class);
        assertEquals(RegistroActivity.class.getName(), next(main).getComponent().getClassName());
    }
}
