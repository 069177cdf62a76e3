/*
 * Starts the Capacitor bridge with the app's two native plugins and saves WebView cookies each
 * time the app pauses. On API 26 and later it also registers the notification channels that other
 * code looks up through these id constants. Android keeps a channel's sound and vibration once it
 * has been created, so a new sound needs a new channel id, as with the comanda_v2 id.
 */
package site.renvabex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    public static final String CANAL = "renvabex_comandas";
    public static final String CANAL_ALARMA = "renvabex_alarma";
    // Canal propio de los avisos de la cocina, con su sonido.
    public static final String CANAL_COMANDA = "renvabex_comanda_v2";
    // Canal propio del platillo listo, con su propio sonido.
    public static final String CANAL_LISTO = "renvabex_listo";

    @Override
    public void onCreate(Bundle estadoGuardado) {
        // Plugins must be registered before super.onCreate, which builds the bridge that loads
        // them.
        registerPlugin(RenvaBexNativo.class);
        registerPlugin(ActualizaPlugin.class); // actualiza la app desde dentro
        super.onCreate(estadoGuardado);
        // This runs on every launch. Creating a channel that already exists only updates its name
        // and description, leaving the user's settings as they are.
        crearCanales();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes cookies held in memory to storage, so the web session outlives a process killed
        // while in the background. Errors are ignored because the flush is only best-effort.
        try { CookieManager.getInstance().flush(); } catch (Exception ignora) { }
    }

    private void crearCanales() {
        // Notification channels only exist from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager avisos = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (avisos == null) return;

        // Canal general de comandas y pedidos, con el sonido de notificacion
        // del sistema.
        NotificationChannel general = new NotificationChannel(CANAL, "Comandas y pedidos", NotificationManager.IMPORTANCE_HIGH);
        general.setDescription("Suena cuando llega una comanda a la cocina o un pedido por confirmar.");
        general.enableVibration(true);
        AudioAttributes sonido = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        general.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), sonido);
        avisos.createNotificationChannel(general);

        // Canal fuerte: sonido propio incrustado (res/raw/comanda) con uso de
        // alarma y vibracion larga.
        NotificationChannel alarma = new NotificationChannel(CANAL_ALARMA, "Comandas (alarma)", NotificationManager.IMPORTANCE_HIGH);
        alarma.setDescription("Alarma fuerte cuando llega una comanda o un pedido.");
        alarma.enableVibration(true);
        // The first value is the delay, and the rest alternate on and off in milliseconds: three
        // 600 ms buzzes with 250 ms gaps.
        alarma.setVibrationPattern(new long[]{0, 600, 250, 600, 250, 600});
        AudioAttributes sonidoAlarma = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // An android.resource URI plays the raw resource named by its last segment. USAGE_ALARM
        // puts the sound on the alarm stream, so it follows the alarm volume.
        alarma.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/comanda"), sonidoAlarma);
        avisos.createNotificationChannel(alarma);

        // Canal del aviso a cocina: un sonido nuevo en su propio canal.
        NotificationChannel cocina = new NotificationChannel(CANAL_COMANDA, "Comandas a cocina", NotificationManager.IMPORTANCE_HIGH);
        cocina.setDescription("Suena en la cocina cuando llega una comanda, una cancelación o una nota.");
        cocina.enableVibration(true);
        // Two 500 ms buzzes with a 250 ms gap. This channel reuses the alarm usage, so it also
        // plays at alarm volume.
        cocina.setVibrationPattern(new long[]{0, 500, 250, 500});
        cocina.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/comanda2"), sonidoAlarma);
        avisos.createNotificationChannel(cocina);

        // Canal del platillo listo y de los pedidos por confirmar: su propio
        // sonido, para el celular del mesero.
        NotificationChannel listo = new NotificationChannel(CANAL_LISTO, "Platillo listo y pedidos", NotificationManager.IMPORTANCE_HIGH);
        listo.setDescription("Suena en el celular del mesero cuando la cocina tiene algo listo o llega un pedido por confirmar.");
        listo.enableVibration(true);
        listo.setVibrationPattern(new long[]{0, 250, 150, 250});
        // Unlike the kitchen channel, this uses notification usage, so it follows the notification
        // volume. Its pattern is two 250 ms buzzes with a 150 ms gap.
        listo.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/listo"), sonido);
        avisos.createNotificationChannel(listo);

        // Quita el canal de alarma.
        avisos.deleteNotificationChannel(CANAL_ALARMA);
    }
}
