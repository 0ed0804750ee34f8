/*
 * The app start: runs the app under Robolectric from its manifest, does the host's part (see
 * AppHost) and sends the music player's intents given on the command line, printing every
 * broadcast the app sends.
 *
 *   [--sim MCCMNC] [--stale-token] --track WAV TITLE ARTIST ... ACTION ...   (an empty ARTIST is -)
 *   ACTION: query:N abort:N like:N[:COMMENT] unlike:N querylike:N (N counts the tracks from 1)
 *           enable disable permissions
 *
 * FBI_ENABLED and a connectivity change are sent first. A LIKE carries the LIKE_BUNDLE of the
 * track's last TRACK_INFO_UPDATED. An abort goes in while the query before it still runs.
 */
package stubs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String PLAYER = "com.sonyericsson.music.intent.";
    private static final String SERVICE = "com.sonyericsson.androidapp.fbmusiclike.service.MusicLikeService";

    public static void main(String[] args) {
        Host.runStart(AppStart.class, args);
    }

    @Test
    public void run() throws Exception {
        List<String> args = Host.startArgs();
        String sim = "24001";
        boolean staleToken = false;
        List<String[]> tracks = new ArrayList<String[]>();
        while (!args.isEmpty() && args.get(0).startsWith("--")) {
            String option = args.remove(0);
            if (option.equals("--sim")) {
                sim = args.remove(0);
            } else if (option.equals("--stale-token")) {
                staleToken = true;
            } else if (option.equals("--track")) {
                String[] track = {args.remove(0), args.remove(0), args.remove(0)};
                track[2] = track[2].equals("-") ? "" : track[2];
                tracks.add(track);
            } else {
                throw new IllegalArgumentException("unknown option " + option);
            }
        }
        AppHost host = new AppHost(sim);
        if (staleToken) {
            System.setProperty("semcfacebook.token", "a-token-facebook-never-issued");
        }
        List<Uri> uris = new ArrayList<Uri>();
        for (String[] t : tracks) {
            uris.add(host.addTrack(t[0], t[1], t[2]));
            System.out.println("track " + uris.size() + ": " + uris.get(uris.size() - 1) + " " + t[0]);
        }
        System.out.println("> FBI_ENABLED, connectivity");
        host.facebookAccount(true);
        host.connectivityChanged();
        print(host, null);

        Map<Uri, Bundle> likeBundles = new HashMap<Uri, Bundle>();
        for (int i = 0; i < args.size(); i++) {
            String[] a = args.get(i).split(":", 3);
            System.out.println("> " + args.get(i));
            if (a[0].equals("enable") || a[0].equals("disable")) {
                host.facebookAccount(a[0].equals("enable"));
            } else if (a[0].equals("permissions")) {
                System.out.println("permissions: " + host.requestPermissions(new ArrayList<String>(Arrays.asList("email"))));
            } else {
                Uri uri = uris.get(Integer.parseInt(a[1]) - 1);
                Intent intent = new Intent().setClassName(host.app, SERVICE).setData(uri);
                if (a[0].equals("query")) {
                    intent.setAction(PLAYER + "action.QUERY_TRACK_INFO");
                } else if (a[0].equals("abort")) {
                    intent.setAction(PLAYER + "action_ABORT_QUERY_TRACK_INFO");
                } else if (a[0].equals("like")) {
                    intent.setAction(PLAYER + "action.LIKE");
                    intent.putExtra(PLAYER + "extra.LIKE_BUNDLE", likeBundles.get(uri));
                    if (a.length > 2) {
                        intent.putExtra(PLAYER + "extra.LIKE_COMMENT", a[2]);
                    }
                } else if (a[0].equals("unlike")) {
                    intent.setAction(PLAYER + "action.UNLIKE");
                } else if (a[0].equals("querylike")) {
                    intent.setAction(PLAYER + "action.QUERY_LIKE");
                } else {
                    throw new IllegalArgumentException("unknown action " + args.get(i));
                }
                host.startService(intent);
                // An abort goes in while the query before it is still running.
                if (i + 1 < args.size() && args.get(i + 1).startsWith("abort")) {
                    continue;
                }
                host.runStartedServices();
            }
            print(host, likeBundles);
        }
    }

    private static void print(AppHost host, Map<Uri, Bundle> likeBundles) {
        for (Intent intent : host.newBroadcasts()) {
            System.out.println("broadcast: " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
            Bundle extras = intent.getExtras();
            if (extras == null) {
                continue;
            }
            for (String key : new TreeSet<String>(extras.keySet())) {
                System.out.println("  " + key + " = " + describe(extras.get(key)));
            }
            Bundle like = extras.getBundle(PLAYER + "extra.LIKE_BUNDLE");
            if (like != null && likeBundles != null) {
                likeBundles.put(intent.getData(), like);
            }
        }
    }

    private static String describe(Object value) {
        if (value instanceof Bitmap) {
            Bitmap b = (Bitmap) value;
            return "bitmap " + b.getWidth() + "x" + b.getHeight();
        } else if (value instanceof byte[]) {
            return ((byte[]) value).length + " bytes";
        } else if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            StringBuilder s = new StringBuilder("{");
            for (String key : new TreeSet<String>(bundle.keySet())) {
                s.append(s.length() == 1 ? "" : ", ").append(key).append('=').append(describe(bundle.get(key)));
            }
            return s.append('}').toString();
        }
        return String.valueOf(value);
    }
}
