/*
 * Shows a three-track playlist through AudioListAdapter in a RecyclerView inside a bare activity,
 * then checks the row text, the play-state icon on the current row, and that taps and long presses
 * reach the listeners with the row's position. Each test calls showRows first, because it sets the
 * playlist and recycler fields that row and stateIcon read. The calls list records each listener
 * callback in the order it arrives.
 */
package com.prirodex.walii;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    /**
     * Each callback adds "click N" or "menu N" here in arrival order, so a single toString
     * comparison checks both the order and the positions.
     */
    private final List<String> calls = new ArrayList<String>();
    private Playlist playlist;
    private RecyclerView recycler;

    private void showRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The four arrays run in parallel, one entry per track, so index 1 is titled "Stream" and
        // index 2 is described as "at night", as the first test expects.
        this.playlist = new Playlist.PlaylistBuilder("Audio609496/list", "list")
                .addTracks(new String[] { "rain.mp3", "stream.mp3", "owl.mp3" }, new String[] { "Rain", "Stream", "Owl" },
                        new String[] { "soft rain", "a brook", "at night" }, new String[] { "asset", "asset", "asset" })
                .build();
        AudioListAdapter.AdapterItemListener itemListener = new AudioListAdapter.AdapterItemListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        };
        AudioListAdapter.AdapterClickListener clickListener = new AudioListAdapter.AdapterClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        };
        this.recycler = new RecyclerView(activity);
        this.recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter takes both listeners, the playlist it reads its rows from, and the row
        // layout it inflates.
        this.recycler.setAdapter(new AudioListAdapter(activity, itemListener, clickListener, this.playlist, R.layout.audio_list_row_audio609496));
        activity.setContentView(this.recycler);
        // A RecyclerView creates no view holders until it has been laid out, so without this pass
        // row() would find no holder for any position.
        layout();
    }

    private void layout() {
        // An exact 480 by 800 size leaves room for all three rows, so every position gets a bound
        // holder.
        this.recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        this.recycler.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        // This yields null for a position that has not been laid out, so every caller depends on a
        // layout pass having run before it.
        return this.recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private int stateIcon(int position) {
        ImageView state = row(position).findViewById(R.id.row_state);
        // Gives 0 when the state view has no drawable, and otherwise the resource id the drawable
        // was created from, so tests can compare it with android drawable ids.
        return state.getDrawable() == null ? 0 : shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowTheTracksAndTheCurrentRowItsPlayState() {
        showRows();
        assertEquals("Stream", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("at night", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
        // No current index or player state has been set yet, so the Stream row shows no icon.
        assertEquals(0, stateIcon(1));

        this.playlist.setCurrentIndex(1);
        this.playlist.playerState = AudioService.PlaybackState.Playing;
        // notifyDataSetChanged only marks the rows as stale; the layout() call after it rebinds
        // them, so the next stateIcon call sees the new state.
        this.recycler.getAdapter().notifyDataSetChanged();
        layout();
        assertEquals(android.R.drawable.ic_media_play, stateIcon(1));
        // Only the current row gets an icon, so row 0 still has none while row 1 plays.
        assertEquals(0, stateIcon(0));

        this.playlist.playerState = AudioService.PlaybackState.Paused;
        this.recycler.getAdapter().notifyDataSetChanged();
        layout();
        assertEquals(android.R.drawable.ic_media_pause, stateIcon(1));
    }

    @Test
    public void tapAndLongPressReachTheListenersWithTheRowPosition() {
        showRows();
        row(2).performClick();
        row(0).performLongClick();
        // The click on row 2 comes before the long press on row 0, and the long press arrives as
        // onCreateContextMenu, which gives "[click 2, menu 0]".
        assertEquals("[click 2, menu 0]", this.calls.toString());
    }
}
