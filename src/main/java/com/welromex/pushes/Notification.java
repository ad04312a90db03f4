/*
 * Posts local notifications, each with a title and body picked at random from a fixed list.
 * startRepeatingNotfications sets a wake-up alarm that broadcasts to ExtendsBroadcast, which in
 * turn calls showNotification; tapping a notification opens MainActivityBoot. The channel is
 * created on every show before posting, and both steps are skipped below Android O.
 */
package com.welromex.pushes;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welromex.R;
import com.welromex.acts.MainActivityBoot;

import java.util.Calendar;
import java.util.Random;

public class Notification {

    /**
     * The channel and the builder must use the same id, or posted notifications have no channel.
     */
    private static String channelID = "BonusChannel";

    Context context;

    public Notification(Context context) {
        this.context = context;
    }

    private PendingIntent getMainActivityPendingIntent() {

        Intent intent = new Intent(context, MainActivityBoot.class);

        // With request code 0 and no flags, every call returns the same PendingIntent for this
        // intent.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    private PendingIntent getPushReceiverPendingIntent() {

        Intent intent = new Intent(context, ExtendsBroadcast.class);

        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private int getRandomNumber(int min, int max) {

        // The result runs from min to max - 1 because Math.random() is below 1; for (1, 9999) that
        // is 1 to 9998.
        return (int) ((Math.random() * (max - min)) + min);
    }

    public void showNotification() {

        // Creating a channel that already exists with this id does not add a second one.
        createNotificationChannel();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationClass information = getRandomPush();

            android.app.Notification.Builder builder = new android.app.Notification.Builder(context, channelID)

                    .setSmallIcon(R.drawable.i_have_to_renamedis_icon)

                    .setContentTitle(information.getTitle())

                    .setContentText(information.getBody())

                    .setContentIntent(getMainActivityPendingIntent())

                    .setAutoCancel(true);

            NotificationManager manager = context.getSystemService(NotificationManager.class);

            // A random id keeps most new notifications from replacing earlier ones; two with equal
            // ids replace each other.
            manager.notify(getRandomNumber(1, 9999), builder.build());
        }
    }

    private NotificationClass getRandomPush() {

        NotificationClass[] information = {
                new NotificationClass("Огромные выигрыши тебя ждут  \uD83D\uDCB0", "Играйте в любимые игры!\uD83C\uDFB0 Пополняй баланс и начинай выигрывать!"),
                new NotificationClass("\u23F0 Не упусти свой шанс!", "Пока тебя не было, множество игроков сорвали куш! \uD83D\uDC49  Жми сюда и руби бабос!"),
                new NotificationClass("Мы ждем тебя \uD83D\uDC40", "Заходи в приложение и получи бонус на первый депозит и начинай выигрывать! \uD83D\uDD25"),
                new NotificationClass("\u23F1\uFE0F Время проверить фортуну!", "Удача, как девушка, \uD83D\uDE0D любит настойчивых. Жми сюда и руби бабос!"),
                new NotificationClass("\uD83D\uDC49 Забери свой бонус!", "Ты до сих пор не активировал свой бонус \uD83D\uDE31, заходи и получи бонус на первый депозит."),
                new NotificationClass("\uD83D\uDCB0 Бонус на первый депозит", "Ты упускаешь шанс сорвать джекпот \uD83C\uDFB0 , пополняй баланс и получи возможность сорвать кэш!"),
                new NotificationClass("\uD83C\uDF81  Подарок от нас", "Получи приветственный бонус на первый депозит, заходи играй \uD83D\uDCA3"),
                new NotificationClass("\uD83D\uDCB0Занос дня. А тебе слабо?\uD83D\uDCB0", "Игрок Starwalker сегодня сорвал куш и вывел\uD83D\uDC4971,003 руб. Самое время рубить бабос! Жми сюда и поднимай лавандос!"),
        };

        Random r = new Random();

        // nextInt(length) gives an index from 0 to 7 for the eight entries.
        int randomArrayParams = r.nextInt(information.length);

        return information[randomArrayParams];
    }

    public void startRepeatingNotfications() {

        // First push one day from now, then every two days
        Calendar calendar = Calendar.getInstance();

        // The first alarm fires one day from now, and later ones every 48 hours.
        long timeToStart = calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP wakes the device; setting an alarm again with an equal PendingIntent replaces
        // the earlier one instead of adding another.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeToStart, AlarmManager.INTERVAL_HOUR * 48, getPushReceiverPendingIntent());
    }

    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // High importance lets the notification make a sound and show on screen.
            NotificationChannel channel = new NotificationChannel(channelID, "ENJOY BONUSES", NotificationManager.IMPORTANCE_HIGH);

            NotificationManager manager = context.getSystemService(NotificationManager.class);

            manager.createNotificationChannel(channel);
        }

    }
}
