/*
 * Drives the Actualiza plugin along the same bridge path the web layer uses, with Arranque posting
 * each call and collecting the replies. A local HTTP server, started for each test, serves a
 * random 300 KiB APK, a redirect to it and 404s, so downloads, progress events, SHA-256 checks and
 * failures can be forced. The tests then check the plugin's answers, and use Robolectric's shadows
 * to set the install permission and to read the activities the plugin starts.
 */
package site.renvabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ActualizaPluginTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own started activity and
     * its own server.
     */
    private final ActivityController<MainActivity> app = Arranque.iniciar();
    /**
     * 300 * 1024 = 307200 bytes, which is more than the 256 KiB at which the progress test expects
     * the first event.
     */
    private final byte[] apk = new byte[300 * 1024];
    private final HttpServer servidor;
    private int id;

    /** Serves the APK at /renvabex.apk, a redirect to it at /salto, and 404 for the rest. */
    public ActualizaPluginTest() throws Exception {
        // A fixed seed gives the same bytes, and so the same SHA-256, on every run.
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port, which bajar reads back from getAddress.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", t -> {
            if (t.getRequestURI().getPath().equals("/salto")) {
                // The relative Location resolves against /salto to /renvabex.apk.
                t.getResponseHeaders().add("Location", "renvabex.apk");
                // A length of -1 sends no body.
                t.sendResponseHeaders(302, -1);
            } else if (t.getRequestURI().getPath().equals("/renvabex.apk")) {
                // Declaring the full length gives the client a Content-Length, which the progress
                // test expects back as total.
                t.sendResponseHeaders(200, apk.length);
                t.getResponseBody().write(apk);
            } else {
                t.sendResponseHeaders(404, -1);
            }
            t.close();
        });
        servidor.start();
    }

    private List<JSONObject> llamar(String metodo, String opciones) throws Exception {
        // The pre-increment makes the first call of each test "1". Single quotes become double
        // quotes to form JSON, so option values cannot hold an apostrophe.
        return Arranque.enviar(app.get(), ("{'callbackId':'" + ++id + "','pluginId':'Actualiza','methodName':'"
                + metodo + "','options':" + opciones + "}").replace('\'', '"'));
    }

    private JSONObject ultima(String metodo, String opciones) throws Exception {
        List<JSONObject> r = llamar(metodo, opciones);
        return r.get(r.size() - 1);
    }

    private String error(JSONObject respuesta) throws Exception {
        return respuesta.getJSONObject("error").getString("message");
    }

    /** The options of a bajar call for this path on the server; sha null gives the APK's own. */
    private String bajar(String ruta, String sha) throws Exception {
        StringBuilder hex = new StringBuilder();
        // The expected hash is the uppercase hex of the SHA-256 of the served bytes.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02X", b));
        return "{'url':'http://127.0.0.1:" + servidor.getAddress().getPort() + ruta + "','sha256':'"
                + (sha == null ? hex : sha) + "'}";
    }

    @After
    public void cerrar() {
        servidor.stop(0);
    }

    @Test
    public void infoDaLaVersionYElPermiso() throws Exception {
        JSONObject info = ultima("info", "{}").getJSONObject("data");
        assertEquals(1, info.getLong("codigo"));
        assertEquals("1.0", info.getString("nombre"));
        assertFalse(info.getBoolean("permiso"));
    }

    @Test
    public void bajaSiguiendoElSaltoConAvance() throws Exception {
        // Registering first makes this call id 1 and bajar id 2, so the reply tagged "1" is a
        // progress event sent to the listener, not bajar's own answer.
        llamar("addListener", "{'eventName':'avance'}");
        List<JSONObject> r = llamar("bajar", bajar("/salto", null));
        assertEquals("1", r.get(0).getString("callbackId"));
        assertEquals(256 * 1024, r.get(0).getJSONObject("data").getLong("bytes"));
        assertEquals(apk.length, r.get(0).getJSONObject("data").getLong("total"));
        assertEquals(apk.length, r.get(r.size() - 1).getJSONObject("data").getLong("bytes"));
    }

    @Test
    public void bajarRechazaSinShaConOtroEstadoConShaErradoYSinConexion() throws Exception {
        // The permission is granted up front so that the instalar call further down fails on the
        // missing file rather than on the permission.
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
        // An empty sha256 is rejected with the missing-argument message.
        assertEquals("Falta url o sha256", error(ultima("bajar", bajar("/renvabex.apk", ""))));
        assertEquals("El servidor respondio 404", error(ultima("bajar", bajar("/otro.apk", "ab"))));
        assertEquals("La descarga lleg\u00f3 da\u00f1ada.", error(ultima("bajar", bajar("/renvabex.apk", "ab"))));
        // None of the failed downloads above left a file to install.
        assertEquals("No esta la descarga", error(ultima("instalar", "{}")));
        // With the server stopped the connection fails, which gives the network error.
        servidor.stop(0);
        assertEquals("No se pudo descargar: revisa tu internet.", error(ultima("bajar", bajar("/renvabex.apk", "ab"))));
    }

    @Test
    public void instalaSoloConPermisoYDescarga() throws Exception {
        // Without the permission, instalar resolves with permiso false instead of rejecting.
        assertFalse(ultima("instalar", "{}").getJSONObject("data").getBoolean("permiso"));
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("No esta la descarga", error(ultima("instalar", "{}")));
        ultima("bajar", bajar("/renvabex.apk", null));
        assertTrue(ultima("instalar", "{}").getJSONObject("data").getBoolean("permiso"));
        Intent instalador = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalador.getAction());
        assertEquals("content://site.renvabex.app.fileprovider/actualiza/renvabex.apk", instalador.getData().toString());
        assertEquals("application/vnd.android.package-archive", instalador.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, instalador.getFlags());
    }

    @Test
    public void abrePermisoDeEstaApp() throws Exception {
        assertTrue(ultima("abrirPermiso", "{}").getBoolean("success"));
        Intent ajustes = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertEquals("package:site.renvabex.app", ajustes.getDataString());
    }
}
