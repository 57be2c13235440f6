package com.prirodex.walii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.prirodex.walii.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Starts one screen (the system property screen, e.g. Audio609496) from its launcher intent under
 * Robolectric, with the stubs/ server on 127.0.0.1, and prints what the screen shows. Run by the
 * README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        HttpServer server = StubServer.start(StubServer.port(), new File("stubs/www"));
        try {
            String screen = System.getProperty("screen", "Audio609496");
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName("com.prirodex.walii", "com.prirodex.walii." + screen));
            Class<? extends Activity> type = Class.forName("com.prirodex.walii." + screen).asSubclass(Activity.class);
            // The services the screen binds to hand back their binders; what it starts is run below.
            Application app = RuntimeEnvironment.getApplication();
            Service cache = Robolectric.setupService(AudioCacheService.class);
            Intent cacheIntent = new Intent(app, AudioCacheService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cache.onBind(cacheIntent));
            Service audio = Robolectric.setupService(AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
            Activity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 6); i++) {
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    // Robolectric lists the bind intents too; the cache's has no action.
                    if (started.getAction() == null) continue;
                    String name = started.getComponent().getClassName();
                    Service service = name.equals(AudioService.class.getName()) ? audio : name.equals(AudioCacheService.class.getName()) ? cache
                            : Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().get();
                    service.onStartCommand(started, 0, 1);
                }
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, 4000);
            System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            int rows = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            for (int i = 0; i < rows; i++) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    System.out.println("  " + (i + 1) + ". " + text(holder.itemView, R.id.row_title) + " - " + text(holder.itemView, R.id.row_description));
                }
            }
            System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                    + "  [" + text(activity.getWindow().getDecorView(), R.id.time_current) + " / " + text(activity.getWindow().getDecorView(), R.id.time_total) + "]");
            controller.pause().stop().destroy();
        } finally {
            server.stop(0);
        }
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }
}
