/*
 * Receives broadcast messages and first passes the raw intent to a static callback. It then posts
 * a notification showing the "msg" extra, which opens MainActivity when tapped. Depending on the
 * message text, it adds one to either a poke counter or a message counter, in preferences and
 * through DataSource. The callback and the context used for sounds are static, so every instance
 * shares them. The context is set from outside, by the main activity.
 */
package it.galnetia.android.appning;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import it.galnetia.android.appning.activities.MainActivity;
import it.galnetia.android.appning.db.DataSource;
import it.galnetia.android.appning.utils.ListViewInterface;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;

public class MyBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set by AppningSlideMainActivity.onCreate to the application context; playSound reads it, so
     * it stays null until that activity has been created.
     */
    public static Context ctx;
    /**
     * Never changed, so every notification is posted with id 0 and replaces the previous one if it
     * is still showing.
     */
    private static int idNotify = 0;
    private ListViewInterface listViewInterface;
    /**
     * Static, so the no-argument constructor, which the system uses when it creates the receiver
     * itself, keeps any callback registered earlier through the other constructor.
     */
    private static MessageReceiverCallback callback;

    public MyBroadcastReceiver(){
        LogManager.warn( "Registazione receiver");
    }
    public MyBroadcastReceiver(MessageReceiverCallback call){
        LogManager.warn( "Registazione callback");
        // Replaces any earlier callback for all instances; the most recently constructed instance
        // wins.
        callback = call;
    }

    private void playSound(){
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(ctx, notification);
        r.play();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.w("Darth Vader", "I'm your father!");

        // call callback
        if (callback != null)
            callback.onMessageReceived(intent);

        // Proviamo a leggere il messaggio COMUNQUE lo riceviamo
        try{
            // The callback has already run, so it sees every intent even when parsing fails. A
            // missing extras bundle, or a null "msg" reaching msg.contains, throws and lands in
            // the catch, after which no counter changes.
            String msg = intent.getExtras().getString("msg");
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Intent notificationIntent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of its task instead
            // of stacking a new copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent i = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("Appning")
                            .setContentText(msg)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setContentIntent(i)
                            .setAutoCancel(true);
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Builds the notification and issues it.
            mNotifyMgr.notify(idNotify, mBuilder.build());

            // Only these two fixed phrases, English and Italian, count as pokes; any other text
            // counts as a message.
            if (msg.contains("Someone has wrote you") || msg.contains("Qualcuno ti ha scritto"))
                updatePokeCounter(context);
            else
                updateMsgCounter(context);
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Aggiorna il numero di pokes persistente nelle preferences e nella sessione
     */
    private void updatePokeCounter(Context ctx){
        // Read, add one, save: a stored 4 becomes 5, and with no stored value the default 0 makes
        // the first poke save 1.
        int poke = Preferences.readIntPreference(ctx,Preferences.Preference.POKE_COUNTER, 0);
        Preferences.savePreferences(ctx, Preferences.Preference.POKE_COUNTER, poke+1);
        LogManager.warn("Pokes " + Preferences.readIntPreference(ctx,Preferences.Preference.POKE_COUNTER, 0));
        try {
            // Runs after preferences are saved, so if it throws, the new count stays in
            // preferences and the error is only printed.
            DataSource.updatePokeCounter(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Aggiorna il numero di messaggi persistente nelle preferences e nella sessione
     */
    private void updateMsgCounter(Context ctx){
        // Same read, add one, save sequence as updatePokeCounter, but on MSG_COUNTER.
        int counter = Preferences.readIntPreference(ctx,Preferences.Preference.MSG_COUNTER, 0);
        Preferences.savePreferences(ctx, Preferences.Preference.MSG_COUNTER, counter+1);
        LogManager.warn("Pokes " + Preferences.readIntPreference(ctx,Preferences.Preference.MSG_COUNTER, 0));
        try {
            DataSource.updateMsgCounter(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
