package com.SoldeDex.andapps18;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part under Robolectric, shared by the tests. It starts the activity of the
 * manifest's LAUNCHER intent, delivers the intents the app starts or binds to the real services
 * (one instance per service class), lets MediaPlayer prepare any data source, runs AsyncTasks and
 * idles the loopers until all is quiet, and prints what the screen shows. External storage is
 * mounted, as on a device.
 *
 * The start command runs main() through run():
 *   mvn -q test -Dtest=Host -Dapp.args="--open Podcast2123 --tap 0"
 * --open NAME opens the app's activity NAME; --tap N taps row N (0 = first) of the list on the
 * screen, or of the dialog when one shows. Every screen reached is printed; the last one is also
 * drawn to target/screen.png.
 *
 * Tests need the Services shadow: @Config(shadows = Host.Services.class).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Services.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    private static Process feedServer;

    @Test
    public void run() throws Exception {
        try {
            main(System.getProperty("app.args", "").trim().split("\\s+"));
        } finally {
            feedServer(false);
        }
    }

    public static void main(String[] args) throws Exception {
        feedServer(true);
        Activity screen = start();
        System.out.print(text(screen));
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--open")) {
                Application app = RuntimeEnvironment.getApplication();
                screen = open(new Intent().setClassName(app, app.getPackageName() + "." + args[i + 1]));
            } else if (args[i].equals("--tap")) {
                screen = tap(Integer.parseInt(args[i + 1]));
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
            System.out.print(text(screen));
        }
        draw(screen, new File("target/screen.png"));
    }

    /** Opens the activity of the manifest's LAUNCHER intent, in a fresh process (no static cache maps). */
    public static Activity start() {
        try {
            java.lang.reflect.Field cacheMaps = AudioCacheService.class.getDeclaredField("sCacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts (up) or stops the feed server stand-in, stubs/feedserver, on localhost:8018; waits for it. */
    public static void feedServer(boolean up) throws Exception {
        if (up && feedServer == null && !listening()) {
            feedServer = new ProcessBuilder("python3", "stubs/feedserver/server.py")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            for (int i = 0; i < 100 && !listening(); i++) {
                Thread.sleep(50);
            }
        } else if (!up && feedServer != null) {
            feedServer.destroy();
            feedServer.waitFor();
            feedServer = null;
        }
    }

    static boolean listening() {
        try (java.net.Socket socket = new java.net.Socket("localhost", 8018)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Adds every local broadcast that matches the filter (in the default category) to received, in order. */
    public static void record(IntentFilter filter, List<Intent> received) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Opens the activity the intent names on top of the current one; returns the screen shown. */
    public static Activity open(Intent intent) {
        List<ActivityController<?>> stack = host().stack;
        ActivityController<?> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        stack.add(Robolectric.buildActivity(type(intent.getComponent(), Activity.class), intent).setup());
        if (below != null) {
            below.stop();
        }
        return follow();
    }

    /** Taps row N of the list on the screen (of the dialog when one shows); returns the screen shown. */
    public static Activity tap(int row) {
        AdapterView<?> list = find(AdapterView.class, root());
        if (list == null) {
            throw new IllegalStateException("no list on the screen");
        }
        if (row < list.getFirstVisiblePosition() || row > list.getLastVisiblePosition()) {
            list.setSelection(row); // scrolled to, as a user would
            pump();
        }
        View item = list.getChildAt(row - list.getFirstVisiblePosition());
        if (!list.performItemClick(item, row, list.getItemIdAtPosition(row))) {
            item.performClick();
        }
        return follow();
    }

    /** The activity on top. */
    public static Activity current() {
        List<ActivityController<?>> stack = host().stack;
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Pumps, then opens the activity the app started or returns below one that finished, until the
     * screen stays; returns it.
     */
    public static Activity follow() {
        List<ActivityController<?>> stack = host().stack;
        pump();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            return open(next);
        }
        ActivityController<?> top = stack.get(stack.size() - 1);
        if (top.get().isFinishing() && stack.size() > 1) {
            top.pause();
            stack.remove(top);
            stack.get(stack.size() - 1).restart().resume();
            top.stop().destroy();
            return follow();
        }
        return top.get();
    }

    /** Delivers the pending service intents, runs AsyncTasks and idles the loopers until quiet. */
    public static void pump() {
        Services host = host();
        do {
            while (!host.pending.isEmpty()) {
                Object[] request = host.pending.remove(0);
                Intent intent = (Intent) request[0];
                Service service = service(intent.getComponent());
                if (request.length == 1) {
                    service.onStartCommand(intent, 0, ++host.startId);
                } else {
                    ((ServiceConnection) request[1]).onServiceConnected(intent.getComponent(), service.onBind(intent));
                }
            }
            host.tasks.runAll();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        } while (!host.pending.isEmpty() || host.tasks.hasQueuedTasks()
                || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The running instance of the service class, created on first use. */
    public static <T extends Service> T service(Class<T> type) {
        return type.cast(service(new ComponentName(RuntimeEnvironment.getApplication(), type)));
    }

    /** The screen's title, then every visible text on it and on the dialog that shows, a line each. */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder("== ").append(activity.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("-- last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : current().getWindow().getDecorView();
    }

    private static <T> T find(Class<T> type, View view) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(type, ((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void draw(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Service service(ComponentName component) {
        Map<String, Service> services = host().services;
        Service service = services.get(component.getClassName());
        if (service == null) {
            service = Robolectric.buildService(type(component, Service.class)).create().get();
            services.put(component.getClassName(), service);
        }
        return service;
    }

    private static <T> Class<? extends T> type(ComponentName component, Class<T> base) {
        try {
            return Class.forName(component.getClassName()).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class " + component.getClassName(), e);
        }
    }

    private static Services host() {
        Services host = (Services) Shadow.extract(ShadowInstrumentation.getInstrumentation());
        if (!host.ready) {
            host.ready = true;
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            ShadowPausedAsyncTask.overrideExecutor(host.tasks);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        return host;
    }

    /**
     * Robolectric's Instrumentation shadow, which here also queues the service intents the app
     * starts or binds, for pump() to deliver. Unbinding calls no onServiceDisconnected, as on a
     * device.
     */
    @Implements(Instrumentation.class)
    public static class Services extends ShadowInstrumentation {
        /** {intent} to start, {intent, connection} to bind, in the order the app sent them. */
        final List<Object[]> pending = Collections.synchronizedList(new ArrayList<>());
        final Map<String, Service> services = new HashMap<>();
        final List<ActivityController<?>> stack = new ArrayList<>();
        final PausedExecutorService tasks = new PausedExecutorService();
        int startId;
        boolean ready;

        public Services() {
            setUnbindServiceCallsOnServiceDisconnected(false);
        }

        @Override
        protected ComponentName startService(Intent intent) {
            pending.add(new Object[] {intent});
            return super.startService(intent);
        }

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            getBoundServiceConnections().add(connection);
            pending.add(new Object[] {intent, connection});
            return true;
        }

        @Override
        protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            return bindService(intent, connection, flags);
        }

        @Override
        protected void unbindService(ServiceConnection connection) {
            pending.removeIf(request -> request.length > 1 && request[1] == connection);
            super.unbindService(connection);
        }
    }
}
