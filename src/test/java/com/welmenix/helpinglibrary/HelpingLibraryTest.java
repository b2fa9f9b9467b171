/*
 * Tests SoundRecording, DirectoryHelper and DataAndTimeHelper against Robolectric's external
 * storage root. Recording draws on a counting fake microphone; conversion, mixing and failure
 * cases are checked byte by byte in the resulting PCM and WAV files, and the folder helpers by
 * what they create, list and delete. Asynchronous calls are awaited with idleUntil on the state
 * getters. One test collects the task executor's jobs and runs them one at a time, to watch the
 * save state between steps.
 */
package com.welmenix.helpinglibrary;

import static com.welmenix.MainLooper.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The helping library's public calls, as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class HelpingLibraryTest {

    private final File root = Environment.getExternalStorageDirectory();

    @Test
    public void recordingTogglesWritesThePcmAndWrapsItInAWav() throws IOException {
        // The counter makes the k-th recorded sample equal (short) k, so any gap or repeat in the
        // PCM shows. Each read gives 441 samples every 10 ms.
        short[] counter = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                int n = Math.min(size, 441);
                for (int i = 0; i < n; i++) buffer[offset + i] = counter[0]++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return n;
            }
        });
        SoundRecording recording = new SoundRecording();
        recording.defineRecordingFile("take", root.getPath());
        // Status is 0 before recording and 1 while recording. A second startRecording call stops
        // the recording and status reaches 2.
        assertEquals(0, recording.getStatus());

        recording.startRecording(null);
        assertEquals(1, recording.getStatus());
        // 4000 bytes is 2000 samples, several reads in.
        idleUntil(() -> new File(root, "take.pcm").length() > 4000, 10000);
        recording.startRecording(null);
        idleUntil(() -> recording.getStatus() == 2, 10000);

        byte[] pcm = Files.readAllBytes(new File(root, "take.pcm").toPath());
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        // (short) k wraps past 32767 just as the short counter does.
        for (int k = 0; k < pcm.length / 2; k++) assertEquals((short) k, samples.getShort());
        // makeHeader fills the header field, which must equal the WAV's first 44 bytes.
        recording.makeHeader();
        byte[] header = recording.header;

        recording.PCMToWAV(root + "/take.pcm", root.getPath(), "take");
        // Both flags are false once the conversion and its save have finished.
        idleUntil(() -> !recording.getPCMToWAVState() && !recording.getSaveWAVState(), 10000);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(root, "take.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(pcm.length + 44, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // The RIFF size is data + 36. Following the WAV layout: format 1 at byte 20, one channel
        // at 22, 44100 Hz at 24, byte rate 88200 = 44100 × 2 at 28, block align 2 at 32, 16 bits
        // at 34, and the data size at 40.
        assertEquals(pcm.length + 36, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(88200, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(pcm.length, wav.getInt(40));
        assertArrayEquals(header, Arrays.copyOf(wav.array(), 44));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
    }

    @Test
    public void mixFilesDividesSumsAndKeepsTheShortestTakeWhileOneMixRunsAtATime() throws IOException {
        // a has 5 samples, b has 4 and c has 6, so the mix keeps 4, the shortest.
        File a = pcm("a.pcm", 1000, Short.MAX_VALUE, Short.MIN_VALUE, -7, 5);
        File b = pcm("b.pcm", 3000, Short.MAX_VALUE, Short.MIN_VALUE, -7);
        File c = pcm("c.pcm", -1000, Short.MAX_VALUE, Short.MIN_VALUE, -7, 5, 9);
        SoundRecording mixer = new SoundRecording();

        mixer.mixFiles(new File[]{a, b, c}, root.getPath(), 0, "mix");
        // Started while the first mix is still running, this mix is dropped, so no ignored.wav
        // appears.
        mixer.mixFiles(new File[]{a}, root.getPath(), 0, "ignored");
        idleUntil(() -> !mixer.getMixerState() && !mixer.getSaveWAVState(), 10000);

        assertFalse(new File(root, "ignored.wav").exists());
        byte[] wav = Files.readAllBytes(new File(root, "mix.wav").toPath());
        // makeHeader(8) is the header for 8 data bytes, which is four samples.
        assertArrayEquals(mixer.makeHeader(8), Arrays.copyOf(wav, 44));
        ByteBuffer mix = ByteBuffer.wrap(wav, 44, 8).order(ByteOrder.LITTLE_ENDIAN);
        // Each sample is divided by 3 before summing: 1000/3 = 333, 3000/3 = 1000 and −1000/3 =
        // −333, which gives 1000.
        assertEquals(333 + 1000 - 333, mix.getShort());
        // 32767/3 = 10922, and three of them make 32766. Dividing first keeps the sum inside a
        // short.
        assertEquals(3 * (Short.MAX_VALUE / 3), mix.getShort());
        // −32768/3 truncates to −10922, and three of them make −32766, which is MIN_VALUE + 2.
        assertEquals(Short.MIN_VALUE + 2, mix.getShort());
        // −7/3 truncates to −2, and three of them make −6.
        assertEquals(-6, mix.getShort());
    }

    @Test
    public void aRecordingConversionOrMixThatCannotReadOrWriteEndsWithNoResult() {
        String missing = root + "/Missing";
        SoundRecording recording = new SoundRecording();
        // The recording's folder does not exist, so the take cannot be written.
        recording.defineRecordingFile("take", missing);
        recording.startRecording(null);
        // The tasks run one after another, so the conversion ends after the recording.
        recording.PCMToWAV(missing + "/take.pcm", root.getPath(), "take");
        idleUntil(() -> !recording.getPCMToWAVState(), 10000);
        // Status stays 1 after the conversion ends, even though nothing was recorded.
        assertEquals(1, recording.getStatus());
        recording.mixFiles(new File[]{new File(missing, "take.pcm")}, root.getPath(), 0, "mix");
        // A mix of a missing file ends with no save started and no output file.
        idleUntil(() -> !recording.getMixerState(), 10000);
        assertFalse(recording.getSaveWAVState());
        assertFalse(new File(root, "take.wav").exists());
        assertFalse(new File(root, "mix.wav").exists());
    }

    @Test
    public void theSaveStateStaysBusyUntilAMixStartedAfterAConversionIsWritten() throws IOException {
        List<Runnable> tasks = new ArrayList<>();
        // The executor only collects tasks, so each task runs exactly when the test calls run().
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        File take = pcm("take.pcm", 1, 2, 3);
        File mix = new File(root, "mix.wav");
        SoundRecording recording = new SoundRecording();

        // As at the end of round 2: the take becomes a WAV, then the takes are mixed. The take's
        // save reports its end on the main looper only after the mixer has handed on its save.
        recording.PCMToWAV(take.getPath(), root.getPath(), "take");
        // Runs the conversion. Idling then runs what it posted, and the next queued task is the
        // take's save.
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the take's save, but its end is not delivered until the next idle.
        tasks.remove(0).run();
        recording.mixFiles(new File[]{take, take}, root.getPath(), 0, "mix");
        tasks.remove(0).run();
        // This idle delivers both the take's save end and the mix's end, and the mix hands its
        // save on as a new task.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recording.getMixerState());
        // Still busy: the take's save has reported its end, but the mix's save has not run yet.
        assertTrue(recording.getSaveWAVState());
        assertFalse(mix.exists());

        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recording.getSaveWAVState());
        // Two takes of 3 samples mix to 3 samples, so the file is 44 + 6 bytes.
        assertEquals(44 + 6, mix.length());
    }

    @Test
    public void mixingMessageAndBackgroundKeepsTheMessageHeaderAndAveragesItsSamples() throws IOException {
        File folder = new File(root, "wavRecordings");
        // With level 0 the folder goes straight under root (see
        // directoryHelperMakesFindsListsAndDeletesFolders).
        new DirectoryHelper("").createDirectory("wavRecordings", 0);
        File message = new File(folder, "message.wav");
        File background = new File(folder, "background_sound_1.wav");
        SoundRecording recording = new SoundRecording();
        // Returns null while neither file exists.
        assertNull(recording.mixMessageAndBackground(message, background));

        Files.write(message.toPath(), wav(7, 300, -3000, Short.MAX_VALUE, Short.MIN_VALUE));
        Files.write(background.toPath(), wav(0, -100, 1000));

        // Past the end of the background, the message is mixed with silence.
        byte[] expected = wav(7, 100, -1000, Short.MAX_VALUE / 2, Short.MIN_VALUE / 2);
        assertArrayEquals(expected, recording.mixMessageAndBackground(message, background));
        // The first call wrote mixed.wav, since Files.delete would throw otherwise. Deleting it
        // means startMixing must write it again.
        Files.delete(new File(folder, "mixed.wav").toPath());
        // startMixing takes no arguments yet must produce the same bytes, so it works from these
        // two files in wavRecordings.
        recording.startMixing();
        assertArrayEquals(expected, Files.readAllBytes(new File(folder, "mixed.wav").toPath()));
    }

    @Test
    public void directoryHelperMakesFindsListsAndDeletesFolders() throws IOException {
        DirectoryHelper helper = new DirectoryHelper("App");
        // absPath is the storage root itself, not root plus App.
        assertEquals(root.getAbsolutePath(), helper.absPath());
        // Level 0 creates under root and level 1 under root/App. Level 7 creates nothing in either
        // place.
        helper.createDirectory("Top/jam1", 0);
        helper.createDirectory("Top/jam2/inner", 1);
        helper.createDirectory("Top/jam3", 7);
        assertTrue(new File(root, "Top/jam1").isDirectory());
        assertTrue(new File(root, "App/Top/jam2/inner").isDirectory());
        assertFalse(new File(root, "Top/jam3").exists());
        assertFalse(new File(root, "App/Top/jam3").exists());

        Files.write(new File(root, "Top/jam1/circleJam.wav").toPath(), new byte[1]);
        Files.write(new File(root, "App/Top/jam2/inner/circleJam.wav").toPath(), new byte[1]);
        Files.write(new File(root, "Top/loose.wav").toPath(), new byte[1]);
        // Only a direct subfolder holding the file counts: jam1 matches, jam2 is under App, and
        // loose.wav is a file. A missing folder gives an empty list.
        assertEquals(Arrays.asList("jam1"), helper.folderContainingFileName("circleJam.wav", root + "/Top"));
        assertTrue(helper.folderContainingFileName("circleJam.wav", root + "/Missing").isEmpty());
        // Lists files and folders alike.
        String[] names = helper.getDirectoryFileNamesArray(new File(root, "Top"), 0);
        Arrays.sort(names);
        assertArrayEquals(new String[]{"jam1", "loose.wav"}, names);

        // Removes the named entries inside the given folder and keeps the folder itself.
        helper.deleteFiles(root + "/App", new String[]{"Top"});
        assertFalse(new File(root, "App/Top").exists());
        assertTrue(new File(root, "App").isDirectory());
        // Empties Top, which is relative to root, but keeps Top. A missing folder throws nothing.
        helper.deleteEverything("Top");
        assertTrue(new File(root, "Top").isDirectory());
        assertEquals(0, new File(root, "Top").list().length);
        helper.deleteEverything("Missing");
        // Listing a missing folder gives an empty array.
        assertEquals(0, helper.getDirectoryFileNamesArray(new File(root, "Missing"), 0).length);
    }

    @Test
    public void dateTimeNowFormatsTheCurrentTime() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        // Rounds down to the whole second because the format drops milliseconds; for example, 5730
        // ms becomes 5000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        Date now = format.parse(new DataAndTimeHelper().dateTimeNow("yyyy-MM-dd-HH-mm-ss"));
        assertTrue(now.getTime() >= before && now.getTime() <= System.currentTimeMillis());
    }

    /** A 44-byte header of headerByte, then 16-bit little-endian samples. */
    private static byte[] wav(int headerByte, int... samples) {
        ByteBuffer bytes = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Every header byte is headerByte, so a copied header is easy to recognise.
        for (int i = 0; i < 44; i++) bytes.put((byte) headerByte);
        for (int sample : samples) bytes.putShort((short) sample);
        return bytes.array();
    }

    /** A PCM file of little-endian samples. */
    private File pcm(String name, int... samples) throws IOException {
        // Raw samples only, with no header, as mixFiles and PCMToWAV read them.
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples) bytes.putShort((short) sample);
        File file = new File(root, name);
        Files.write(file.toPath(), bytes.array());
        return file;
    }
}
