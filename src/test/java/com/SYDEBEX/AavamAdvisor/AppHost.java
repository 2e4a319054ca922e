package com.SYDEBEX.AavamAdvisor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import backoffice.SyncServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric is the app's host here: this does the host's part in starting the app, and no more.
 * start() is the README's start command; the tests start the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final List<ServiceController<? extends Service>> STARTED = new ArrayList<>();

    /** Creates MainActivity as the launcher would. */
    public static MainActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /**
     * Creates each service the app asked for, then starts each, as Android does; what they post to the main
     * looper runs in runLooper, and not before.
     */
    public static List<ServiceController<? extends Service>> startServices() throws ClassNotFoundException {
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(type, intent).create());
        }
        for (ServiceController<? extends Service> service : services) {
            service.get().onStartCommand(service.getIntent(), 0, 1);
        }
        STARTED.addAll(services);
        return services;
    }

    /** Destroys the services started, as Android does when the app stops, so that none ticks into the next test. */
    public static void stopServices() {
        for (ServiceController<? extends Service> service : STARTED) {
            service.destroy();
        }
        STARTED.clear();
    }

    /** Runs the main looper until done holds or the time is up; gives done. */
    public static boolean runLooper(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Runs the statements of a SQL file on Aavam.db. */
    public static void applySql(String file) throws IOException {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Aavam.db", 0, null);
        MainActivity.execSql(db, Files.newInputStream(Paths.get(file)));
        db.close();
    }

    /** Points the app's apiURL setting at this address. */
    public static void pointAt(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("apiURL", url).commit();
    }

    /** The app's log: DebugLogger's file of the day ("" while there is none). */
    public static String log() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CI");
        File file = new File(dir, "AavamAd_" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + ".txt");
        try {
            return new String(Files.readAllBytes(file.toPath()), UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The start: the sync server stand-in, MainActivity, the web app's local data, the services, 10 s of the app;
     * then the app's log, and Aavam.db copied to target/Aavam.db.
     */
    @Test
    public void start() throws Exception {
        SyncServer server = new SyncServer("stubs/backoffice/seed.xml");
        launch();
        pointAt(server.start(0));
        applySql("stubs/localdata.sql");
        startServices();
        runLooper(10000, () -> false);
        stopServices();
        server.stop();
        System.out.println(log());
        Files.copy(RuntimeEnvironment.getApplication().getDatabasePath("Aavam.db").toPath(), Paths.get("target/Aavam.db"),
                StandardCopyOption.REPLACE_EXISTING);
    }
}
