/*
 * Checks what MainActivity sets up at start: the two plugins on its bridge and its notification
 * channels. It also checks that the activity pauses cleanly, then posts notifications through
 * RenvaBexNativo.avisar as the web layer would. Calls go through Arranque, and the notifications
 * and channels are read back from Robolectric's shadow of the same NotificationManager.
 */
package site.renvabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> app = Arranque.iniciar();
    private final NotificationManager avisos = app.get().getSystemService(NotificationManager.class);

    /**
     * The caller picks the callback id. avisar sends no events, so the last reply is the call's
     * own answer.
     */
    private JSONObject avisar(String id, String opciones) throws Exception {
        List<JSONObject> r = Arranque.enviar(app.get(), ("{'callbackId':'" + id
                + "','pluginId':'RenvaBexNativo','methodName':'avisar','options':" + opciones + "}").replace('\'', '"'));
        return r.get(r.size() - 1);
    }

    @Test
    public void elPuenteTieneLosDosPlugins() {
        assertNotNull(app.get().getBridge().getPlugin("Actualiza"));
        assertNotNull(app.get().getBridge().getPlugin("RenvaBexNativo"));
    }

    @Test
    public void creaLosCanalesConSuSonidoYQuitaElDeAlarma() throws Exception {
        // The general channel keeps the system default notification sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, avisos.getNotificationChannel(MainActivity.CANAL).getSound());
        NotificationChannel cocina = avisos.getNotificationChannel(MainActivity.CANAL_COMANDA);
        // The other two channels play sounds bundled as raw resources, and the kitchen channel
        // uses the alarm audio usage.
        assertEquals("android.resource://site.renvabex.app/raw/comanda2", cocina.getSound().toString());
        assertEquals(AudioAttributes.USAGE_ALARM, cocina.getAudioAttributes().getUsage());
        NotificationChannel listo = avisos.getNotificationChannel(MainActivity.CANAL_LISTO);
        assertEquals("android.resource://site.renvabex.app/raw/listo", listo.getSound().toString());
        for (NotificationChannel c : new NotificationChannel[]{cocina, listo}) {
            // Opening each sound URI shows that the raw resource it names exists in the app.
            assertNotNull(app.get().getContentResolver().openInputStream(c.getSound()));
        }
        // The alarm channel is deleted, and three channels are left.
        assertTrue(shadowOf(avisos).isChannelDeleted(MainActivity.CANAL_ALARMA));
        assertEquals(3, avisos.getNotificationChannels().size());
    }

    @Test
    public void sePausaSinError() {
        app.pause();
        // Pausing moves the lifecycle back to STARTED, which shows the pause ran through without
        // throwing.
        assertEquals(Lifecycle.State.STARTED, app.get().getLifecycle().getCurrentState());
    }

    @Test
    public void avisaEnCadaCanalYRechazaSinTitulo() throws Exception {
        // There is no canal option, so this notification goes to MainActivity.CANAL.
        assertTrue(avisar("1", "{'titulo':'Comanda','texto':'Mesa 4'}").getBoolean("success"));
        avisar("2", "{'titulo':'Cocina','texto':'Dos tacos','canal':'" + MainActivity.CANAL_COMANDA + "'}");
        avisar("3", "{'titulo':'Listo','texto':'Mesa 6','canal':'" + MainActivity.CANAL_LISTO + "'}");
        // A call without titulo is rejected and posts nothing, so the map below holds only the
        // three channels.
        assertEquals("Falta titulo", avisar("4", "{'texto':'Mesa 5'}").getJSONObject("error").getString("message"));
        Map<String, String> porCanal = new HashMap<>();
        for (Notification n : shadowOf(avisos).getAllNotifications()) {
            porCanal.put(n.getChannelId(), n.extras.getString(Notification.EXTRA_TITLE) + "/" + n.extras.getString(Notification.EXTRA_TEXT));
            // Every notification opens MainActivity when tapped, through the package's launch
            // intent.
            assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        assertEquals(Map.of(MainActivity.CANAL, "Comanda/Mesa 4", MainActivity.CANAL_COMANDA, "Cocina/Dos tacos",
                MainActivity.CANAL_LISTO, "Listo/Mesa 6"), porCanal);
    }
}
