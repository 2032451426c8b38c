package com.dratano.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.BaseActivity;
import unnamed.StreamUtils;
import unnamed.ChannelHandler;
import unnamed.PluginBinding;
import unnamed.HostChannel;

/**
 * Receives "Open with" views of .dratano files, copies each into the cache and hands the copy's
 * absolute path to the dratano/files channel.
 */
public final class MainActivity extends BaseActivity {
        public static final int DEFAULT_VALUE = 0;

        public final ArrayList pendingPaths = new ArrayList();
        public HostChannel channel;
        public boolean ready;

        // Interception des "Ouvrir avec" : on copie le fichier .dratano reçu
        // en cache, puis on transmet son chemin via le canal dratano/files.
        @Override
        public final void configureEngine(PluginBinding binding) {
            super.configureEngine(binding);
            HostChannel filesChannel = new HostChannel(binding.executor.messenger, "dratano/files", 1);
            filesChannel.setHandler(new ChannelHandler(this, 0));
            channel = filesChannel;
            // The channel is assigned just above, so the launching intent is handled with a
            // non-null channel; later intents arrive through onNewIntent.
            handleIntent(getIntent());
        }

        @Override
        public final void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            handleIntent(intent);
        }

        /**
         * Only ACTION_VIEW with a content or file URI is taken; anything else, including a null
         * intent or data, returns without side effects.
         */
        public final void handleIntent(Intent intent) {
            if (!Intent.ACTION_VIEW.equals(intent == null ? null : intent.getAction())) return;
            Uri uri = intent.getData();
            if (uri == null) return;
            String scheme = uri.getScheme();
            if (!("content".equals(scheme) || "file".equals(scheme))) return;
            String path = null;
            try {
                String name = null;
                // Nom affiché par le fournisseur ; en cas d'échec on se rabat sur l'URI.
                try {
                    Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (c != null) {
                        try { if (c.moveToFirst()) name = c.getString(0); } finally { c.close(); }
                    }
                } catch (Exception e) {
                    name = null;
                }
                if (name == null) {
                    String seg = uri.getLastPathSegment();
                    name = (seg == null) ? "projet" : seg;
                }
                // Keeps only the last path part, so "a/b/plan.dratano" becomes "plan.dratano".
                int slash = name.lastIndexOf('/');
                if (slash >= 0) name = name.substring(slash + 1);
                // The suffix check ignores case: "Plan.DRATANO" is kept as is, "plan" becomes
                // "plan.dratano".
                if (!name.toLowerCase(java.util.Locale.ROOT).endsWith(".dratano")) name = name + ".dratano";
                File dir = new File(getCacheDir(), "dratano-open");
                dir.mkdirs();
                // Remplace les caractères interdits dans un nom de fichier.
                String safe = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                // Files with the same cleaned name share this path, so a newer copy overwrites the
                // older one.
                File out = new File(dir, safe);
                InputStream in = getContentResolver().openInputStream(uri);
                if (in != null) {
                    try {
                        FileOutputStream fos = new FileOutputStream(out);
                        try { StreamUtils.copy(in, fos); } finally { fos.close(); }
                    } finally {
                        in.close();
                    }
                    path = out.getAbsolutePath();
                }
            } catch (Exception e) {
                // Any failure during lookup or copy drops the request without forwarding a path.
                return;
            }
            if (path == null || !path.toLowerCase(java.util.Locale.ROOT).endsWith(".dratano")) return;
            // Consomme l'intention.
            intent.setData(null);
            // While ready is false, paths are held in pendingPaths instead of being sent.
            if (ready) {
                if (channel != null) channel.invoke("open", StreamUtils.listOf(path), null);
            }
            else pendingPaths.add(path);
        }
}
