/*
 * Drives MainActivity through its launcher intent after storing a greeting in shared preferences,
 * then checks views, toasts, the static players gd_sound and gd_record, and the lines the ad
 * classes log under AdStandIn. Time passes only by idling the main looper, and every media source
 * is reported as 1000 ms long, so an 1100 ms idle ends a recording. Reachability is faked
 * JVM-wide: the https handler is replaced once, and each open() sets the test.online property it
 * answers from. The players and toggle are static, so tests read them directly, and one test
 * clears them to imitate a fresh process.
 */
package com.telritro.graduation9.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** One test a job of ../shared/JOBS.md, then the rules they rest on. Native graphics for the hotspot map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * App codes stored under myAppCode: the tests expect TRIAL to bring ads and the offline
     * warning, and PAID to bring neither.
     */
    static final String TRIAL = "APP-TRL9", PAID = "APP-0001";

    /** Answers isInternetWorking() with the JVM-wide property "test.online"; other hosts go to the real https. */
    static class Net extends URLStreamHandler {
        /**
         * Built before the factory is installed, so it carries the JDK's own https handler; new
         * URL(realHttps, spec) with an https spec reuses that handler instead of coming back here.
         */
        final URL realHttps;

        Net() throws IOException {
            realHttps = new URL("https://localhost/");
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // Any other host goes to the JDK handler, so unrelated https traffic in the JVM keeps
            // working.
            if (!u.getHost().equals("google.com")) {
                return new URL(realHttps, u.toString()).openConnection();
            }
            // For the faked host no socket is ever opened; only connect and getResponseCode carry
            // meaning.
            return new HttpURLConnection(u) {
                @Override public void connect() throws IOException {
                    // Boolean.getBoolean is true only for the text "true", so an unset property
                    // reads as offline.
                    if (!Boolean.getBoolean("test.online")) throw new IOException("offline");
                }
                // Connecting first makes an offline run throw IOException here, while an online
                // run reports 200 without any I/O.
                @Override public int getResponseCode() throws IOException { connect(); return 200; }
                @Override public boolean usingProxy() { return false; }
                @Override public void disconnect() { }
            };
        }
    }

    @BeforeClass
    public static void network() throws IOException {
        // URL.setURLStreamHandlerFactory throws an Error if called twice in one JVM; a system
        // property outlives this class being loaded again, so it guards the single call.
        if (System.getProperty("test.net") == null) {
            System.setProperty("test.net", "set");
            final Net net = new Net();
            // Returning null for every other protocol leaves the JDK defaults in place.
            URL.setURLStreamHandlerFactory(p -> p.equals("https") ? net : null);
        }
    }

    Context app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(1000, 0): every source lasts 1000 ms and prepares with no delay, which the
        // 1100 ms idles below rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Stores a greeting the two-step way, then starts what the manifest's launcher intent names. */
    MainActivity open(String toName, String appCode, boolean online) {
        // Set before launch, because the reachability answer already counts while the activity is
        // set up, as the offline toast test shows.
        System.setProperty("test.online", String.valueOf(online));
        // The recording is stored as Base64 text of the bytes of "voice", and the message color as
        // a six-digit hex string.
        String[][] greeting = {{"mykeyToName", toName}, {"mykeyFromName", "Mom"}, {"mykeyMessage", "Well done"},
                {"mykeyImage", "cap"}, {"mykeyColorMsgHex", "#000080"}, {"myAppCode", appCode},
                {"mykeyRecordMessage", Base64.encodeToString("voice".getBytes(), Base64.DEFAULT)}};
        for (String[] entry : greeting) {
            // Each value goes through a second key: mykeyToName holds k_mykeyToName, and
            // k_mykeyToName holds the recipient name.
            MainActivity.putPref(entry[0], "k_" + entry[0], app);
            MainActivity.putPref("k_" + entry[0], entry[1], app);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest stops naming MainActivity as the launcher, rather than silently
        // testing another screen.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, postCreate and resume and makes the window visible.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        return activity;
    }

    void idle(long millis) {
        // Advances the main looper's clock by millis and runs everything due in that window; this
        // is how the intro and the recording time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    /** A tap on the cap, at a fraction of its size: the centre is the red spot, the corner white. */
    void tap(float fx, float fy) {
        View cap = view(R.id.black_and_white);
        // View-local coordinates: on a 200×300 cap, tap(0.5f, 0.5f) lands at (100, 150). The
        // events go straight to the cap and skip the activity's dispatchTouchEvent, which Job 14
        // exercises.
        float x = cap.getWidth() * fx, y = cap.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        cap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event keeps the down time and comes 50 ms after it, forming one tap.
        cap.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    void tapRed() {
        tap(0.5f, 0.5f);
    }

    void tapWhite() {
        tap(0.1f, 0.1f);
    }

    /** The red spot does nothing during the 6 s intro, then plays the recording. */
    void assertRedSpotArmsAfterTheIntro() {
        tapRed();
        assertFalse("red spot not active during the intro", MainActivity.gd_record.isPlaying());
        idle(6000);
        tapRed();
        assertTrue(MainActivity.gd_record.isPlaying());
    }

    void playRecordingToTheEnd() {
        // 6000 ms passes the intro so the red spot is armed, and 1100 ms outlasts the 1000 ms
        // recording set in setUp.
        idle(6000);
        tapRed();
        idle(1100);
    }

    Object capImage() {
        // The tests compare this tag with R.drawable ids, so it tells which cap picture is
        // showing.
        return view(R.id.black_and_white).getTag();
    }

    int adLines() {
        // Counts every line logged by the ad classes, banner and interstitial alike.
        return ShadowLog.getLogsForTag("AdStandIn").size();
    }

    // Job 1
    @Test
    public void openingShowsTheGreetingWithMusicAndArmsTheRedSpotAfterTheIntro() {
        // Only the first two words are expected to stay, each capitalised and the rest lowered:
        // "mary ANN smith" shows "Mary Ann".
        open("mary ANN smith", PAID, true);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        TextView to = (TextView) view(R.id.TO);
        assertEquals("Mary Ann", to.getText().toString());
        assertEquals("Mary Ann", MainActivity.getVariableToPerson());
        // Alpha is masked off and the rest printed as six upper-case hex digits, e.g. 0xFF000080
        // gives "#000080", which must be one of colorHexes.
        assertTrue(Arrays.asList(activity.colorHexes).contains(
                String.format("#%06X", to.getCurrentTextColor() & 0xFFFFFF)));
        assertNotEquals(android.graphics.Typeface.DEFAULT, to.getTypeface());
        assertTrue(MainActivity.gd_sound.isPlaying());
        assertTrue(MainActivity.gd_sound.isLooping());
        assertTrue(MainActivity.toggleBmain.isChecked());
        // A started animation on the left hat is taken as the intro running.
        assertFalse(shadowOf(view(R.id.leftscaleHat)).getAnimations().isEmpty());

        assertRedSpotArmsAfterTheIntro();

        // A new process with no greeting stored has no players: the screen still opens and goes back.
        MainActivity.gd_sound = MainActivity.gd_record = null;
        MainActivity.putPref("mykeyToName", "", app);
        // Built without the launcher intent, since only the stored preferences matter here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returning true shows back is handled even while both players are null.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void recipientNameKeepsTwoWordsOrOneAndAtMostSixteenCharacters() {
        open("JOHN", PAID, true);
        assertEquals("John", MainActivity.getVariableToPerson());
        // Nineteen letters in one word: cut to the first 16, giving "Abcdefghijklmnop".
        open("ABCDEFGHIJKLMNOPQRS", PAID, true);
        assertEquals("Abcdefghijklmnop", MainActivity.getVariableToPerson());
        // Two words give "Anna Marie-louise" (17 characters), cut to 16; only the first letter of
        // each space-separated word is raised, so the part after the hyphen stays lower.
        open("anna marie-louise x", PAID, true);
        assertEquals("Anna Marie-louis", MainActivity.getVariableToPerson());
        // Cutting "Abcdefghijklmno Pq" at 16 would end in a space; the expected name has none.
        open("abcdefghijklmno pq", PAID, true);
        assertEquals("Abcdefghijklmno", MainActivity.getVariableToPerson());
        // An empty stored name leaves the TO view empty instead of failing.
        open("", PAID, true);
        assertEquals("", ((TextView) view(R.id.TO)).getText().toString());
    }

    // Job 2
    @Test
    public void trialBuildOfflineWarnsAndHidesTheGreeting() {
        open("John", TRIAL, false);

        // The warning toast is expected right after setup, before any idling.
        assertEquals(activity.getString(R.string.main_internet_warning), ShadowToast.getTextOfLatestToast());
        for (int id : new int[] {R.id.btnClick, R.id.toggleB, R.id.gif1, R.id.leftscaleHat, R.id.middlescaleHat,
                R.id.rightscaleHat, R.id.leftscaleButton, R.id.rightscaleButton}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
        // GONE rather than INVISIBLE, so the close button also gives up its layout space.
        assertEquals(View.GONE, view(R.id.closeMain).getVisibility());
        // The music player exists but is not started.
        assertFalse(MainActivity.gd_sound.isPlaying());
    }

    @Test
    public void otherCodeOfflineShowsTheGreetingWithoutAds() {
        open("John", PAID, false);
        // 6500 ms passes the point where Job 11 sees ad lines, so zero here means no ad was
        // requested.
        idle(6500);

        assertEquals("John", ((TextView) view(R.id.TO)).getText().toString());
        assertTrue(MainActivity.gd_sound.isPlaying());
        assertEquals(0, adLines());
    }

    // Job 3
    @Test
    public void toggleStartsAndPausesTheMusic() {
        open("John", PAID, true);

        // Each click flips the toggle: the first pauses, the second resumes, and looping is kept.
        view(R.id.toggleB).performClick();
        assertFalse(MainActivity.gd_sound.isPlaying());
        view(R.id.toggleB).performClick();
        assertTrue(MainActivity.gd_sound.isPlaying());
        assertTrue(MainActivity.gd_sound.isLooping());
    }

    // Job 4
    @Test
    public void redSpotPlaysTheRecordingThenTheMusicComesBack() {
        open("John", PAID, true);
        idle(6000);
        // Every file-descriptor source is keyed as "unreadable", and addException makes setting
        // that source throw IOException, so this tap meets a recording that cannot be opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");
        ShadowMediaPlayer.addException(DataSource.toDataSource("unreadable"), new IOException("unreadable"));
        tapRed();
        // After the failure the music keeps playing and the cap picture is unchanged.
        assertTrue(MainActivity.gd_sound.isPlaying());
        assertTrue(MainActivity.toggleBmain.isChecked());
        assertNotEquals(R.drawable.color_cap_records, capImage());

        // The same descriptors now map to a source with no exception, so the second tap succeeds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "readable");
        tapRed();

        assertTrue(MainActivity.gd_record.isPlaying());
        // The recording is expected to be written to the cache directory under a name starting
        // with recordedMessage.
        assertTrue(activity.getCacheDir().list((dir, name) -> name.startsWith("recordedMessage")).length > 0);
        assertFalse(MainActivity.gd_sound.isPlaying());
        assertFalse(MainActivity.toggleBmain.isChecked());
        assertEquals(R.drawable.color_cap_records, capImage());
        // While the recording plays, hats, GIF and name hide but the two scale buttons show.
        for (int id : new int[] {R.id.leftscaleHat, R.id.middlescaleHat, R.id.rightscaleHat, R.id.gif1, R.id.TO}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
        assertEquals(View.VISIBLE, view(R.id.leftscaleButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rightscaleButton).getVisibility());

        // The 1000 ms recording has ended by now; music and toggle come back and the click-me
        // button appears.
        idle(1100);
        assertFalse(MainActivity.gd_record.isPlaying());
        assertTrue(MainActivity.gd_sound.isPlaying());
        assertTrue(MainActivity.toggleBmain.isChecked());
        assertEquals(View.VISIBLE, view(R.id.btnClick).getVisibility());
    }

    // Job 5
    @Test
    public void whiteAreaAfterTheRecordingReplaysTheGreeting() {
        open("John", PAID, true);
        playRecordingToTheEnd();
        // This is the first tap after the recording, so it replays; assertRedSpotArmsAfterTheIntro
        // then shows the intro timer starts over.
        tapWhite();

        assertEquals(R.drawable.color_cap, capImage());
        assertEquals(View.INVISIBLE, view(R.id.leftscaleButton).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btnClick).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.gif1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.TO).getVisibility());
        assertTrue(MainActivity.gd_sound.isPlaying());
        assertRedSpotArmsAfterTheIntro();
    }

    @Test
    public void onlyTheFirstTapAfterTheRecordingCanReplay() {
        open("John", PAID, true);
        playRecordingToTheEnd();
        // The red tap uses up the one tap that could replay, so the white tap that follows leaves
        // the recording picture and the click-me button in place.
        tapRed();
        tapWhite();

        assertEquals(R.drawable.color_cap_records, capImage());
        assertEquals(View.VISIBLE, view(R.id.btnClick).getVisibility());
    }

    // Job 6
    @Test
    public void clickMeStopsTheSoundAndOpensTheInteraction() {
        // TRIAL and online, so ads are in play.
        open("John", TRIAL, true);
        playRecordingToTheEnd();
        int before = adLines();
        view(R.id.btnClick).performClick();

        assertFalse(MainActivity.gd_sound.isPlaying());
        assertFalse(MainActivity.gd_record.isPlaying());
        // The activity finishes itself, and the next started intent names InteractionActivity.
        assertTrue(activity.isFinishing());
        assertEquals(InteractionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // More ad lines after the click show that ad work started before it still runs while the
        // activity is finishing.
        idle(6500);
        assertTrue(adLines() > before);
    }

    // Job 7
    @Test
    @SuppressWarnings("removal")
    public void closeButtonEndsTheProcess() {
        open("John", PAID, true);
        // -1 marks that System.exit was never called.
        final int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // From Java 18 on, setSecurityManager throws unless the JVM runs with
        // java.security.manager=allow.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, including putting the previous manager back in finally.
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int code) {
                status[0] = code;
                // The exit status is kept first, and then the throw stops the JVM from really
                // exiting.
                throw new SecurityException("exit");
            }
        });
        try {
            view(R.id.closeMain).performClick();
        } catch (SecurityException expected) {
            // the exit was asked for
        } finally {
            // Restored even if the click fails some other way, so later tests run without the
            // interception.
            System.setSecurityManager(previous);
        }
        // 0 means the close button asked for a normal exit.
        assertEquals(0, status[0]);
    }

    // Job 8
    @Test
    public void backMovesToTheBackgroundAndPausesTheMusic() {
        open("John", PAID, true);

        // true means back was consumed: the activity stays alive in the background with music and
        // toggle off.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        assertFalse(MainActivity.gd_sound.isPlaying());
        assertFalse(MainActivity.toggleBmain.isChecked());
    }

    // Job 9
    @Test
    public void leavingPausesAndComingBackResumesMusicOrTheRecording() {
        open("John", PAID, true);
        // getAppTasks() now returns one task whose getTaskInfo() is not null, for any code that
        // looks at the app's tasks while pausing or resuming.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ((ShadowAppTask) Shadow.extract(task)).setTaskInfo(new ActivityManager.RecentTaskInfo());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setAppTasks(Collections.singletonList(task));

        controller.pause();
        assertFalse(MainActivity.gd_sound.isPlaying());
        assertFalse(MainActivity.toggleBmain.isChecked());
        controller.resume();
        assertTrue(MainActivity.gd_sound.isPlaying());
        assertTrue(MainActivity.toggleBmain.isChecked());

        idle(6000);
        tapRed();
        // 400 ms into the 1000 ms recording, so it is paused mid-play.
        idle(400);
        controller.pause();
        assertFalse(MainActivity.gd_record.isPlaying());
        controller.resume();
        // Resume restarts the recording, not the music.
        assertTrue(MainActivity.gd_record.isPlaying());
        assertFalse(MainActivity.gd_sound.isPlaying());

        // Recreated, as on rotation: the old screen is destroyed and its music released, not doubled.
        MediaPlayer music = MainActivity.gd_sound;
        List<Object> destroyed = new ArrayList<>();
        // A dynamic proxy implements every lifecycle callback; all of them return void, so null is
        // returned, and only onActivityDestroyed is recorded.
        activity.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onActivityDestroyed")) {
                        destroyed.add(args[0]);
                    }
                    return null;
                }));
        controller.recreate();
        // END is the state a shadowed player reaches after release(), while a new player is
        // playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertTrue(MainActivity.gd_sound.isPlaying());
        // Exactly the old activity, once.
        assertEquals(Collections.singletonList(activity), destroyed);
    }

    // Job 10
    @Test
    public void permissionAnswerIsLoggedOrClosesTheApp() {
        open("John", PAID, true);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Request code 1 with storage granted: the app keeps running.
        activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        // Denied: the activity finishes.
        activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    // Job 11
    @Test
    public void trialBuildOnlineLoadsTheBannerAndShowsTheInterstitial() {
        open("John", TRIAL, true);
        assertEquals("John", ((TextView) view(R.id.TO)).getText().toString());
        // No ad lines before the intro ends.
        assertEquals(0, adLines());
        idle(6000);

        // After 6 s there are exactly two lines: first the banner, with the emulator as test
        // device, then the interstitial shown.
        assertEquals(2, adLines());
        String banner = ShadowLog.getLogsForTag("AdStandIn").get(0).msg;
        // The message doubles as the failure text.
        assertTrue(banner, banner.startsWith("banner") && banner.contains("EMULATOR"));
        assertTrue(ShadowLog.getLogsForTag("AdStandIn").get(1).msg.startsWith("interstitial shown"));
    }

    // Job 12
    @Test
    public void eachDensityBucketFitsHatsAndName() {
        // Expected widths follow 70 dp times the bucket's scale, e.g. ldpi 70 × 0.75 = 52.5 → 53
        // and xhdpi 70 × 2 = 140; mdpi and hdpi expect 40 and 20 px less than that.
        Object[][] buckets = {
                // qualifier, bucket, left hat width px (70 dp laid out), TO text size px
                {"ldpi", "LDPI", 53, 23f}, {"mdpi", "MDPI", 70 - 40, 35f}, {"hdpi", "HDPI", 105 - 20, 60f},
                {"xhdpi", "XHDPI", 140, 100f}, {"xxhdpi", "XXHDPI", 210, 108f}, {"xxxhdpi", "XXXHDPI", 280, 200f}};
        for (Object[] b : buckets) {
            // Each open() in this loop builds a fresh activity under the qualifiers set here.
            RuntimeEnvironment.setQualifiers((String) b[0]);
            open("John", PAID, true);
            // theDensity is expected to name the bucket in upper case.
            assertEquals(b[1], MainActivity.theDensity);
            assertEquals(b[0] + " hat", b[2], view(R.id.leftscaleHat).getLayoutParams().width);
            assertEquals(b[0] + " text", (float) b[3], ((TextView) view(R.id.TO)).getTextSize(), 0.01f);
        }
    }

    // Job 13
    @Test
    public void staticValuesForOtherScreens() {
        // A key never stored reads as "", not null.
        assertEquals("", MainActivity.getPref("never-stored", app));
        MainActivity.putPref("a", "1", app);
        MainActivity.putPref("b", "2", app);
        assertEquals("1", MainActivity.getPref("a", app));
        // putPref uses a preferences file named after the key itself: file "a", entry "a".
        assertEquals("1", app.getSharedPreferences("a", 0).getString("a", null));

        // An app code that is neither TRIAL nor PAID.
        open("John", "ABCD1234", false);
        // Only the four characters after "ABCD" are expected.
        assertEquals("1234", MainActivity.getVariableAppCode());
        assertEquals("Mom", MainActivity.getVariableFromPerson());
        assertEquals("Well done", MainActivity.getVariableMessage());
        assertEquals("#000080", MainActivity.getVariableMsgColorHex());
        // Two UTF-16 units for the cap and one for the pencil, as a code point above U+FFFF and
        // one below it would give.
        assertEquals(2, MainActivity.getEmijoByUnicode(MainActivity.UniCap).length());
        assertEquals(1, MainActivity.getEmijoByUnicode(MainActivity.UniPencil).length());
        float density = activity.getResources().getDisplayMetrics().density;
        // Truncated, not rounded: at density 1.5, 10 dp gives 15; at 2.625 it gives 26.
        assertEquals((int) (10 * density), activity.convertDpToPx(10), 0f);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, MainActivity.getDeviceWidthScreen(activity));
        assertTrue(MainActivity.getDeviceHeightScreen(activity) > 0);
        // One digit after the point, e.g. "5.0".
        assertTrue(MainActivity.getDevicePhysicalScreenSize(activity).matches("\\d+\\.\\d"));
        // test.online is still false from open(); setting it to true flips the answer.
        assertFalse(activity.isInternetWorking());
        System.setProperty("test.online", "true");
        assertTrue(activity.isInternetWorking());
    }

    // Job 14
    @Test
    public void tapOutsideAFocusedFieldHidesTheKeyboardAndStillReachesTheCap() {
        open("John", PAID, true);
        // A 300×100 px field added beside the name gives the keyboard a view to belong to.
        EditText field = new EditText(activity);
        ((ViewGroup) view(R.id.TO).getParent()).addView(field, 300, 100);
        // Lets the added view be laid out before it takes focus.
        idle(10);
        field.requestFocusFromTouch();
        // Makes getCurrentFocus() return the field.
        shadowOf(activity).setCurrentFocus(field);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);

        View cap = view(R.id.black_and_white);
        int[] at = new int[2];
        // Window coordinates, because the event goes to the activity rather than the view; 10 px
        // in from the cap's corner lands on the cap.
        cap.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // The activity must still report the touch as handled while it clears focus and hides the
        // keyboard.
        assertTrue(activity.dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0)));
        assertFalse(field.isFocused());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void closeMatchAllowsTheToleranceOnEachChannel() {
        ColorTouchAreas areas = new ColorTouchAreas();
        // A difference of exactly 25 on every channel still matches; 26 on any one channel fails,
        // whether red, green or blue.
        assertTrue(areas.closeMatch(Color.RED, Color.rgb(230, 25, 25), 25));
        assertFalse(areas.closeMatch(Color.RED, Color.rgb(229, 0, 0), 25));
        assertFalse(areas.closeMatch(Color.WHITE, Color.rgb(255, 229, 255), 25));
        assertFalse(areas.closeMatch(Color.WHITE, Color.rgb(255, 255, 229), 25));
        // 0 is transparent black: red differs by 255 and fails, and alpha is never checked.
        assertFalse(areas.closeMatch(Color.RED, 0, 25));
    }
}
