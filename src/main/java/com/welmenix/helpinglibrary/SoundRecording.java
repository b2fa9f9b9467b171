/*
 * Records mono 16-bit 44100 Hz microphone audio into a raw PCM file on a background task, wraps
 * PCM data in a 44-byte WAV header, and mixes sample files into one WAV. Each long step runs in an
 * AsyncTask and reports only through flags: recorderStatus for recording, and PCMToWAVBusy,
 * mixerBusy and wavSaveBusy for the others, which callers poll through the getters.
 * defineRecordingFile must set the PCM path before startRecording, and stopRecording ends the read
 * loop. Conversion and file mixing both build one array of header plus samples and pass it to
 * saveWAV, which writes it on another task.
 */
package com.welmenix.helpinglibrary;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.common.io.Files;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SoundRecording {

    /**
     * 0 before any recording, 1 once a recording starts, 2 after the recording task has finished
     * and closed its file. A recording that fails stays at 1.
     */
    private int recorderStatus = 0;
    public Date mDate;
    public Calendar myCal;
    public SimpleDateFormat dateFormat;
    public String formattedDate;
    public static final String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss";
    public Activity currentActivity;

    int audioSource;
    int sampleRateinHz;
    int channelConfig;
    int audioFormat;
    int bufferSizeInBytes;
    /**
     * Sized in shorts, with as many elements as the byte count from getMinBufferSize times five,
     * so it holds that many samples.
     */
    short[] buffer;
    AudioRecord mRecorder;
    File recordingFile;
    /**
     * Volatile because startRecording and stopRecording write it on the caller's thread while the
     * recording task's loop reads it on a background thread.
     */
    volatile boolean isRec = false;
    private String fileName;
    private String workingDir;
    private mixerTask mMixer;
    /**
     * Set by mixFiles and cleared in mixerTask.onPostExecute; while it is true, further mixFiles
     * calls are ignored.
     */
    boolean mixerBusy = false;

    /**
     * The wavRecordings folder under external storage, holding the two fixed inputs of
     * startMixing.
     */
    final File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/wavRecordings" );

    /**
     * True only while a pcmToWavTask runs, not while its bytes are being saved.
     */
    private boolean PCMToWAVBusy = false;
    pcmToWavTask mPCMToWAVTask;

    boolean wavSaveBusy = false;
    saveWAVTask mSaveWAVTask;

    public interface status{
    }

    /**
     * Sets buffer and mRecorder for mono 16-bit microphone capture at 44100 Hz, using five times
     * the minimum buffer size.
     */
    private void buildRecorder(){
        int audioSource = MediaRecorder.AudioSource.MIC;
        int sampleRateinHz = 44100;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateinHz, channelConfig, audioFormat) * 5;
        buffer = new short[bufferSizeInBytes];
        mRecorder = new AudioRecord(audioSource, sampleRateinHz, channelConfig, audioFormat, bufferSizeInBytes);
    }

    /**
     * Stores wDir/fileName in fileName and points recordingFile at wDir/fileName.pcm, so "take1"
     * in "dir" gives dir/take1.pcm. It must run before startRecording and makeHeader(), which both
     * use recordingFile.
     */
    public void defineRecordingFile(String fileName, String wDir){
        this.fileName = wDir + "/" + fileName;
        workingDir = wDir;

        try {
            recordingFile = new File(workingDir+"/"+fileName+".pcm");
        } catch (Exception e) {
            throw new RuntimeException("File error");
        }
    }

    /**
     * Holds the latest header from either makeHeader; each call allocates a new 44-byte array, so
     * an array returned earlier is not changed by a later call.
     */
    byte[] header;
    /**
     * Builds the header for the current length of recordingFile, so the recording must be complete
     * first; it differs from makeHeader(long) only in where the size comes from. Sizes are written
     * little-endian in four bytes, keeping only the low 32 bits.
     */
    public void makeHeader(){
        header = new byte[44];
        long dataLength = recordingFile.length() + 36;
        long sampleRate_Long = 44100;
        int mChannels_int = 1;
        // Byte rate is sample rate times channels times 2 bytes, 44100 * 1 * 2 = 88200, and block
        // align is 1 channel times 2 bytes.
        long byteRate = 88200;
        long blockAlign = 2;
        // RIFF header
        header[0] = 'R'; // RIFF/WAVE header
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // Example: 88200 data bytes, one second of audio, give a RIFF size of 88236, which is
        // 0x158AC and is stored as 0xAC, 0x58, 0x01, 0x00.
        header[4] = (byte) (dataLength & 0xff);
        header[5] = (byte) ((dataLength >> 8) & 0xff);
        header[6] = (byte) ((dataLength >> 16) & 0xff);
        header[7] = (byte) ((dataLength >> 24) & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; //format = 1 (PCM)
        header[21] = 0;
        header[22] = (byte) mChannels_int; // mono
        header[23] = 0;
        // 44100 is 0xAC44, so two bytes hold it and the upper two stay zero.
        header[24] = (byte) (sampleRate_Long & 0xff);
        header[25] = (byte) ((sampleRate_Long >> 8) & 0xff);
        header[26] = 0;
        header[27] = 0;
        //Byte rate
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        //Block align
        header[32] = (byte) (blockAlign & 0xff);
        header[33] = 0;
        // BitsPerSample => 2 bytes
        header[34] = 16; //Da wir PCM nutzen
        header[35] = 0;
        // Data chunk
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        //Data size
        dataLength -= 36;
        header[40] = (byte) (dataLength & 0xff);
        header[41] = (byte) ((dataLength >> 8) & 0xff);
        header[42] = (byte) ((dataLength >> 16) & 0xff);
        header[43] = (byte) ((dataLength >> 24) & 0xff);

    }

    /**
     * Same header as makeHeader() for size data bytes, returned for the caller to prepend;
     * pcmToWavTask passes the PCM length and mixFilesInternally the mixed length.
     */
    public byte[] makeHeader(long size) {
        header = new byte[44];
        long dataLength = size + 36;
        long sampleRate_Long = 44100;
        int mChannels_int = 1;
        long byteRate = 88200;
        long blockAlign = 2;
        // RIFF header
        header[0] = 'R'; // RIFF/WAVE header
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) (dataLength & 0xff);
        header[5] = (byte) ((dataLength >> 8) & 0xff);
        header[6] = (byte) ((dataLength >> 16) & 0xff);
        header[7] = (byte) ((dataLength >> 24) & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; //format = 1 (PCM)
        header[21] = 0;
        header[22] = (byte) mChannels_int; // mono
        header[23] = 0;
        header[24] = (byte) (sampleRate_Long & 0xff);
        header[25] = (byte) ((sampleRate_Long >> 8) & 0xff);
        header[26] = 0;
        header[27] = 0;
        //Byte rate
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        //Block align
        header[32] = (byte) (blockAlign & 0xff);
        header[33] = 0;
        // BitsPerSample => 2 bytes
        header[34] = 16; //Da wir PCM nutzen
        header[35] = 0;
        // Data chunk
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        //Data size
        dataLength -= 36;
        header[40] = (byte) (dataLength & 0xff);
        header[41] = (byte) ((dataLength >> 8) & 0xff);
        header[42] = (byte) ((dataLength >> 16) & 0xff);
        header[43] = (byte) ((dataLength >> 24) & 0xff);

        return header;

    }

    /**
     * Reads the whole PCM file, joins it after a header built from its length and writes both to
     * fileName; any failure only closes the stream and is not reported.
     */
    private void createWAV(String fileName){ //not used
        File wavFile = new File(fileName);
        FileOutputStream fos1 = null;

        try {
            fos1 = new FileOutputStream(wavFile);
            DataOutputStream dos1 = new DataOutputStream(fos1);

            makeHeader();

            byte[] pcmBytes = Files.toByteArray(recordingFile);
            byte[] completeBytes = new byte[header.length + pcmBytes.length];

            System.arraycopy (header, 0, completeBytes, 0, header.length);
            System.arraycopy (pcmBytes, 0, completeBytes, header.length, pcmBytes.length);

            dos1.write(completeBytes, 0, completeBytes.length);

            dos1.close();
            fos1.close();

        } catch (Exception e){
            close(fos1);
        }
    }

    public void openBackgroundSound(){
        File file = new File(appDir + "/background_sound_1.wav");
    }

    /**
     * Runs the mix on the caller's thread, unlike mixFiles, and discards the returned bytes; the
     * output goes to mixed.wav.
     */
    public void startMixing(){
        mixMessageAndBackground(new File(appDir+"/message.wav"), new File(appDir + "/background_sound_1.wav"));
    }

    /**
     * Starts a mixerTask only when no mix is running; a call made while busy is dropped, not
     * queued. mode is boxed to an Integer here and unboxed in the task.
     */
    public void mixFiles(File[] filesToMix, String path, int mode, String outputName){
        if(!mixerBusy){
            mixerBusy = true;
            mMixer = new mixerTask();
            mMixer.execute(filesToMix, path, mode, outputName);
        }
    }

    public boolean getMixerState(){
        return mixerBusy;
    }


    /**
     * Reads every file whole as 16-bit little-endian samples from byte 0, divides each sample by
     * the file count and adds the shares, clamping to the short range. The output keeps the length
     * of the shortest file, gets a new header and is saved as path/outputName.wav through saveWAV.
     */
    private void mixFilesInternally(File[] filesToMix, String path, int mode, String outputName){
        byte[] currentFile = null;
        ArrayList<short[]> filesToByte = new ArrayList<>(filesToMix.length);
        // Both start at 0, so an empty array skips every loop and saves a 44-byte WAV with no
        // data.
        long smallestSize = 0;
        long biggestSize = 0;

        //get filesize of smallest file / smallest data
        if(filesToMix.length > 0){
            smallestSize = filesToMix[0].length();
            biggestSize = filesToMix[0].length();
        }
        //is filesize of current file smaller than smallestSize? if yes: smallestSize = current file size
        int i;
        for (i = 0 ; i < filesToMix.length; i++)
        {
            try {
                currentFile = Files.toByteArray(filesToMix[i]); //convert file in byte array
                // An odd byte count drops the last byte, since length / 2 rounds down.
                short[] tempSample = new short[currentFile.length/2];
                ByteBuffer.wrap(currentFile).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(tempSample);
                // Index i follows the input position, so the lists stay in file order.
                filesToByte.add(i,tempSample);
            } catch (IOException e) {
                // A file that cannot be read ends the mix, and no WAV is written.
                return;
            }
            if(smallestSize > currentFile.length){smallestSize = currentFile.length;}
            if(biggestSize < currentFile.length){biggestSize = currentFile.length;} //not used
            currentFile = null;
        }

        // The cast applies before the division, so the count is half the shortest file's bytes;
        // the array starts at zero, the base each file's share is added to.
        short[] mixedShorts = new short[(int) smallestSize/2]; // FILL EMPTY NEW PCM ARRAY MIXED FILES WITH ZERO and divide samples

        //mixing files
        for(short[] currList: filesToByte) {
            // Stopping at smallestSize / 2 keeps every index inside the shortest sample array.
            for (i = 0 ; i < smallestSize/2; i++) {

                int tempSampleAsInt = currList[i]; //casting to avoid over/underflow
                // With two files, samples 30000 and 20000 become 15000 and 10000 and sum to 25000;
                // integer division truncates toward zero, so -3 / 2 gives -1.
                tempSampleAsInt = tempSampleAsInt / filesToMix.length;
                tempSampleAsInt = tempSampleAsInt + mixedShorts[i];

                if(tempSampleAsInt > Short.MAX_VALUE) {
                    tempSampleAsInt = Short.MAX_VALUE;
                }else if(tempSampleAsInt < Short.MIN_VALUE) {
                    tempSampleAsInt = Short.MIN_VALUE;
                }
                mixedShorts[i] = (short) (tempSampleAsInt);
            }
        }

        // smallestSize bytes hold all mixed shorts; with an odd size the last byte stays zero.
        byte[] mixedFilesPCM = new byte[(int) smallestSize];
        ByteBuffer.wrap(mixedFilesPCM).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(mixedShorts);

        byte[] mHeader = makeHeader(smallestSize); //make header
        byte[] mixedFilesWAV = new byte[(int) smallestSize+44];

        System.arraycopy(mHeader, 0, mixedFilesWAV, 0, 44);
        System.arraycopy(mixedFilesPCM,0,mixedFilesWAV,44,mixedFilesPCM.length);

        saveWAV(path,mixedFilesWAV,outputName);

    }

    /**
     * Scales the array in place by Short.MAX_VALUE over the largest positive sample, with integer
     * division before the double, so the factor is a whole number of at least 1. Example: peak
     * 10000 gives 32767 / 10000 = 3, so 10000 becomes 30000 and -12000 becomes -36000, clamped to
     * -32768.
     */
    private short[] maximize(short[] samplesToMaximize){ // to maximize volume
        int peak = 0;
        int p;
        for(p = 0 ; p < samplesToMaximize.length; p++) {
            if(peak < samplesToMaximize[p]){
                peak = samplesToMaximize[p];
            }
        }
        // Silence, or no positive sample, gives no factor.
        if(peak == 0) return samplesToMaximize;

        double maxFaktor = (Short.MAX_VALUE/peak);

        if (!(maxFaktor < 1)) { //nicht leiser machen
            for(int m = 0 ; m < samplesToMaximize.length; m++){
                long tempSampleAsLong = Math.round(samplesToMaximize[m]*maxFaktor);
                if(tempSampleAsLong > Short.MAX_VALUE){
                    tempSampleAsLong = Short.MAX_VALUE;
                }else if(tempSampleAsLong < Short.MIN_VALUE){
                    tempSampleAsLong = Short.MIN_VALUE;
                }
                samplesToMaximize[m] = (short) tempSampleAsLong;
            }
        }
        return samplesToMaximize;
    }

    public boolean getPCMToWAVState(){
        return PCMToWAVBusy;
    }

    /**
     * Unlike mixFiles, a call while busy starts another task; the task reads pathToPCM, adds a
     * header and saves whereToSave/outputName.wav through saveWAV.
     */
    public void PCMToWAV(String pathToPCM, String whereToSave, String outputName){
        PCMToWAVBusy = true;
        mPCMToWAVTask = new pcmToWavTask();
        mPCMToWAVTask.execute(pathToPCM,whereToSave,outputName);
    }

    public boolean getSaveWAVState(){
        return wavSaveBusy;
    }

    /**
     * Another call while busy starts a second task, and the flag clears when the last one started
     * ends. The tasks run one after another.
     */
    private void saveWAV(String path, byte[] wav, String fileName){
        wavSaveBusy = true;
        mSaveWAVTask = new saveWAVTask();
        mSaveWAVTask.execute(path,wav,fileName);
    }

    /**
     * Writes the bytes to path/name.wav, replacing any file there; closing the DataOutputStream
     * also closes fos1, and on failure fos1 is closed and nothing is reported.
     */
    private class saveWAVTask extends AsyncTask<Object, Void, Void>{

        @Override
        protected Void doInBackground(Object... params) {

            String path = (String) params[0];
            byte[] wav = (byte[]) params[1];
            String fileNameWAV = (String) params[2];

            File wavFile = new File(path+"/"+ fileNameWAV+".wav");
            FileOutputStream fos1 = null;
            try {
                fos1 = new FileOutputStream(wavFile);
                DataOutputStream dos1 = new DataOutputStream(fos1);
                dos1.write(wav, 0, wav.length);
                dos1.close();
            } catch (Exception e){
                close(fos1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid){
            if(mSaveWAVTask == this)
                wavSaveBusy = false;
        }
    }

    /**
     * Params are the files to mix, the folder String, the mode and the output name without
     * extension.
     */
    private class mixerTask extends AsyncTask<Object, Void, Void>{

        @Override
        protected Void doInBackground(Object... params) {
            // The (int) cast unboxes the Integer that mixFiles passed.
            mixFilesInternally((File[]) params[0], (String) params[1], (int) params[2], (String) params[3]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid){
            // Runs on the main thread after the mix has handed its bytes to saveWAV, so the file
            // may still be being written when this clears.
            mixerBusy = false;
        }
    }

    public interface AsyncResponse {
        void wavFinished(boolean doneAndSaved);
    }

    private class pcmToWavTask extends AsyncTask<Object, Void, Object[]> {

        @Override
        protected Object[] doInBackground(Object... params) {

            String pathToPCM = (String) params[0];

            File pcm = new File(pathToPCM);

            byte[] pcmBytes = null;

            try {
                pcmBytes = Files.toByteArray(pcm);  //Methode aus Google Library (Guava)
            } catch (Exception e) {
                // Nothing is saved for a PCM file that cannot be read.
                return null;
            }

            // The header uses the byte count actually read, so it matches the data copied at
            // offset 44.
            byte[] wavHeader = makeHeader(pcmBytes.length);
            byte[] wavBytes = new byte[pcmBytes.length+44];

            System.arraycopy(wavHeader,0,wavBytes,0,wavHeader.length);
            System.arraycopy(pcmBytes,0,wavBytes,44,pcmBytes.length);

            // whereToSave, outputName, WAV bytes
            Object[] result = {params[1],params[2],wavBytes};

            return result;
        }

        @Override
        protected void onPostExecute(Object... result){
            // The flag clears before the save starts, so getSaveWAVState shows when the file is
            // written.
            PCMToWAVBusy = false;
            // result[1] is the name and result[2] the bytes, so they are passed crosswise to fit
            // saveWAV's parameter order.
            if(result != null)
                saveWAV((String)result[0],(byte[]) result[2],(String) result[1]);
        }
    }

    /**
     * Keeps reading until isRec is cleared. The recorder and streams are closed after the loop
     * ends, or when a step fails.
     */
    private class recordWAV extends AsyncTask<Void, Integer, Boolean>{

        @Override
        protected Boolean doInBackground(Void... params){

            FileOutputStream fos = null;
            BufferedOutputStream bos;
            DataOutputStream dos;

            try {
                // The PCM file is opened first, so an unset recordingFile or an unwritable folder
                // fails before the microphone starts.
                fos = new FileOutputStream(recordingFile);
                bos = new BufferedOutputStream(fos);
                dos = new DataOutputStream(bos);

                int audioSource = MediaRecorder.AudioSource.MIC;
                int sampleRateinHz = 44100;
                int channelConfig = AudioFormat.CHANNEL_IN_MONO;
                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateinHz, channelConfig, audioFormat) * 5;
                buffer = new short[bufferSizeInBytes];
                // The task builds its own recorder with the same settings as buildRecorder and
                // stores it in mRecorder and buffer.
                mRecorder = new AudioRecord(audioSource, sampleRateinHz, channelConfig, audioFormat, bufferSizeInBytes);

                mRecorder.startRecording();
                while(isRec){
                    // read blocks until samples arrive and returns how many shorts it read, or a
                    // negative error code, for which the inner loop writes nothing.
                    int bufferReadResult = mRecorder.read(buffer, 0, bufferSizeInBytes);
                    for (int i = 0; i < bufferReadResult; i++) {
                        // DataOutputStream writes big-endian, so reversing the bytes first stores
                        // little-endian samples, the order WAV PCM uses and the mixers read back.
                        dos.writeShort(Short.reverseBytes(buffer[i]));
                    }
                }
                // Stop and release happen only after isRec turns false, and the streams close
                // last, so onPostExecute sees a complete file.
                mRecorder.stop();
                mRecorder.release();
                dos.close();
                bos.close();
                fos.close();
            }catch (Throwable t) {
                // Throwable also covers AudioRecord errors such as an IllegalStateException when
                // capture cannot start.
                if(mRecorder != null) mRecorder.release();
                close(fos);
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Boolean complete) {

            // Set only after the recorder is released and the file is closed, so 2 means the PCM
            // file is complete. A failed recording does not set it.
            if(complete)
                recorderStatus = 2;

        }

    }


    /**
     * Keeps the message's 44-byte header and length. The 16-bit little-endian samples from offset
     * 44 are averaged pairwise, and the result is also written to wavRecordings/mixed.wav.
     */
    public byte[] mixMessageAndBackground(File message, File background){
        byte[] messageBytes = null;
        byte[] backgroundBytes = null;
        byte[] mixBytes = null;

        boolean exceptionOccured = false;

        try {
            messageBytes = Files.toByteArray(message);  //Methode von Google (Guava)
            backgroundBytes = Files.toByteArray(background);
        } catch (IOException e) {
            exceptionOccured = true;
        }

        // If either file cannot be read, nothing is written and null is returned.
        if(!exceptionOccured) {
            mixBytes = new byte[messageBytes.length];

            // copy the 44-byte WAV header of the message
            System.arraycopy(messageBytes,0,mixBytes,0,44);

            // Past the end of the background, the message is mixed with silence.
            ByteBuffer messageSamples = ByteBuffer.wrap(messageBytes).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer backgroundSamples = ByteBuffer.wrap(backgroundBytes).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer mixSamples = ByteBuffer.wrap(mixBytes).order(ByteOrder.LITTLE_ENDIAN);
            // i + 1 < length keeps each two-byte read inside the array; a trailing odd byte stays
            // zero.
            for (int i = 44; i + 1 < messageBytes.length; i += 2) {
                int backgroundSample = i + 1 < backgroundBytes.length ? backgroundSamples.getShort(i) : 0;
                // The sum is made in int before halving, so 30000 and 30000 give 60000 / 2 = 30000
                // without overflow.
                mixSamples.putShort(i, (short) ((messageSamples.getShort(i) + backgroundSample) / 2));
            }

            File mixFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/wavRecordings/mixed.wav");
            FileOutputStream fos1 = null;

            try {
                // Replaces any earlier mixed.wav; a write failure only closes the stream, and the
                // bytes are still returned.
                fos1 = new FileOutputStream(mixFile);
                DataOutputStream dos1 = new DataOutputStream(fos1);
                dos1.write(mixBytes, 0, mixBytes.length);
                dos1.close();
            } catch (Exception e) {
                close(fos1);
            }
        }

        return mixBytes;

    }

    /**
     * Closes a file that a failed step left open.
     */
    private static void close(Closeable stream){
        try {
            // The stream may be null when the step failed before opening it; an error while
            // closing is ignored.
            if(stream != null) stream.close();
        } catch (IOException e) {
        }
    }

    public void stopRecording() {
        // The loop ends after the read in progress returns, and the status turns 2 only once the
        // task has closed the file.
        isRec = false;
    }

    /**
     * A recording already running is stopped instead; otherwise the status becomes 1 and a new
     * recording task starts. defineRecordingFile must have set recordingFile first.
     */
    public void startRecording(Activity activity) {
        currentActivity = activity;
        if (isRec) {
            isRec = false;
        } else {
            recorderStatus = 1;
            isRec = true;
            recordWAV startRec = new recordWAV();
            startRec.execute();
        }
    }

    public int getStatus(){
        return recorderStatus;
    }
}
