/*
 * Lets the web layer update the app from inside it. info reports the installed version code, the
 * version name and whether this app may install packages. bajar downloads an APK on a background
 * thread, following redirects, sending "avance" progress events and checking the result against
 * the caller's SHA-256. instalar passes the saved file to the system installer, and abrirPermiso
 * opens the settings screen where that permission is granted. bajar and instalar share the one
 * path from archivo, so instalar finds a file only after a bajar that passed its hash check.
 */
package site.renvabex.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Actualizacion de la app desde dentro de la app. Baja el APK en segundo plano
 * con progreso visible, comprueba el sello SHA-256 y lo abre para instalar.
 * Corre por fuera del puente de la vista para no bloquear la pantalla.
 */
@CapacitorPlugin(name = "Actualiza")
public class ActualizaPlugin extends Plugin {

    /**
     * A single worker thread runs queued downloads one after another, so two bajar calls never
     * write the shared file at the same time.
     */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();

    private File archivo() {
        // From API 24 the file sits in an internal cache subfolder and is shared through
        // FileProvider in instalar. Older versions use the external cache and hand the installer a
        // plain file Uri.
        File base = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? new File(getContext().getCacheDir(), "actualiza") : getContext().getExternalCacheDir();
        if (base != null && !base.exists()) base.mkdirs();
        return new File(base, "renvabex.apk");
    }

    private boolean tienePermiso() {
        // Before API 26 there is no per-app install permission to ask about, so true is returned.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls();
    }

    @PluginMethod
    public void info(PluginCall llamada) {
        try {
            PackageInfo paquete = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            JSObject salida = new JSObject();
            // The version code is read as a long so that versionCodeMajor is included where the
            // platform supports it.
            salida.put("codigo", PackageInfoCompat.getLongVersionCode(paquete));
            salida.put("nombre", paquete.versionName);
            salida.put("permiso", tienePermiso());
            llamada.resolve(salida);
        } catch (Exception error) {
            llamada.reject("No se pudo leer la version");
        }
    }

