/*
 * Prepares the app's Realm database at startup: it registers a named default configuration and,
 * unless the file already exists and the stored API version is at least BUNDLED_API_VERSION,
 * overwrites the database file with the copy packaged in the app assets. A successful copy records
 * the bundled version in preferences, so later starts keep the existing file, and it triggers
 * rescheduling of workout notifications.
 */
package net.p4p.arms.engine.utils;

import android.app.Application;
import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.p4p.api.utils.ApiPreferenceHelper;
import net.p4p.arms.base.notification.NotificationHelper;

public class RealmHelper {

    public static final String REALM_DB = "p4p_data.realm";

    private static final long BUNDLED_API_VERSION = 1763702732L;

    public static void initRealm(Application context) {
        Realm.init(context);

        // A schema change that would need a migration deletes the database rather than failing to
        // open it.
        RealmConfiguration config = new RealmConfiguration.Builder().name(REALM_DB).allowWritesOnUiThread(true).allowQueriesOnUiThread(true).deleteRealmIfMigrationNeeded().build();

        // copy our bundle unless an up-to-date database already exists
        boolean isPersistentRealm = new File(config.getPath()).exists() && ApiPreferenceHelper.getVersionApi(context) >= BUNDLED_API_VERSION;

        String path = isPersistentRealm ? null : copyBundledRealmFile(context);

        // set configs
        Realm.setDefaultConfiguration(config);

        // reschedule workout notifications after a fresh copy
        if (path != null) {
            NotificationHelper.scheduleWorkouts(context);
        }
    }

    public static String copyBundledRealmFile(Context context) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = context.getAssets().open("p4p_db.realm");
            File file = new File(context.getFilesDir(), REALM_DB);

            file.delete();

            fileOutputStream = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int length = 0;

            while ((length = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
            // The version is stored only after every byte is written; an IOException skips this
            // line, so the version check fails again and the next start copies again.
            ApiPreferenceHelper.setVersionApi(context, BUNDLED_API_VERSION);
            inputStream.close();
            fileOutputStream.close();

            return file.getAbsolutePath();
        } catch (IOException e) {
            FabricHelper.logException(new RealmCopyException(e));
            e.printStackTrace();
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException closeError) {
            }
        }

        // Reached only after an IOException; the null return makes initRealm skip notification
        // rescheduling.
        return null;
    }

    public static void deleteRealmDb(Context context) {
        new File(context.getFilesDir(), REALM_DB).delete();
    }
}
