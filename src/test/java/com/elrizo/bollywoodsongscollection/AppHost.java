package com.elrizo.bollywoodsongscollection;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.TrackHost;
import stubs.TrackInfoServer;

/**
 * Starts the app in its host, Robolectric: starts the stubs, launches each album screen that the
 * manifest names as a launcher entry, hands every service intent the app starts to its service
 * (ServiceHost, the part of the host Robolectric leaves out), and prints what each screen shows.
 *
 * Run: mvn -B -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Fixed ports, not 0: the app's track data names its URLs on localhost:18081, so the stubs
        // must listen exactly there.
        TrackHost trackHost = TrackHost.start(18081, new File("stubs/tracks"));
        TrackInfoServer trackInfoServer = TrackInfoServer.start(18082, new File("stubs/track-info.tsv"));
        ServiceHost services = new ServiceHost();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
            for (ResolveInfo entry : application.getPackageManager().queryIntentActivities(launcher, 0)) {
                // setup() runs create, start and resume, so whatever each screen starts while
                // coming up is queued by now.
                Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class)).setup().get();
                // Screens start services while coming up; those intents only reach a service here,
                // so the list is read after this.
                services.run();
                System.out.println(screen.getTitle());
                // Every launcher screen must be a ListActivity, or this cast throws
                // ClassCastException.
                ListAdapter rows = ((ListActivity) screen).getListAdapter();
                // A screen with no adapter prints only its title.
                for (int row = 0; rows != null && row < rows.getCount(); row++) {
                    System.out.println("    " + rows.getItem(row));
                }
            }
        } finally {
            // Stopped in the reverse order of starting, so services stop before the stubs they may
            // still be calling.
            services.stop();
            trackInfoServer.stop();
            trackHost.stop();
        }
    }
}