    @PluginMethod
    public void bajar(PluginCall llamada) {
        final String direccion = llamada.getString("url");
        final String sha = llamada.getString("sha256", "");
        // The url and a non-empty sha256 are checked on the calling thread, so a bad call is
        // rejected before any work is queued.
        if (direccion == null || sha == null || sha.isEmpty()) {
            llamada.reject("Falta url o sha256");
            return;
        }
        hilo.execute(() -> {
            File destino = archivo();
            // The download is written beside the shared file and moved onto it only after the hash
            // check, so instalar never finds a file that is still being written.
            File parte = new File(destino.getPath() + ".parte");
            HttpURLConnection conexion = null;
            try {
                // Leftovers from an earlier run are removed first, so instalar can never open
                // bytes that this download did not verify.
                if (destino.exists()) destino.delete();
                String camino = direccion;
                int saltos = 0;
                // Sigue a mano hasta 5 redirecciones
                while (true) {
                    URL liga = new URL(camino);
                    conexion = (HttpURLConnection) liga.openConnection();
                    // Redirects are handled by hand, and a relative Location is resolved against
                    // the current URL.
                    conexion.setInstanceFollowRedirects(false);
                    conexion.setConnectTimeout(20000);
                    conexion.setReadTimeout(60000);
                    int codigo = conexion.getResponseCode();
                    // After five hops, a further 3xx response drops out of the loop and is
                    // rejected by the status check below with that code.
                    if (codigo >= 300 && codigo < 400 && saltos < 5) {
                        String ubicacion = conexion.getHeaderField("Location");
                        camino = new URL(liga, ubicacion).toString();
                        conexion.disconnect();
                        saltos++;
                        continue;
                    }
                    break;
                }
                // Only 200 counts as success; 204 or 206, for example, are rejected.
                if (conexion.getResponseCode() != 200) {
                    llamada.reject("El servidor respondio " + conexion.getResponseCode());
                    return;
                }
                // This is -1 when the server sends no length, and progress events then report a
                // total of 0.
                long total = conexion.getContentLengthLong();
                MessageDigest digesto = MessageDigest.getInstance("SHA-256");
                long recibidos = 0, ultimo = 0;
                try (InputStream entrada = conexion.getInputStream();
                     OutputStream salida = new FileOutputStream(parte)) {
                    byte[] buffer = new byte[65536];
                    int leido;
                    while ((leido = entrada.read(buffer)) > 0) {
                        salida.write(buffer, 0, leido);
                        digesto.update(buffer, 0, leido);
                        recibidos += leido;
                        // Progress is sent about every 256 KiB. With 64 KiB reads, four full reads
                        // give 262144 bytes, which meets the threshold and sends one event.
                        if (recibidos - ultimo >= 256 * 1024) {
                            JSObject avance = new JSObject();
                            avance.put("bytes", recibidos);
                            avance.put("total", total > 0 ? total : 0);
                            notifyListeners("avance", avance);
                            ultimo = recibidos;
                        }
                    }
                }
                StringBuilder hex = new StringBuilder();
                // Each byte becomes two lowercase hex digits, 64 characters in all. The comparison
                // ignores case, so an uppercase sha256 from the caller still matches.
                for (byte b : digesto.digest()) hex.append(String.format("%02x", b));
                if (!hex.toString().equalsIgnoreCase(sha)) {
                    // A file that fails the hash check is deleted, so instalar will reject instead
                    // of installing it.
                    parte.delete();
                    llamada.reject("La descarga lleg\u00f3 da\u00f1ada.");
                    return;
                }
                if (!parte.renameTo(destino)) throw new IOException("No se pudo mover la descarga");
                JSObject fin = new JSObject();
                fin.put("bytes", recibidos);
                llamada.resolve(fin);
            } catch (Exception error) {
                // Any failure, whether URL, network or disk, removes the partial file. The finally
                // block then closes whatever connection is still open.
                parte.delete();
                llamada.reject("No se pudo descargar: revisa tu internet.");
            } finally {
                if (conexion != null) conexion.disconnect();
            }
        });
    }

    @PluginMethod
    public void instalar(PluginCall llamada) {
        JSObject salida = new JSObject();
        // Without the permission the call resolves rather than rejects, returning permiso false so
        // the web side can send the user to abrirPermiso.
        if (!tienePermiso()) {
            salida.put("permiso", false);
            llamada.resolve(salida);
            return;
        }
        File destino = archivo();
        if (!destino.exists()) {
            llamada.reject("No esta la descarga");
            return;
        }
        try {
            // From API 24, file Uris may not be passed to other apps, so a content Uri is built.
            // The authority must match the provider declared as the package name plus
            // ".fileprovider".
            Uri apk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(getContext(),
                            getContext().getPackageName() + ".fileprovider", destino)
                    : Uri.fromFile(destino);
            Intent intento = new Intent(Intent.ACTION_VIEW);
            intento.setDataAndType(apk, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content Uri. NEW_TASK is needed because
            // the activity is started from the plugin's context.
            intento.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intento);
            salida.put("permiso", true);
            llamada.resolve(salida);
        } catch (Exception error) {
            llamada.reject("No se pudo abrir el instalador");
        }
    }

    @PluginMethod
    public void abrirPermiso(PluginCall llamada) {
        try {
            Intent intento;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, this opens the unknown-sources screen for this package only. Older
                // devices get the general security settings.
                intento = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
            } else {
                intento = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            }
            intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intento);
            llamada.resolve();
        } catch (Exception error) {
            llamada.reject("Este dispositivo no abre esa pantalla");
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Each bridge makes a new plugin, so the worker ends with its bridge once queued downloads
        // are done, instead of being left idle.
        hilo.shutdown();
    }
}
