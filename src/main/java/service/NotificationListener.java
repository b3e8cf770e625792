/*
 * Turns incoming push messages into system notifications for a logged-in user, and ignores them
 * while no "user" preference is stored. OnNotificationReceived parses the JSON in the "info" field
 * and keeps only event types whose TipoEvento equals the RATE or NOTICE ordinal. It picks a fixed
 * title and text for the type, then hands the nested "Datos" map to Buildnotification. That method
 * posts a notification that opens MainActivity and sends a local broadcast carrying the same
 * extras. For RATE it also stores the assignment id in preferences, where MainActivity.onResume
 * reads it back.
 */
package service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.lorronia.EMJsonParser;
import au.lorronia.EMNotifications;
import au.debug.EMDebug;
import au.galdavo.EMNotificationListener;

import com.quametro.citi.R;
import com.quametro.sendarutas.BuildConfig;

import data.GeneralInfo;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import ui.MainActivity;

public class NotificationListener extends EMNotificationListener {

    /**
     * Action string shared with MainActivity, which registers its local receiver under this value
     * to get the in-app copy of each notification.
     */
    public static final String _TAG_MESSAGE_NOTIFICATION = "MESSAGE_NOTIFICATION";

    //Los ordinales corresponden al valor TipoEvento de la notificacion
    public enum ETypeNotification{
        NONE,
        RATE,   //calificacion
        NOTICE  //avisos
    }

    /**
     * Every RATE notification uses this same request code, and so the same notification id and tag
     * "NOTIF-1".
     */
    public static int REQ_NOTIFICATION_RATE = 1;

    @Override
    protected void OnNotificationReceived(Map<String, String> message) {
        EMDebug._I("New Message: " + message);
        Object prfUser = GeneralInfo.GetPreferencesValue(this, "user");
        if(prfUser == null){//No, logged
            return;
        }
        byte[] info = message.get("info").getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(info);
        EMJsonParser jsParser = new EMJsonParser(null);
        // The top-level JSON object must contain TipoEvento and Datos. For example, TipoEvento "1"
        // parses to 1, which matches RATE.ordinal().
        HashMap<String, Object> notificationData = (HashMap<String, Object>)jsParser.ParseStream( bais );
        int typeNotify = Integer.parseInt(notificationData.get("TipoEvento").toString());

        //Solo para identificar el tipo de notificacion
        if(typeNotify != ETypeNotification.RATE.ordinal() &&
                typeNotify != ETypeNotification.NOTICE.ordinal() ) {
            return;
        }

        String strTitle, strMessage;
        if (typeNotify == ETypeNotification.RATE.ordinal()){//Calificacion
            strTitle = "¡Has llegado a tu destino!";
            strMessage = "Gracias por tu preferencia.";

        }else{//Notification
            strTitle = "Nuevo mensaje";
            strMessage = "Tienes un nuevo mensaje en tu App Senda Citi";
        }

        // The Datos map goes unchanged into both the notification's tap intent and the local
        // broadcast.
        Buildnotification(typeNotify, (HashMap<String, Object>) notificationData.get("Datos"), strTitle, strMessage);
    }

    private void Buildnotification(int typeNotify, HashMap<String, Object> data, String strTitle, String strMessage){

        String idAsignacion = "0";
        // Types are filtered upstream, so one of these two branches always runs. RATE reads
        // IdAsignacionViajeUsuario and persists it so MainActivity can resend it on resume; NOTICE
        // reads Id.
        if (typeNotify == ETypeNotification.RATE.ordinal()) {
            idAsignacion = data.get("IdAsignacionViajeUsuario").toString();
            GeneralInfo.SavePreferencesData(this, "IdAsignacion", idAsignacion);
        }

        if (typeNotify == ETypeNotification.NOTICE.ordinal()) {
            idAsignacion = data.get("Id").toString();
        }

        Intent notifyIntent = new Intent(this, MainActivity.class);

        notifyIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP );
        notifyIntent.putExtra("data", data);
        notifyIntent.putExtra("IdAsignacion", idAsignacion);
        notifyIntent.putExtra("type", typeNotify);

        // A NOTICE uses its own Id as the request code, so different notices get separate pending
        // intents and notification ids. For example, Id "57" gives request code 57 and tag
        // "NOTIF-57". The Id must therefore be integer text.
        int requestCode = typeNotify == ETypeNotification.RATE.ordinal()?
                REQ_NOTIFICATION_RATE: Integer.parseInt(idAsignacion);

        PendingIntent pi = PendingIntent.getActivity(
                this,
                requestCode,
                notifyIntent,
                PendingIntent.FLAG_IMMUTABLE);
        // The builder takes the channel settings stored under the high-priority key of
        // BuildConfig._NOTIFICATIONS.
        Notification.Builder builder = EMNotifications._GetNotificationBuilderV3(this,
                BuildConfig._NOTIFICATIONS.get(BuildConfig._NOTIFICATIONS_KEY_HIGH));

        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon( GetImageDrawable(this) )
                .setContentTitle( strTitle )
                .setContentText( strMessage )
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pi);

        Notification notify = builder.build();
        // Show Notify

        EMNotifications._LaunchNotification(requestCode, "NOTIF-" + requestCode, this, notify );
        //Manda mensaje a la Activity
        Intent notifIntent = new Intent(_TAG_MESSAGE_NOTIFICATION);
        notifIntent.putExtra("data", data);
        notifIntent.putExtra("IdAsignacion", idAsignacion);
        notifIntent.putExtra("type", typeNotify);
        // The broadcast lets a foreground MainActivity react right away; that receiver drops it
        // while the activity is paused.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notifIntent);
    }

    private static @Nullable Bitmap GetImageDrawable(@NonNull Context c) {
       // May return null if the resource cannot be decoded as a bitmap.
       return BitmapFactory.decodeResource(c.getResources(), R.mipmap.ic_launcher);
    }
}
