/*
 * The host's part of the app start (and of the app's tests) under Robolectric, which runs the app
 * from its manifest: the media rows, the SIM operator, the credential manager binding, the
 * system broadcasts, and the services the app starts, created and started as Android would, with
 * the main looper idled while a service's worker thread runs.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppHost {
    public static final String FBI_ENABLED = "com.sonyericsson.facebook.intent.action.FBI_ENABLED";
    public static final String FBI_DISABLED = "com.sonyericsson.facebook.intent.action.FBI_DISABLED";
    public static final String PERMISSIONS = "com.sonyericsson.facebook.intent.action.PERMISSONS";
    public static final String EXTRA_PERMISSIONS = "com.sonyericsson.facebook.intent.extra.PERMISSONS";

    public final Application app;
    private final MediaProviderStub media;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private final Map<String, Integer> startIds = new HashMap<String, Integer>();
    private static final List<String> HOST_ACTIONS = java.util.Arrays.asList(
            FBI_ENABLED, FBI_DISABLED, PERMISSIONS, ConnectivityManager.CONNECTIVITY_ACTION);
    private int broadcastsSeen;

    /** Starts the app's host: the server stand-in, the media provider, the SIM and the credentials. */
    public AppHost(String simOperator) throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        media = Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
        CredentialManagerStub.bind(app, StubServer.SHARED_SECRET);
        System.clearProperty("semcfacebook.enabled");
        System.clearProperty("semcfacebook.token");
    }

    /** Adds an audio file to the media provider; returns its uri. */
    public Uri addTrack(String path, String title, String artist) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.AudioColumns.DATA, path);
        values.put(MediaStore.Audio.AudioColumns.TITLE, title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        return media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The Facebook account is added (enabled) or removed, and the system says so. */
    public void facebookAccount(boolean enabled) {
        System.setProperty("semcfacebook.enabled", String.valueOf(enabled));
        systemBroadcast(new Intent(enabled ? FBI_ENABLED : FBI_DISABLED));
    }

    /** The system tells of the current network, as Android does on a connectivity change. */
    public void connectivityChanged() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo());
        systemBroadcast(intent);
    }

    /** Sends a broadcast to the manifest's receivers and runs what they start. */
    public void systemBroadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /**
     * Sends the Facebook integration's permission request as an ordered broadcast.
     *
     * @return the permission list it comes back with
     */
    public ArrayList<String> requestPermissions(ArrayList<String> permissions) {
        final List<Bundle> result = new ArrayList<Bundle>();
        Bundle extras = new Bundle();
        extras.putStringArrayList(EXTRA_PERMISSIONS, permissions);
        Intent intent = new Intent(PERMISSIONS);
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                result.add(getResultExtras(true));
            }
        }, null, Activity.RESULT_OK, null, extras);
        Host.idleUntil(() -> !result.isEmpty(), 10000);
        return result.isEmpty() ? null : result.get(0).getStringArrayList(EXTRA_PERMISSIONS);
    }

    /** Starts a service of the app, as the music player does. */
    public void startService(Intent intent) {
        app.startService(intent);
    }

    /**
     * Creates and starts every service the app or the player has asked for, all that are waiting
     * at once, then waits for each IntentService's worker to finish with them, until no more are
     * asked for.
     */
    public void runStartedServices() {
        while (shadowOf(app).peekNextStartedService() != null) {
            Set<Service> started = new LinkedHashSet<Service>();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null) { // else a bind of the credential manager, bound already
                    started.add(deliver(next).get());
                }
            }
            for (Service service : started) {
                awaitWorker(service);
            }
        }
    }

    /** Starts the service for this intent, without waiting for its worker. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        String name = component.getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        int startId = startIds.merge(name, 1, Integer::sum);
        controller.withIntent(intent).startCommand(0, startId);
        return controller;
    }

    /** Idles the main looper until the IntentService's worker has handled what it was given. */
    private void awaitWorker(Service service) {
        if (!(service instanceof IntentService)) {
            return;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            final AtomicBoolean done = new AtomicBoolean();
            new Handler((Looper) field.get(service)).post(() -> done.set(true));
            if (!Host.idleUntil(done::get, 120000)) {
                throw new IllegalStateException("the service's worker did not finish");
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The broadcasts the app has sent since the last call. */
    public List<Intent> newBroadcasts() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<Intent> fresh = new ArrayList<Intent>();
        for (int i = broadcastsSeen; i < all.size(); i++) {
            if (!HOST_ACTIONS.contains(all.get(i).getAction())) {
                fresh.add(all.get(i));
            }
        }
        broadcastsSeen = all.size();
        return fresh;
    }
}
