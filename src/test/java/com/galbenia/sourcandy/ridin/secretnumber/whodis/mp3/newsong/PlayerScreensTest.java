package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    @Test
    public void expandsThePlaylistFromTheArraysOnFirstRun() {
        ServiceHost host = new ServiceHost();
        Audioplayer_1591158438_e9c7c717a4 activity = Robolectric.setupActivity(Audioplayer_1591158438_e9c7c717a4.class);
        RecyclerView list = activity.findViewById(R.id.track_list);
        host.runUntil(() -> list.getAdapter().getItemCount() == 3);
    }
}
