package com.belroto.partneratarikafa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.belroto.core.dblib.LocalStorage;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.ChannelServer;

/** Starts the channel stand-in on 127.0.0.1, points the app at it, and waits for the app's answers. */
public class AppRule extends ExternalResource {
    public ChannelServer server;
    public PartnerApplication application;
    public LocalStorage localStorage;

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

    /** Runs the main looper until the condition holds (10 s at most). */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) return;
            } catch (RuntimeException ignored) {
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
