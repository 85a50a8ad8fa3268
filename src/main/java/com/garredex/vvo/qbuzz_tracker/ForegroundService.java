/*
 * Runs a foreground service that shows one persistent notification built from the extras of the
 * intent that started it. On each start it makes sure the notification channel exists, picks an
 * accent color from a numeric code and promotes itself with the fixed notification id 1. Because
 * the id is fixed, later starts replace the same notification instead of adding new ones. Tapping
 * the notification opens MapsActivity with a "click" extra set to true.
 */
package com.garredex.vvo.qbuzz_tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ForegroundService extends Service {
    private Context context;
    private int mode = 0;
    private boolean running = false;
    private int lastStartId = 0;
    private static Handler handler = new Handler();
    private Boolean started = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String title = intent.getStringExtra("inputTitle");
        final String description = intent.getStringExtra("inputDescription");
        final String colorCode = intent.getStringExtra("inputInt2");
        final String available = intent.getStringExtra("available");

        // The channel must exist before a notification using its id is posted on Android O and
        // later.
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MapsActivity.class);
        notificationIntent.putExtra("click", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        int color = Color.BLACK;
        // The code extra is a numeric string: "1" selects the second color, while "7" or a missing
        // extra leaves black. A non-numeric string makes parseInt throw NumberFormatException.
        if (colorCode != null) {
            int code = Integer.parseInt(colorCode);
            if (code == 0) {
                color = 0xFFCD5C5C;
            } else if (code == 1) {
                color = 0xFF90EE90;
            } else if (code == 2) {
                color = 0xFF4863A0;
            }
        }
        Log.d("color", String.valueOf(color));

        context = this;
        Notification notification = new NotificationCompat.Builder(this, "ForegroundServiceChannel")
                .setContentTitle(title)
                .setContentText(description)
                .setColor(color)
                .setColorized(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setSmallIcon(R.mipmap.qbuzz_logo_foreground)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .build();

        startForeground(1, notification);
        // If the system kills the service, it is not recreated until something starts it again
        // explicitly.
        return START_NOT_STICKY;
    }


    private void createNotificationChannel() {
        // Notification channels exist only from API 26 on. Creating a channel that already exists
        // with the same id is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "ForegroundServiceChannel",
                    "Qbuzz - VVO Foreground Service",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
