package org.ralrivo.app;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.ralrivo.app.critters.CritterBrain;
import org.ralrivo.app.model.DatabaseManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as the host does, each test with fresh singletons and its own Rest base.
 */
public class TestApp {
    private static final String[][] SINGLETONS = {
            {"org.ralrivo.app.model.DatabaseManager", "mSingleton"},
            {"org.ralrivo.app.model.WeatherManager", "mSingleton"},
            {"org.ralrivo.app.scavengerhunt.ScavengerHuntManager", "instance"},
            {"org.ralrivo.app.util.NotificationCenter", "mSingleton"}};

    /**
     * The sounds played since the last start, in order.
     */
    public static final List<DataSource> sounds = new ArrayList<>();

    /**
     * Starts MainActivity with every request pointed at restBase (a folder URI or a local URL),
     * without the critter.
     */
    public static ActivityController<MainActivity> start(String restBase) throws Exception {
        return start(restBase, false);
    }

    /**
     * Without critters the brain is shut down before the first layout spawns one: the critter's
     * endless frame animation would run Robolectric's clock on in every idle of the main looper.
     */
    public static ActivityController<MainActivity> start(String restBase, boolean critters) throws Exception {
        System.setProperty("minirest.base", restBase);
        RunApp.hostSetup();
        sounds.clear();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            sounds.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        for (String[] singleton : SINGLETONS) {
            setField(Class.forName(singleton[0]), singleton[1], null);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        if (!critters) {
            CritterBrain brain = field(controller.get(), "mCritterBrain");
            brain.shutdown();
        }
        return controller.start().postCreate(null).resume().visible().topActivityResumed(true);
    }

    /**
     * The number of files this process has open (Linux), once the content's thumbnailer is done.
     */
    public static int openFiles() throws Exception {
        while ((boolean) field(DatabaseManager.get(), "mThumbnailCacherRunning")) {
            Thread.sleep(10);
        }
        return new File("/proc/self/fd").list().length;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws Exception {
        Field field = findField(object instanceof Class ? (Class<?>) object : object.getClass(), name);
        return (T) field.get(object instanceof Class ? null : object);
    }

    public static void setField(Object object, String name, Object value) throws Exception {
        findField(object instanceof Class ? (Class<?>) object : object.getClass(), name)
                .set(object instanceof Class ? null : object, value);
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
