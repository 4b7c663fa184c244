/*
 * Robolectric tests of the medication alarms, run against the backend replacement that AppTest
 * starts. Each test builds server data with ServerClient and waits for it, sends the boot
 * broadcast, and then checks what the app's boot receiver scheduled with AlarmManager once its
 * server request returns. The first test also fires one scheduled PendingIntent, runs the
 * AlarmService it starts, and checks the notification it posts. The third test logs no user in, so
 * the receiver gets an error reply instead of entries.
 */
package com.jalvatra.android.controlmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.utils.AlarmService;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmasTest extends AppTest {

    /** Sends the boot broadcast as the system does and returns the app's receiver of it. */
    private BroadcastReceiver boot() {
        // The broadcast goes through the application context, so the receivers declared for it
        // receive it.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        context.sendBroadcast(boot);
        // Idling runs the receiver's onReceive before the receiver is looked up and inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes the app declares at least one receiver for boot; get(0) throws when none
        // matches.
        return shadowOf((Application) context).getReceiversForIntent(boot).get(0);
    }

    @Test
    public void bootSchedulesTheServersAlarmsAndOneFiringPostsItsMessage() throws Exception {
        // call waits for the save to be stored, so the entry is already on the server when boot
        // asks for it.
        String user = login("Gloria", "900");
        // Two times of day, 0715 and 2345, with a dose of 1, which later shows as "1 Uds" in the
        // alarm messages.
        call(h -> ServerClient.savePastillero(user, "2", "Amlodipino 5 mg", LocalDate.now().toString(),
                LocalDate.now().plusDays(3).toString(), 0, "0715", "2345", null, null, user, 2, 1, 30, h));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Each time of the day gets its alarm and its warning, under four request codes; the
        // broadcast is kept open until the reply.
        assertTrue(shadowOf(boot()).wentAsync());
        // Scheduling waits on the server reply, so the count is polled. Two times, each with an
        // alarm and a warning, give 4.
        await(() -> shadowOf(alarms).getScheduledAlarms().size() == 4);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Android treats PendingIntents with equal intents and the same request code as one, so a
        // shared code would let one alarm replace another.
        assertEquals(4, scheduled.stream().map(a -> shadowOf(a.operation).getRequestCode()).distinct().count());
        // Only the alarms that repeat every 600000 ms carry these messages. Sorting fixes the
        // order: "07:15" sorts before "11:45", and 2345 becomes 11:45 p.m.
        List<String> messages = scheduled.stream().filter(a -> a.interval == 10 * 60 * 1000)
                .map(a -> shadowOf(a.operation).getSavedIntent().getStringExtra("MSG")).sorted().collect(Collectors.toList());
        assertEquals(List.of("Hora de tomar Amlodipino 5 mg 1 Uds a las 07:15 a.m",
                "Hora de tomar Amlodipino 5 mg 1 Uds a las 11:45 p.m"), messages);
        // The first repeating alarm. Its MSG extra is the text the notification must show.
        PendingIntent alarm = scheduled.stream().filter(a -> a.interval > 0).findFirst().get().operation;
        String msg = shadowOf(alarm).getSavedIntent().getStringExtra("MSG");

        // Sending the PendingIntent delivers the alarm's intent as AlarmManager would, which leads
        // to AlarmService being started.
        alarm.send();
        await(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records that the service was started, so the test creates it and hands
        // it the recorded intent itself.
        AlarmService running = Robolectric.buildService(AlarmService.class, service).create().get();
        running.onHandleIntent(service);
        // The service runs in the foreground under notification id 1.
        assertEquals(1, shadowOf(running).getLastForegroundNotificationId());

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // The posted notification shows the fired alarm's MSG text and opens MainActivity when
        // tapped.
        assertEquals(msg, shadowOf(posted).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Ending an entry and booting again must remove the alarms that the first boot scheduled.
     */
    @Test
    public void bootCancelsEveryAlarmOfAnEntryThatHasEnded() throws Exception {
        String user = login("Hilda", "901");
        LocalDate today = LocalDate.now();
        call(h -> ServerClient.savePastillero(user, "2", "Amlodipino 5 mg", today.toString(),
                today.plusDays(3).toString(), 0, "0715", "2345", null, null, user, 2, 1, 30, h));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boot();
        await(() -> shadowOf(alarms).getScheduledAlarms().size() == 4);

        // This user has only the one entry, so the first result's ID is the one to update.
        String id = call(h -> ServerClient.getPastillero(user, null, null, h)).getJSONArray("RESULTS").getJSONObject(0).getString("ID");
        // The same entry, now dated from three days ago to yesterday, so it has ended as of today.
        call(h -> ServerClient.updatePastillero(id, user, "2", "Amlodipino 5 mg", today.minusDays(3).toString(),
                today.minusDays(1).toString(), 0, "0715", "2345", null, null, user, 2, 1, 30, h));
        boot();
        // All four alarms must go, not only the ones for the next time of day.
        await(() -> shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    /**
     * No user is logged in here, so the server answers the receiver's request with an error, which
     * appears as a toast.
     */
    @Test
    public void bootWithNoUserShowsTheServersErrorAsAToast() {
        boot();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }
}
