/*
 * Robolectric UI tests that drive MainActivity by sending touches at fixed layout coordinates.
 * They judge the result by reading pixels from the canvas and button-bar background bitmaps, and
 * by looking at the jam folders under external storage's CircleJam directory. Before each test,
 * startApp gives every AudioRecord its own fake microphone and makes every media source last 15 s;
 * after each test, leaveApp takes the activity down. The microphones fill the takes in real time,
 * so helpers such as startRound, recordJam, assertRecording and sleepIdling let wall-clock time
 * pass while idling the main looper, where the app's work reports back.
 */
package com.welmenix.circlejam;

import static com.welmenix.MainLooper.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's jobs, from its launcher as a user runs them. At xhdpi the layout's scale is 1, so the
 * coordinates are those of the 320 dpi layout: REC at (320, 340) on canvas_LL; NEW, SAVE and DIR
 * at x 100, 300 and 500, y 95 on canvas_bottom_buttons_LL.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class CircleCanvasFragmentTest {

    /**
     * Kept so that leaveApp and the leaving test can drive the activity's lifecycle step by step.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() {
        // The map is keyed by identity, so each AudioRecord object gets its own Microphone. The
        // size read before insertion numbers them 1, 2, 3 and so on, and the take checks expect
        // round n's take to carry the tone of the n-th AudioRecord.
        Map<AudioRecord, Microphone> microphones = new IdentityHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (microphones) {
                return microphones.computeIfAbsent(record, r -> new Microphone(microphones.size() + 1));
            }
        });
        // Every data source reports a 15000 ms duration with no preparation delay, which is why
        // the play test idles 16 s to see playback end by itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        // setup() runs the activity through create, start, resume and visible, so the fragment's
        // views are laid out and drawn before any touch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void leaveApp() {
        controller.pause().stop().destroy();
    }

    /**
     * A getPixel value of 0 is a fully transparent pixel, so pixel 0 at x 180 on the bar means NEW
     * is not drawn yet. The divider colours at x 630 on the ring and at x 580 on the bar, and the
     * label colours in the boxes, show what the start screen has drawn.
     */
    @Test
    public void startShowsRecAndDirAndDirOpensTheBrowserBeforeAnyRecording() {
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CircleCanvasFragment.CCFRAGMENT_TAG));
        assertEquals(color(R.color.r1_color), ring().getPixel(405, 340));
        assertTrue(shows(ring(), 280, 320, 360, 355, color(R.color.r1_color)));
        assertEquals(color(R.color.dividerColor), ring().getPixel(630, 340));
        assertEquals(color(R.color.dividerColor), bar().getPixel(580, 95));
        assertTrue(shows(bar(), 460, 85, 540, 115, color(R.color.neutralTextColor)));
        assertEquals(0, bar().getPixel(180, 95));

        // DIR at x 500 opens the browser at once because no round is running; during a round it
        // asks first (see dirDuringARoundAsksThenOpensTheBrowser).
        touch(bottom(), 500, 95);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileBrowser.class.getName(), started.getComponent().getClassName());
        // The captured intent is fed to a real FileBrowser to check that it builds with exactly
        // one content child.
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, started).setup().get();
        assertEquals(1, ((ViewGroup) browser.findViewById(android.R.id.content)).getChildCount());
    }

    /**
     * Records all four rounds and checks every file against the tones of the fake microphones.
     */
    @Test
    public void fourRoundsMakeTheTakesAndTheirMixAndOfferPlayAndSave() {
        File jam = recordJam();

        assertJamFiles(jam);
        int shortest = Integer.MAX_VALUE;
        for (int round = 1; round <= 4; round++) {
            short[] take = samples(new File(jam, "crcl_" + round + ".wav"));
            // Each take must hold more than 14 × 44100 = 617400 samples and match its microphone
            // sample for sample. The shortest take sets the mix's length.
            assertTrue(take.length > 14 * 44100);
            for (int k = 0; k < take.length; k++) assertEquals(Microphone.signal(round, k), take[k]);
            shortest = Math.min(shortest, take.length);
        }
        short[] mix = samples(new File(jam, "circleJam.wav"));
        assertEquals(shortest, mix.length);
        for (int k = 0; k < mix.length; k++) {
            int sum = 0;
            // Each take is divided by 4 before summing, and integer division truncates. For k 0
            // the rounds give 1000, 2000, 3000 and 4000, so the sum is 250 + 500 + 750 + 1000 =
            // 2500. For k 3, 1003 / 4 is still 250.
            for (int round = 1; round <= 4; round++) sum += Microphone.signal(round, k) / 4;
            assertEquals(sum, mix[k]);
        }
        // After round 4 the ring at (405, 340) turns the divider colour and REC's label turns the
        // neutral colour. The bar at x 380, next to SAVE, shows the divider; after saving it goes
        // transparent.
        assertEquals(color(R.color.dividerColor), ring().getPixel(405, 340));
        assertTrue(shows(ring(), 280, 320, 360, 355, color(R.color.neutralTextColor)));
        assertEquals(color(R.color.dividerColor), bar().getPixel(380, 95));
    }

    @Test
    public void playTogglesWithStopAndSaveMovesTheJamAndKeepsItPlaying() {
        File jam = recordJam();
        // The player is read from the fragment's static field, and the same object must serve
        // every play, stop and the play after saving.
        MediaPlayer player = CircleCanvasFragment.mp;
        // REC's label pixels before playing, used as the reference for each toggle.
        int[] play = label();

        // The first touch plays the jam's mix and changes the label; the second touch stops it and
        // restores the label.
        touch(canvas(), 320, 340);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(new File(jam, "circleJam.wav").getPath()), shadowOf(player).getDataSource());
        assertFalse(Arrays.equals(play, label()));
        touch(canvas(), 320, 340);
        assertFalse(player.isPlaying());
        assertArrayEquals(play, label());
        touch(canvas(), 320, 340);
        // Idles 16 s of looper time, past the 15 s duration set in startApp, so playback has ended
        // by itself and the label is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(player.isPlaying());
        assertArrayEquals(play, label());

        // SAVE at x 300 moves the whole jam folder from tempJam to savedCircles under the same
        // name, with a toast, and the folder's old location is gone.
        touch(bottom(), 300, 95);
        File saved = new File(Environment.getExternalStorageDirectory(), "CircleJam/savedCircles/" + jam.getName());
        assertFalse(jam.exists());
        assertJamFiles(saved);
        assertEquals(activity.getString(R.string.saving_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(0, bar().getPixel(380, 95));
        // Playing after the save reads from the saved folder, so the player's source follows the
        // move.
        touch(canvas(), 320, 340);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(new File(saved, "circleJam.wav").getPath()), shadowOf(player).getDataSource());
    }

    @Test
    public void clearTempAsksFirstThenEmptiesTempJamAndStartsAFreshCircle() throws IOException {
        File take = startRound();
        // Adds an older jam folder holding a 44-byte circleJam.wav, to see what clearing removes
        // while round 1 is recording.
        File earlier = new File(tempJam(), "2020-01-01-00-00-00");
        assertTrue(earlier.mkdirs());
        Files.write(new File(earlier, "circleJam.wav").toPath(), new byte[44]);

        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.clear_temp));
        shadowOf(activity).clickMenuItem(R.id.clear_temp);
        // Cancelling keeps the older folder and leaves round 1 recording.
        answer(R.string.dialog_message_clear_temp, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(earlier, "circleJam.wav").exists());
        assertRecording(take, true);

        shadowOf(activity).clickMenuItem(R.id.clear_temp);
        // Confirming deletes the older folder and leaves just one jam folder in tempJam, and that
        // folder is empty.
        answer(R.string.dialog_message_clear_temp, AlertDialog.BUTTON_POSITIVE);
        assertFalse(earlier.exists());
        File[] jams = tempJam().listFiles();
        assertEquals(1, jams.length);
        assertEquals(0, jams[0].list().length);
        assertEquals(activity.getString(R.string.temp_clear_success), ShadowToast.getTextOfLatestToast());
        assertFreshCircle();
    }

    @Test
    public void newAsksDuringARoundAndProceedStartsAFreshCircle() {
        File take = startRound();
        // During a round, NEW's divider at x 180 is drawn.
        assertEquals(color(R.color.dividerColor), bar().getPixel(180, 95));

        touch(bottom(), 100, 95);
        answer(R.string.dialog_message_new_circle, AlertDialog.BUTTON_NEGATIVE);
        assertRecording(take, true);

        touch(bottom(), 100, 95);
        answer(R.string.dialog_message_new_circle, AlertDialog.BUTTON_POSITIVE);
        // Proceeding stops the take. tempJam then holds two folders: the interrupted jam and the
        // one for the fresh circle.
        assertRecording(take, false);
        assertEquals(2, tempJam().list().length);
        assertFreshCircle();
    }

    @Test
    public void dirDuringARoundAsksThenOpensTheBrowser() {
        startRound();

        touch(bottom(), 500, 95);
        // Nothing starts until the dialog is answered, and the dialog uses the new-circle message.
        assertNull(shadowOf(activity).getNextStartedActivity());
        answer(R.string.dialog_message_new_circle, AlertDialog.BUTTON_POSITIVE);
        assertEquals(FileBrowser.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingStopsRecordingTimerAndPlayerAndComingBackStartsAFreshCircle() {
        File take = startRound();

        // Pausing and stopping sets mp to null and stops the take from growing.
        controller.pause().stop();
        assertNull(CircleCanvasFragment.mp);
        assertRecording(take, false);
        // The whole 640 × 800 region is captured and compared again 600 ms later: if nothing
        // changed, the ring's timer has stopped drawing.
        int[] drawn = pixels(0, 0, 640, 800);
        sleepIdling(600);
        assertArrayEquals(drawn, pixels(0, 0, 640, 800));

        // Resuming makes a new player and a second jam folder next to the interrupted one.
        controller.start().resume();
        assertNotNull(CircleCanvasFragment.mp);
        assertEquals(2, tempJam().list().length);
        assertFreshCircle();
    }

    /** Touches REC and lets round 1 record for more than a second; returns its take. */
    private File startRound() {
        touch(canvas(), 320, 340);
        // 1200 ms is enough for several 100 ms microphone reads to land in the take. By then
        // exactly one jam folder must exist.
        sleepIdling(1200);
        File[] jams = tempJam().listFiles();
        assertEquals(1, jams.length);
        File take = new File(jams[0], "crcl_1.pcm");
        assertRecording(take, true);
        return take;
    }

    /** REC in round 1's colour on a cleared ring whose timer draws no more, and NEW hidden. */
    private void assertFreshCircle() {
        // The 600 ms wait gives a timer that is still running the chance to draw. The ring at
        // (600, 340) must stay transparent and NEW must be hidden.
        sleepIdling(600);
        assertEquals(color(R.color.r1_color), ring().getPixel(405, 340));
        assertEquals(0, ring().getPixel(600, 340));
        assertEquals(0, bar().getPixel(180, 95));
    }

    private static void assertRecording(File take, boolean recording) {
        // The 300 ms wait lets a stop that was just requested settle. A live take then grows over
        // the next 400 ms, which is about four reads of 4410 samples, or 8820 bytes each.
        sleepIdling(300);
        long before = take.length();
        sleepIdling(400);
        assertEquals(recording, take.length() > before);
    }

    /** Checks the dialog's message and touches one of its buttons. */
    private void answer(int message, int button) {
        // Idles first so that the dialog posted by the last touch or menu click is showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File tempJam() {
        return new File(Environment.getExternalStorageDirectory(), "CircleJam/tempJam");
    }

    /** The pixels of the centre button's label. */
    private int[] label() {
        // A 140 × 45 box from (250, 315) to (390, 360), around REC's centre at (320, 340).
        return pixels(250, 315, 140, 45);
    }

    private int[] pixels(int left, int top, int width, int height) {
        int[] pixels = new int[width * height];
        // With stride equal to width, getPixels packs the box row by row into the array.
        ring().getPixels(pixels, 0, width, left, top, width, height);
        return pixels;
    }

    /** The four takes and their mix, and nothing else: no .pcm, no part-mix. */
    private static void assertJamFiles(File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"circleJam.wav", "crcl_1.wav", "crcl_2.wav", "crcl_3.wav", "crcl_4.wav"}, names);
    }

    /** Touches REC for each of the four rounds, waits each one out, and returns the jam's folder. */
    private File recordJam() {
        // A jam folder already exists when the app starts, before any touch.
        File jam = tempJam().listFiles()[0];
        // When a round ends, the ring at (405, 340) turns the next round's colour, and after round
        // 4 it turns the divider colour. Waiting for that colour marks each round's end.
        int[] nextRing = {color(R.color.r2_color), color(R.color.r3_color), color(R.color.r4_color), color(R.color.dividerColor)};
        for (int round = 1; round <= 4; round++) {
            File take = new File(jam, "crcl_" + round + ".pcm");
            // Touches REC once per poll and stops as soon as the round's .pcm file exists.
            idleUntil(() -> {
                touch(canvas(), 320, 340);
                return take.exists();
            }, 5000);
            int next = nextRing[round - 1];
            idleUntil(() -> ring().getPixel(405, 340) == next, 30000);
        }
        File lastTake = new File(jam, "crcl_4.wav");
        // The last WAV is complete when the data size at byte 40 plus the 44-byte header equals
        // the file length. For example, a 1,234,844-byte file needs 1,234,800 there.
        idleUntil(() -> lastTake.length() > 44 && lastTake.length() == 44 + wavBytes(lastTake).getInt(40), 10000);
        return jam;
    }

    /** The WAV's data after its 44-byte header, checking that the header's sizes match. */
    private static short[] samples(File wav) {
        ByteBuffer bytes = wavBytes(wav);
        assertEquals("RIFF", new String(bytes.array(), 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size at byte 4 is the file length minus 8, and the data size at byte 40 is the
        // length minus 44.
        assertEquals(wav.length() - 8, bytes.getInt(4));
        assertEquals(wav.length() - 44, bytes.getInt(40));
        // The data holds (capacity − 44) / 2 samples of 16 bits. asShortBuffer takes the buffer's
        // little-endian order.
        short[] samples = new short[(bytes.capacity() - 44) / 2];
        bytes.position(44);
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    /** The whole file, read as little-endian. */
    private static ByteBuffer wavBytes(File wav) {
        try {
            return ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Round n's microphone: a tone of its own, 100 ms a read, blocking as long as that lasts. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * round picks the tone; k counts samples across reads, so consecutive reads continue the
         * sequence.
         */
        private final int round;
        private int k;

        Microphone(int round) {
            this.round = round;
        }

        static short signal(int round, int k) {
            // Sample k of round n is n × 1000 + k mod 100. Round 2 at k 250 gives 2050, so each
            // take can be told apart and the values fit in a short.
            return (short) (round * 1000 + k % 100);
        }

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
            // Each read gives at most 4410 samples and then sleeps 100 ms, so a take grows at
            // about 44100 samples per second of wall-clock time.
            int n = Math.min(size, 4410);
            for (int i = 0; i < n; i++) buffer[offset + i] = signal(round, k++);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
            return n;
        }
    }

    private View canvas() {
        return activity.findViewById(R.id.canvas_LL);
    }

    private View bottom() {
        return activity.findViewById(R.id.canvas_bottom_buttons_LL);
    }

    private Bitmap ring() {
        // The canvas background is a BitmapDrawable, so its bitmap holds what the ring shows.
        return ((BitmapDrawable) canvas().getBackground()).getBitmap();
    }

    private Bitmap bar() {
        return ((BitmapDrawable) bottom().getBackground()).getBitmap();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    /** Whether any pixel in the box has the colour: a label drawn there. */
    private static boolean shows(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        // Scans x, then y, and returns at the first match; an empty box gives false.
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (bitmap.getPixel(x, y) == color) return true;
        return false;
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sends only ACTION_DOWN with meta state 0, and the tests expect the buttons to react to
        // it.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
        // Idles right away so the work the handlers posted runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleepIdling(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The extra 1000 ms keeps idleUntil's own time limit from failing before the wait ends.
        idleUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
    }
}
