/*
 * Stands in for the web layer and the device's WebView, which are not in this repo. It starts
 * MainActivity under Robolectric as Android would, posts each line of the file named by
 * -Dmensajes to the bridge's "androidBridge" handler, as Capacitor's JS does, and prints each reply
 * that comes back to the web layer. At the end it pauses the activity and prints the notification
 * channels, the notifications posted and the activities started. The tests start the app and call
 * its plugins through iniciar and enviar.
 */
package site.renvabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Arranque {
    private static final String RESPUESTA = "window.Capacitor.fromNative(";

    /** Keeps each script that the bridge runs in the WebView; robolectric.properties installs it. */
    @Implements(WebView.class)
    public static class Respuestas extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> alTerminar) {
            scripts.add(script);
        }
    }

    /** Starts MainActivity as Android does, with the current WebView package that a device has. */
    static ActivityController<MainActivity> iniciar() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Posts one message as Capacitor's JS does and returns the replies to the web layer, once the
     * call has been answered or kept for later, as addListener keeps it, or after 30 seconds.
     */
    static List<JSONObject> enviar(MainActivity actividad, String mensaje) throws Exception {
        Bridge puente = actividad.getBridge();
        Respuestas vista = Shadow.extract(puente.getWebView());
        String id = new JSONObject(mensaje).getString("callbackId");
        int visto = vista.scripts.size();
        ((MessageHandler) vista.getJavascriptInterface("androidBridge")).postMessage(mensaje);
        List<JSONObject> respuestas = new ArrayList<>();
        for (long limite = System.currentTimeMillis() + 30000; System.currentTimeMillis() < limite; Thread.sleep(10)) {
            CountDownLatch libre = new CountDownLatch(1);
            puente.execute(libre::countDown);
            libre.await();
            shadowOf(Looper.getMainLooper()).idle();
            while (visto < vista.scripts.size()) {
                String script = vista.scripts.get(visto++);
                if (script.startsWith(RESPUESTA)) {
                    respuestas.add(new JSONObject(script.substring(RESPUESTA.length(), script.length() - 1)));
                }
            }
            if (puente.getSavedCall(id) != null
                    || respuestas.stream().anyMatch(r -> id.equals(r.optString("callbackId")))) break;
        }
        return respuestas;
    }

    @Test
    public void arrancar() throws Exception {
        ActivityController<MainActivity> app = iniciar();
        // -Dpermiso=true stands in for the user granting the install permission in the settings.
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("permiso"));
        for (String linea : Files.readAllLines(Paths.get(System.getProperty("mensajes")))) {
            if (linea.isBlank()) continue;
            for (JSONObject r : enviar(app.get(), linea)) {
                System.out.println(r.getString("callbackId") + (r.getBoolean("success")
                        ? " exito " + r.optJSONObject("data")
                        : " error " + r.getJSONObject("error").optString("message")));
            }
        }
        app.pause();
        NotificationManager avisos = app.get().getSystemService(NotificationManager.class);
        for (NotificationChannel c : avisos.getNotificationChannels()) {
            System.out.println("canal " + c.getId() + " \"" + c.getName() + "\" " + c.getSound());
        }
        for (Notification n : shadowOf(avisos).getAllNotifications()) {
            System.out.println("aviso " + n.getChannelId() + " \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
        for (Intent i; (i = shadowOf(app.get()).getNextStartedActivity()) != null; ) {
            System.out.println("actividad " + i.getAction() + " " + i.getData() + " " + i.getType()
                    + " 0x" + Integer.toHexString(i.getFlags()));
        }
    }
}
