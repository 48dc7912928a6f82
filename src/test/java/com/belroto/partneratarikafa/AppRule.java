package com.belroto.partneratarikafa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import android.support.v7.widget.RecyclerView;

import com.belroto.core.dblib.LocalStorage;
import com.belroto.partneratarikafa.activities.MainActivity;
import com.belroto.partneratarikafa.fragments.ListViewFragment;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.ChannelServer;

/** Starts the channel stand-in on 127.0.0.1, points the app at it, and waits for the app's answers. */
public class AppRule extends ExternalResource {
    public ChannelServer server;
    public PartnerApplication application;
    public LocalStorage localStorage;
    /** The MainActivity that startMain started, to take it through its lifecycle. */
    public ActivityController<MainActivity> main;

    @Override
    protected void before() throws Throwable {
        server = new ChannelServer("stubs/standin/channel.json", 0).start();
        application = (PartnerApplication) RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        localStorage = application.getLocalStorage();
        localStorage.save("api.url", server.getBase() + "/api");
        localStorage.save("adServer.url", server.getBase() + "/ads");
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Starts MainActivity and waits for its pages to be built. */
    public MainActivity startMain() throws Exception {
        MainActivity.currentVideo = null;
        MainActivity.currentPlaylist = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = main.get();
        waitFor(() -> MainActivity.pages.size() == 6 && ((ListViewFragment) MainActivity.pages.get(0)).playlist.objects.size() > 5);
        return activity;
    }

    /** Signs the user in to the channel through the Twitter stand-in. */
    public void signIn() throws Exception {
        MainActivity.requestHelper.login("twitter", "1001", "Hayran", "twitter-token");
        waitFor(() -> !localStorage.getString("belroto_user_id", "").isEmpty());
    }

    /** Clicks the view of the given id in the list row at position, scrolling the list to it first. */
    public void click(RecyclerView list, int position, int id) throws Exception {
        list.scrollToPosition(position);
        waitFor(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder == null) return false;
            holder.itemView.findViewById(id).performClick();
            return true;
        });
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10);
    }

    public void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) return;
            } catch (RuntimeException ignored) {
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in " + seconds + " s");
    }
}
