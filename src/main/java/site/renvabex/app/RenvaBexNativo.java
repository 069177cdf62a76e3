/*
 * Lets the web layer post notifications on the channels that MainActivity registers. avisar shows
 * the call's titulo and texto on the channel named by canal, MainActivity.CANAL by default, and a
 * tap on the notification opens the app. POST_NOTIFICATIONS is declared here so that Capacitor's
 * checkPermissions and requestPermissions cover it.
 */
package site.renvabex.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(name = "RenvaBexNativo",
        permissions = @Permission(alias = "avisos", strings = {Manifest.permission.POST_NOTIFICATIONS}))
public class RenvaBexNativo extends Plugin {

    // Each notification gets its own id, so a new one never replaces the one before it.
    private int siguiente = (int) System.currentTimeMillis();

    @PluginMethod
    public void avisar(PluginCall llamada) {
        String titulo = llamada.getString("titulo");
        if (titulo == null) {
            llamada.reject("Falta titulo");
            return;
        }
        Intent abrir = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
        PendingIntent alTocar = PendingIntent.getActivity(getContext(), 0, abrir,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder aviso = new NotificationCompat.Builder(getContext(),
                llamada.getString("canal", MainActivity.CANAL))
                .setSmallIcon(R.drawable.icono)
                .setContentTitle(titulo)
                .setContentText(llamada.getString("texto", ""))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(alTocar)
                .setAutoCancel(true);
        NotificationManagerCompat.from(getContext()).notify(siguiente++, aviso.build());
        llamada.resolve();
    }
}
