/*
 * Starts MainActivityBoot under Robolectric and checks that it schedules a repeating RTC_WAKEUP
 * alarm aimed at ExtendsBroadcast. The alarm's PendingIntent is then fired by hand, and the looper
 * is idled. The test checks that exactly one notification was posted: on "BonusChannel", with the
 * app's icon, a title from a fixed list, and a tap that opens MainActivityBoot.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.welromex.acts.MainActivityBoot;
import com.welromex.pushes.ExtendsBroadcast;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderAppTest {

    @Test
    public void bootSetsTheRepeatingAlarmWhoseBroadcastPostsTheReminder() throws Exception {
        // Taken before the activity is built, so it sets a lower bound on the alarm's first
        // trigger time.
        long before = System.currentTimeMillis();
        MainActivityBoot activity = Robolectric.buildActivity(MainActivityBoot.class).setup().get();

        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The first trigger is at least one day after the boot, not immediately.
        assertTrue(alarm.getTriggerAtMs() >= before + AlarmManager.INTERVAL_DAY);
        // The alarm repeats every 48 hours, i.e. 2 × INTERVAL_DAY.
        assertEquals(48 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals(ExtendsBroadcast.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        alarm.operation.send();
        // The broadcast is delivered on the main looper. Without idling it, the receiver would not
        // have run and no notification would exist yet.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification reminder = posted.get(0);
        assertEquals("BonusChannel", reminder.getChannelId());
        assertEquals(R.drawable.i_have_to_renamedis_icon, reminder.getSmallIcon().getResId());
        // The title only has to match one of these eight strings, so the test does not depend on
        // which one is picked.
        assertTrue(Arrays.asList(
                "Огромные выигрыши тебя ждут  \uD83D\uDCB0", "\u23F0 Не упусти свой шанс!", "Мы ждем тебя \uD83D\uDC40",
                "\u23F1\uFE0F Время проверить фортуну!", "\uD83D\uDC49 Забери свой бонус!", "\uD83D\uDCB0 Бонус на первый депозит",
                "\uD83C\uDF81  Подарок от нас", "\uD83D\uDCB0Занос дня. А тебе слабо?\uD83D\uDCB0")
                .contains(shadowOf(reminder).getContentTitle().toString()));
        assertEquals(MainActivityBoot.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        // The content intent must be an activity PendingIntent, not a broadcast or a service.
        assertTrue(shadowOf(reminder.contentIntent).isActivity());
    }
}
