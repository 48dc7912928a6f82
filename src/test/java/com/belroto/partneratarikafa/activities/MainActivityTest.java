package com.belroto.partneratarikafa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.AppRule;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.fragments.ListViewFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void startShowsTheHomeListFromTheChannel() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainActivity.pages.size() == 6 && ((ListViewFragment) MainActivity.pages.get(0)).playlist.objects.size() > 5;
            }
        });
        ListViewFragment home = (ListViewFragment) MainActivity.pages.get(0);
        RecyclerView list = home.recyclerView;
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getChildCount() > 0;
            }
        });
        boolean shown = false;
        for (Object item : home.playlist.objects) shown |= item instanceof Item.Video && "Atari Kafa bölüm 1".equals(((Item.Video) item).videoObjectsString.get("title"));
        assertTrue(shown);
        assertEquals(6, activity.metaBallMenu.getChildCount());
    }
}
