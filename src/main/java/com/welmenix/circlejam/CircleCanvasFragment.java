/*
 * Records a four-ring "circle jam". Each touch on the centre button records one audio take while a
 * timer paints a ring of radial strokes, one stroke per tick, and earlier takes play back during
 * later takes. init builds the density-scaled geometry, paints, bitmaps and player once the
 * activity exists, and startNewCircle resets everything for a fresh jam in a new temporary folder.
 * drawingTask runs on a java.util.Timer thread. At the end of each ring it stops the recording,
 * converts and mixes the PCM files through the inner Jam helper, loads the mix into the shared
 * MediaPlayer and re-enables the button. Touches on the two canvas-backed layouts are hit-tested
 * against drawn button positions, and the bottom bar offers new, save and browse actions, some
 * behind a confirmation dialog.
 */
package com.welmenix.circlejam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welmenix.helpinglibrary.DataAndTimeHelper;
import com.welmenix.helpinglibrary.DirectoryHelper;
import com.welmenix.helpinglibrary.SoundRecording;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The android.support.v4.app.Fragment of the app.
 */
public class CircleCanvasFragment extends Fragment implements CircleDialogFragment.positiveButtonClicked {
    public static final String CCFRAGMENT_TAG = "cc_frgament_tag";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private Button startButton;
    private Canvas mCanvas, mCanvasBottom;
    private LinearLayout mLL, bottomLL;
    private Bitmap mBitMap, mBitMapBottom, saveIcon;
    private BitmapDrawable mBMDrawable, mBMDrawableBottom;
    private Paint mPaint, mPaintBG, stroke1Paint, stroke2Paint, stroke3Paint, stroke4Paint, stroke5Paint;
    /**
     * Current stroke angle in radians, advanced by 6.28/lineFrequency per tick. Only
     * startNewCircle resets it, so each ring continues from where the previous one ended, close to
     * one full turn later.
     */
    private Double roundR = 0.0;
    /**
     * Tick counter over the whole jam. Ticks 0 to lineFrequency−1 draw ring 1, the next
     * lineFrequency ticks draw ring 2, and so on, so its value selects both radius and colour.
     */
    private int timerI = 0;
    private int runningI = 0;
    private Timer mT;
    /**
     * Static, so one instance is shared. stopAll releases it and sets it to null, and
     * startNewCircle always creates a fresh one with both listeners attached.
     */
    public static MediaPlayer mp;
    private TimerTask mTT;
    private double waitingAngle = 0.00;
    private boolean rollDown = true;
    /**
     * Pixel geometry computed in init from the display density. The r values are the outer radii
     * of the rings, and circleBitmapMarginL/T give the common centre of the circle and of the
     * centre button.
     */
    private int circleSectorLength, r1, r2, r3, r4, r5, circleBitmapH, circleBitmapW, circleBitmapMarginL, circleBitmapMarginT, textMargin, textMarginRecButton, dividerRadius, recButtonRadius, deleteButtonRadius, iconsWH;
    private int newButtonLeftMargin, saveButtonLeftMargin, dirButtonLeftMargin, menuButtonsMarginTop, menuButtonRadius;
    /**
     * drawSpeed is the timer period in milliseconds and lineFrequency the number of strokes per
     * ring. nextCircle is the ring about to be recorded, 1 to 4, and becomes 5 once the jam is
     * complete.
     */
    private int drawSpeed, lineFrequency, fontSize, nextCircle;
    private float strokeWidth;
    private Paint dividerPaint;
    public DataAndTimeHelper dTime;
    public DirectoryHelper dirHelp;
    private String completeMixDir;
    private Paint paint1, paint2, paint3, paint4, paint5, textPaint, neutralTextPaint, paintRecButton, paintDelete, paintPlayButton;
    /**
     * allowRecording blocks the centre button while a ring is being recorded. allowPlayCompleteMix
     * turns the same spot into a play control once all four rings exist.
     */
    private boolean allowNewButton, round2, allowRecording, allowPlayCompleteMix, allowSaveCircle;
    /**
     * Inputs for the next mixFiles call, rebuilt for each mix and cleared afterwards.
     */
    private File[] filesToMix;
    private Jam myJAM;
    private double defaultDensity;
    private double scaleFactor;
    private SoundRecording currentSoundRec;

    public CircleCanvasFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CircleCanvasFragment.
     */
    public static CircleCanvasFragment newInstance(String param1, String param2) {
        CircleCanvasFragment fragment = new CircleCanvasFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the clear-temp item never appears.
        setHasOptionsMenu(true);


        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startNewCircle();
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View frView = inflater.inflate(R.layout.fragment_circle_canvas, container, false);

        startButton = (Button) frView.findViewById(R.id.startDrawing);
        startButton.setOnClickListener(startListener);
        startButton.setVisibility(View.GONE);
        mLL = (LinearLayout)frView.findViewById(R.id.canvas_LL);
        bottomLL = (LinearLayout)frView.findViewById(R.id.canvas_bottom_buttons_LL);
        // Buttons are drawn into these layouts' background bitmaps (see init), so hit-testing
        // happens in these two listeners.
        mLL.setOnTouchListener(touchListenerCanvas);
        bottomLL.setOnTouchListener(touchListenerBottom);


        return frView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.circle_fragment_menu, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The clear_temp item opens a confirmation dialog. The value 0 under DIALOG_DEFAULT_KEY
        // pairs with doOnId0, which does the clearing.
        if(item.getItemId()==R.id.clear_temp){

            android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            android.support.v4.app.DialogFragment dialog = new CircleDialogFragment();

            Bundle args = new Bundle();

            args.putInt(getString(R.string.DIALOG_DEFAULT_KEY), 0);
            dialog.setArguments(args);
            dialog.show(ft,this.getString(R.string.dialogClearTemp_TAG));

        }

        return super.onOptionsItemSelected(item);
   }

    @Override
    public void doOnId0() {
        clearTemp();
        Toast.makeText(getActivity(), getString(R.string.temp_clear_success),Toast.LENGTH_LONG).show();
    }

    /**
     * Code 1 comes from the New button's dialog.
     */
    @Override
    public void doOnId1() {
        startNewCircle();
    }

    /**
     * Code 2 comes from the Dir button's dialog.
     */
    @Override
    public void doOnId2() {

        openSavedCircles();
    }

    private void openSavedCircles() {

        Intent dirIntent = new Intent(getContext(),FileBrowser.class);
        startActivity(dirIntent);

    }

    /**
     * The first startNewCircle stops any recording and releases the player before files are
     * removed, and WAIT is shown with recording blocked during the delete. The folder that the new
     * Jam has just created is deleted too. The second startNewCircle therefore makes another Jam,
     * and with it a fresh working folder, and turns recording back on.
     */
    private void clearTemp() {
        startNewCircle();
        allowRecording = false;
        drawWaitButton();
        dirHelp.deleteEverything("CircleJam/tempJam");
        startNewCircle();

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAll();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopAll();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every start, including a return from the background, discards the current jam and begins a
     * new one. This relies on init having already run in onActivityCreated, which precedes
     * onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        startNewCircle();
    }

    /**
     * Runs on pause, stop and destroy, so it can be called several times in a row. Timer.cancel
     * has no effect after the first call, and mp is set to null after release so it is released
     * only once. A cancelled timer cannot take new tasks, so recButtonTouchListener creates a new
     * one when scheduling fails.
     */
    private void stopAll(){
        currentSoundRec.stopRecording();
        mT.cancel();
        mT.purge();
        if(mp!=null){
            mp.release();
            mp = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init needs the views found in onCreateView and a live activity for resources and display
        // metrics, which is why it runs here.
        init();

    }


    /**
     * Set to 1 in onPrepared, and back to 0 by preparePlayer and finishCircle. mp is started only
     * while it is 1.
     */
    int playerReady = 0;
    MediaPlayer.OnPreparedListener playerListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            playerReady = 1;
        }
    };

    /**
     * Runs when playback ends. After the final mix exists it redraws PLAY in place of STOP. While
     * later rings are being recorded it leaves the button alone.
     */
    MediaPlayer.OnCompletionListener playerCompletionListener = new MediaPlayer.OnCompletionListener(){
        @Override
        public void onCompletion(MediaPlayer mp) {

            if(allowPlayCompleteMix)
                drawPlayButton();
        }
    };

     public void preparePlayer(String pathToFile) {
        // setDataSource is only allowed on an idle player, so every caller resets mp first or
        // passes a new one. prepare() blocks until the file is ready. An IOException leaves mp
        // unprepared and playerReady at 0, so mp is not started.
        playerReady = 0;

        try {
            mp.setDataSource(pathToFile);
            mp.prepare();
        } catch (IOException e){}
    }

    /**
     * Draws one radial stroke from radius−length to radius out from the centre, at angle radians.
     * Angle 0 points right and grows clockwise on screen because y runs downward.
     * Example: length 45, radius 300, centre (320,340), angle 0 draws from (575,340) to (620,340).
     */
    public void drawStroke(int length, int radius, Double angle, Paint linePaint, int xCenter, int yCenter) {
        float AKStart = (float) Math.cos(angle)*(radius - length);
        float GKStart = (float) Math.sin(angle)*(radius - length);

        float startX = xCenter+AKStart;
        float startY = yCenter+GKStart;

        float AKEnd = (float) Math.cos(angle)*radius;
        float GKEnd = (float) Math.sin(angle)*radius;

        float endX = xCenter+AKEnd;
        float endY = yCenter+GKEnd;

        mCanvas.drawLine(startX, startY, endX, endY, linePaint);
        mLL.postInvalidate();
    }

    /**
     * Same geometry as the overload above, but draws onto the given canvas. It still invalidates
     * mLL whichever canvas is passed.
     */
    public void drawStroke(int length, int radius, Double angle, Paint linePaint, int xCenter, int yCenter, Canvas canvas) {
        float AKStart = (float) Math.cos(angle)*(radius - length);
        float GKStart = (float) Math.sin(angle)*(radius - length);

        float startX = xCenter+AKStart;
        float startY = yCenter+GKStart;

        float AKEnd = (float) Math.cos(angle)*radius;
        float GKEnd = (float) Math.sin(angle)*radius;

        float endX = xCenter+AKEnd;
        float endY = yCenter+GKEnd;

        canvas.drawLine(startX, startY, endX, endY, linePaint);
        mLL.postInvalidate();
    }

    public void redrawCircle(){
        mCanvas.drawCircle(300, 300,295, mPaint);
    }

    /**
     * Loads circleJam.wav from the given folder, relative to the helper's base path. The caller
     * must reset mp first, because preparePlayer needs an idle player.
     */
    private void playCompleteMix(String wd){
        if(mp!=null){
            preparePlayer(dirHelp.absPath()+"/"+wd+"/circleJam.wav");
        }
    }

    /**
     * Draws the centre button. A filled paintDelete disc of deleteButtonRadius covers whatever
     * label was there, then a ring in paintRecButton's colour is drawn, and the label is centred
     * horizontally by subtracting half its measured width. The WAIT, PLAY and STOP variants below
     * follow the same pattern.
     */
    private void drawRecButton(){

        mLL.postInvalidate();
        String rec = getString(R.string.REC);
        float deltaX = textPaint.measureText(rec);
        mCanvas.drawCircle(circleBitmapMarginL, circleBitmapMarginT, deleteButtonRadius, paintDelete);
        mCanvas.drawCircle(circleBitmapMarginL, circleBitmapMarginT, recButtonRadius, paintRecButton);
        // textMarginRecButton lies 13·scaleFactor below the centre y (353 against 340 at
        // scaleFactor 1), so the baseline sits a little under the centre and the label looks
        // roughly mid-button.
        mCanvas.drawText(rec, (circleBitmapMarginL-deltaX/2), textMarginRecButton, textPaint);

    }

    private void drawWaitButton(){

        String wait = getString(R.string.WAIT);
        float deltaX = textPaint.measureText(wait);
        mCanvas.drawCircle(circleBitmapMarginL, circleBitmapMarginT, deleteButtonRadius, paintDelete);
        mCanvas.drawCircle(circleBitmapMarginL, circleBitmapMarginT, recButtonRadius, paintRecButton);
        mCanvas.drawText(wait, (circleBitmapMarginL-deltaX/2), textMarginRecButton, textPaint);
        mLL.postInvalidate();
    }

    private void drawPlayButton(){
        String play = getString(R.string.PLAY);
        float deltaX = textPaint.measureText(play);
        mCanvas.drawCircle(circleBitmapMarginL, circleBitmapMarginT, deleteButtonRadius, paintDelete);
        mCanvas.drawCircle(circleBitmapMarginL, circleBitmapMarginT, recButtonRadius, paintPlayButton);
        // The width is measured with textPaint but the text is drawn with neutralTextPaint. init
        // gives both the same size and typeface, so the centring still holds.
        mCanvas.drawText(play, (circleBitmapMarginL-deltaX/2), textMarginRecButton, neutralTextPaint);
        mLL.postInvalidate();
    }

    private void drawStopButton(){
        String stop = getString(R.string.STOP);
        float deltaX = textPaint.measureText(stop);
        mCanvas.drawCircle(circleBitmapMarginL, circleBitmapMarginT, deleteButtonRadius, paintDelete);
        mCanvas.drawCircle(circleBitmapMarginL, circleBitmapMarginT, recButtonRadius, paintPlayButton);
        mCanvas.drawText(stop, (circleBitmapMarginL-deltaX/2), textMarginRecButton, neutralTextPaint);
        mLL.postInvalidate();

    }

    class waitingForDrawingTask extends TimerTask {

        public void run(){

            // zwischenzustand:
            if(runningI==0)
                rollDown = true;

            if(runningI>(lineFrequency/12))
                rollDown = false;

            if(rollDown){
                drawStroke(45, 250, waitingAngle, paint2, 300, 300);
                runningI++;
                waitingAngle += 6.28/lineFrequency;
            }
            else if(!rollDown){
                drawStroke(47, 251, waitingAngle, paintDelete, 300, 300);
                runningI--;
                waitingAngle -= 6.28/lineFrequency;
            }
        }
    }
    /**
     * Only ACTION_DOWN is handled, and returning true consumes the gesture. allowRecording is
     * false during a ring and stays false after the fourth, while allowPlayCompleteMix becomes
     * true only after the fourth. The same spot therefore acts as REC or PLAY depending on the
     * stage.
     */
    View.OnTouchListener touchListenerCanvas = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN){

                if(buttonTouched(event.getX(), event.getY(), circleBitmapMarginL, circleBitmapMarginT, deleteButtonRadius)&&allowRecording)
                    recButtonTouchListener();

                if(buttonTouched(event.getX(), event.getY(), circleBitmapMarginL, circleBitmapMarginT, deleteButtonRadius)&&allowPlayCompleteMix){
                    playButtonTouchListener();
                }
            }
            return true;
        }
    };

    /**
     * Returns false, so the layout does not claim the gesture. The three checks are independent,
     * but with centres 200·scaleFactor apart and a half-width of 80·scaleFactor (20–180, 220–380,
     * 420–580 at scaleFactor 1) the areas cannot overlap, so at most one action fires.
     */
    View.OnTouchListener touchListenerBottom = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN){

                    if(buttonTouched(event.getX(), event.getY(), newButtonLeftMargin, menuButtonsMarginTop, menuButtonRadius))
                        newButtonTouchListener();

                    if(buttonTouched(event.getX(), event.getY(), saveButtonLeftMargin, menuButtonsMarginTop, menuButtonRadius))
                        saveButtonTouchListener();

                    if(buttonTouched(event.getX(), event.getY(), dirButtonLeftMargin, menuButtonsMarginTop, menuButtonRadius))
                        dirButtonTouchListener();

            }

            return false;
        }
    };

    /**
     * Only flips allowRecording and draws nothing. It is called when a ring starts and posted to
     * the UI thread when rings 1–3 end, so the centre button ignores touches while recording.
     */
    public void hideAndShowRecButton(){

        if(allowRecording){
            allowRecording = false;
        }
        else{
            allowRecording = true;
        }
    }

    /**
     * A square test with exclusive bounds: the point must lie strictly within tR of the centre on
     * both axes, so corners outside the circle also count. For example, centre (320,340) with tR
     * 95 accepts x between 225 and 415. Touch coordinates are compared directly with bitmap
     * pixels, so they line up only while the layout is drawn at the bitmap's size.
     */
    private boolean buttonTouched(float x, float y, int centerX, int centerY, int tR){

        boolean touched;
        if(x<(centerX +tR) && x>(centerX -tR) && y<(centerY +tR) && y>(centerY -tR))
            touched = true;
        else
            touched = false;

        return touched;
    }


    /**
     * Before anything has been recorded (ring 1 pending and not recording), the browser opens at
     * once. Otherwise dialog code 2 asks first, and doOnId2 then opens it.
     */
    private void dirButtonTouchListener(){

        if(nextCircle==1&&allowRecording)
            doOnId2();
        else {
            android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            android.support.v4.app.DialogFragment dialog = new CircleDialogFragment();

            Bundle args = new Bundle();

            args.putInt(getString(R.string.DIALOG_DEFAULT_KEY), 2);
            dialog.setArguments(args);
            dialog.show(ft, this.getString(R.string.DIALOG_DIR_KEY));
        }
    }

    private void playButtonTouchListener(){


        // If mp is prepared or finished, it starts and the button shows STOP. If it is playing, or
        // the mix could not be loaded, reset returns it to idle, so the mix is loaded again and is
        // ready for the next touch.
        if(mp!=null)
            if(!mp.isPlaying()&&playerReady==1){
                mp.start();
                drawStopButton();
            }
            else{
                mp.reset();
                playCompleteMix(completeMixDir);
                drawPlayButton();
            }


    }
    /**
     * Starts one ring with no delay and a period of drawSpeed ms; 60 ticks at 250 ms take 15 s.
     * Timer.schedule throws IllegalStateException once the timer has been cancelled, which happens
     * after every ring and in startNewCircle and stopAll. The catch then replaces the timer with a
     * new one.
     */
    private void recButtonTouchListener(){

        try {
            mT.schedule(new drawingTask(), 0, drawSpeed * 1);
        }
        catch(IllegalStateException e){
            mT = new Timer();
            mT.schedule(new drawingTask(), 0, drawSpeed * 1);
        }

        // Blocks further REC touches until drawingTask posts the toggle back.
        hideAndShowRecButton();

        // The New button appears only once the first ring has started; before that there is
        // nothing to discard.
        if(nextCircle==1){

            drawNewButton();
            allowNewButton = true;
        }


        // The returned recorder becomes currentSoundRec, which drawingTask stops and converts at
        // the end of the ring.
        currentSoundRec = myJAM.recordCircle(nextCircle);
    }


    /**
     * Acts only after the fourth ring. The whole working folder is moved, not copied, into
     * savedCircles under the same time-stamped name. renameTo returns false on failure, and then
     * nothing else changes.
     */
    private void saveButtonTouchListener(){

        boolean success = false;
        if(allowPlayCompleteMix) {
            File dirToCopy = new File(dirHelp.absPath() + "/" + myJAM.workingDir);
            dirHelp.createDirectory("savedCircles",1);
            if(dirToCopy.exists())
                success = dirToCopy.renameTo(new File(dirHelp.absPath() + "/CircleJam/savedCircles/" + myJAM.tempFolder));

        }

        if(success){

            // The mix file moved with the folder, so the player is reset and reloaded from the new
            // location, and completeMixDir follows it for later PLAY touches.
            drawWaitButton();
            mp.reset();
            completeMixDir = "CircleJam/savedCircles/"+myJAM.tempFolder;
            playCompleteMix(completeMixDir);

            Toast.makeText(getActivity(), getString(R.string.saving_successful),Toast.LENGTH_SHORT).show();
            // Erases the drawn SAVE button. A second touch finds the source folder gone, so
            // success stays false.
            allowSaveCircle = false;
            hideButton(mCanvasBottom, saveButtonLeftMargin, menuButtonsMarginTop, deleteButtonRadius);
            drawPlayButton();

        }
    }

    /**
     * Ignored until the first ring has started. If ring 1 is pending and not being recorded, a new
     * circle starts at once; otherwise dialog code 1 asks first.
     */
    private void newButtonTouchListener(){

        if(allowNewButton) {

            if(allowRecording&&nextCircle==1)
                doOnId1();
            else{
                android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                android.support.v4.app.DialogFragment dialog = new CircleDialogFragment();

                Bundle args = new Bundle();

                args.putInt(getString(R.string.DIALOG_DEFAULT_KEY), 1);
                dialog.setArguments(args);
                dialog.show(ft,this.getString(R.string.DIALOG_NEWCIRCLE_KEY));

            }

        }
    }

    /**
     * PorterDuff CLEAR sets the pixels under the circle to fully transparent whatever the paint
     * colour is. The extra 2 pixels reach past the anti-aliased edge of a button drawn at radius
     * bR.
     */
    private void hideButton(Canvas canvas, int cX, int cY, int bR){

        Paint clearPaint = new Paint();

        clearPaint.setColor(Color.TRANSPARENT) ;
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        canvas.drawCircle(cX,cY,bR +2, clearPaint);

        bottomLL.postInvalidate();
    }

    /**
     * Same pattern as the centre button, but on the bottom bitmap. The text baseline textMargin
     * lies 17·scaleFactor below the button's centre y.
     */
    private void drawNewButton(){

        String newC = getString(R.string.NEW);
        float deltaX = textPaint.measureText(newC);
        mCanvasBottom.drawCircle(newButtonLeftMargin, menuButtonsMarginTop, deleteButtonRadius, paintDelete);
        mCanvasBottom.drawCircle(newButtonLeftMargin, menuButtonsMarginTop, menuButtonRadius, paintPlayButton);

        mCanvasBottom.drawText(newC, newButtonLeftMargin-deltaX/2, textMargin, neutralTextPaint);

        bottomLL.postInvalidate();
    }

    private void drawSaveButton(){

        String save = getString(R.string.SAVE);
        float deltaX = textPaint.measureText(save);
        mCanvasBottom.drawCircle(saveButtonLeftMargin, menuButtonsMarginTop, deleteButtonRadius, paintDelete);
        mCanvasBottom.drawCircle(saveButtonLeftMargin, menuButtonsMarginTop, menuButtonRadius, paintPlayButton);
        mCanvasBottom.drawText(save, saveButtonLeftMargin-deltaX/2, textMargin, neutralTextPaint);
        bottomLL.postInvalidate();

    }

    private void drawDirButton(){

        String dir = getString(R.string.DIR);

        float deltaX = textPaint.measureText(dir);
        mCanvasBottom.drawCircle(dirButtonLeftMargin, menuButtonsMarginTop, deleteButtonRadius, paintDelete);
        mCanvasBottom.drawCircle(dirButtonLeftMargin, menuButtonsMarginTop, menuButtonRadius, paintPlayButton);
        mCanvasBottom.drawText(dir, dirButtonLeftMargin -deltaX/2, textMargin, neutralTextPaint);
        bottomLL.postInvalidate();
    }

    /**
     * Runs on the Timer thread every drawSpeed ms. Each tick draws one stroke of the current ring,
     * then advances the angle and the tick counter. When the counter reaches a multiple of
     * lineFrequency, the ring ends: the timer is cancelled and the current run does the
     * end-of-ring work. Drawing goes to mCanvas from this thread through postInvalidate, while
     * hideAndShowRecButton is posted to the UI thread.
     */
    class drawingTask extends TimerTask {

        public void run(){

            // The ring is chosen by counter range. With lineFrequency 60, ticks 0–59 draw radius
            // r1 in paint1, ticks 60–119 draw r2 in paint2, and so on. Strokes reach inward by
            // circleSectorLength, so at scaleFactor 1 the rings span 255–300, 205–250, 155–200 and
            // 105–150, all outside the 95-pixel centre disc.
            if(timerI<lineFrequency){

                drawStroke(circleSectorLength, r1, roundR, paint1, circleBitmapMarginL, circleBitmapMarginT);
            }
            else if(timerI>=lineFrequency&&(timerI<(lineFrequency*2))){

                drawStroke(circleSectorLength, r2, roundR, paint2, circleBitmapMarginL, circleBitmapMarginT);
            }
            else if(timerI>=(lineFrequency*2)&&(timerI<(lineFrequency*3))){


                drawStroke(circleSectorLength, r3, roundR, paint3, circleBitmapMarginL, circleBitmapMarginT);

            }
            else if(timerI>=(lineFrequency*3)&&(timerI<(lineFrequency*4))){

                drawStroke(circleSectorLength, r4, roundR, paint4, circleBitmapMarginL, circleBitmapMarginT);
            }
            // 6.28 approximates 2π, so 60 steps of about 0.1047 rad (6°) make one turn.
            roundR+=6.28/lineFrequency;
            timerI++;

            // Checked after the increment, so the stroke of tick 59 is drawn before ring 1 ends at
            // count 60.
            if(timerI==(lineFrequency)){

                // End of ring 1. Show WAIT, stop further ticks, stop the recorder and reset the
                // player. Then block this thread until the recorder reports done, the take is
                // converted under the name crcl_1 and saving has finished. Finally load
                // crcl_1.wav, so that recording ring 2 plays it back.
                drawWaitButton();
                mT.cancel();
                mT.purge();
                myJAM.finishCircle(currentSoundRec);
                myJAM.startWaitingThread();
                currentSoundRec.PCMToWAV(dirHelp.absPath() + "/" + myJAM.workingDir + "/crcl_1.pcm",dirHelp.absPath() + "/" + myJAM.workingDir, "crcl_1");
                // Each Jam wait runs on this thread and returns when its flag clears or its retry
                // limit passes. After a timeout the sequence simply continues.
                myJAM.waitingForPCMToWAVThread();
                myJAM.waitingForSaveWAVThread();
                preparePlayer(dirHelp.absPath()+"/" + myJAM.workingDir+ "/crcl_1.wav");
                // Advance the stage and recolour REC and its text for ring 2. allowRecording is
                // switched back on through the UI thread, where the touch listener reads it.
                nextCircle=2;
                paintRecButton.setColor(getResources().getColor(R.color.r2_color));
                textPaint.setColor(paint2.getColor());
                drawRecButton();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideAndShowRecButton();
                    }
                });
            }
            else if(timerI==(lineFrequency*2)){

                drawWaitButton();
                mT.cancel();
                mT.purge();
                myJAM.finishCircle(currentSoundRec);
                myJAM.startWaitingThread();
                currentSoundRec.PCMToWAV(dirHelp.absPath() + "/" + myJAM.workingDir + "/crcl_2.pcm",dirHelp.absPath() + "/" + myJAM.workingDir, "crcl_2");
                myJAM.waitingForPCMToWAVThread();
                // The mix uses the raw PCM takes, not the WAV files, and writes crcl_12_mixed.
                // That mix replaces the single take as the playback under ring 3.
                filesToMix = new File[]{new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_1.pcm"), new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_2.pcm")};
                currentSoundRec.mixFiles(filesToMix, dirHelp.absPath() + "/" + myJAM.workingDir, 0, "crcl_12_mixed");
                myJAM.startWaitingForMixerThread();
                myJAM.waitingForSaveWAVThread();
                preparePlayer(dirHelp.absPath()+"/" + myJAM.workingDir+ "/crcl_12_mixed.wav");
                filesToMix = null;
                nextCircle=3;
                paintRecButton.setColor(getResources().getColor(R.color.r3_color));
                textPaint.setColor(paint3.getColor());
                drawRecButton();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideAndShowRecButton();
                    }
                });

            }
            else if(timerI==(lineFrequency*3)){

                drawWaitButton();
                mT.cancel();
                mT.purge();
                myJAM.finishCircle(currentSoundRec);
                myJAM.startWaitingThread();
                currentSoundRec.PCMToWAV(dirHelp.absPath() + "/" + myJAM.workingDir + "/crcl_3.pcm",dirHelp.absPath() + "/" + myJAM.workingDir, "crcl_3");
                myJAM.waitingForPCMToWAVThread();
                // All three takes are mixed into crcl_123_mixed, which becomes the playback under
                // ring 4.
                filesToMix = new File[]{new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_1.pcm"), new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_2.pcm"), new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_3.pcm")};
                currentSoundRec.mixFiles(filesToMix, dirHelp.absPath() + "/" + myJAM.workingDir, 0, "crcl_123_mixed");
                myJAM.startWaitingForMixerThread();
                myJAM.waitingForSaveWAVThread();

                preparePlayer(dirHelp.absPath()+"/" + myJAM.workingDir+ "/crcl_123_mixed.wav");
                filesToMix = null;

                nextCircle=4;
                paintRecButton.setColor(getResources().getColor(R.color.r4_color));
                textPaint.setColor(paint4.getColor());
                drawRecButton();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideAndShowRecButton();

                    }
                });


            }
            else if(timerI==(lineFrequency*4)){

                // Final ring. The four takes are mixed into circleJam, the name playCompleteMix
                // loads, and crcl_4 is still converted to WAV. No toggle is posted, so
                // allowRecording stays false and the centre spot now acts as PLAY.
                drawWaitButton();
                mT.cancel();
                mT.purge();
                myJAM.finishCircle(currentSoundRec);
                myJAM.startWaitingThread();

                filesToMix = new File[]{new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_1.pcm"), new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_2.pcm"), new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_3.pcm"), new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_4.pcm")};
                currentSoundRec.mixFiles(filesToMix, dirHelp.absPath() + "/" + myJAM.workingDir, 0, "circleJam");
                myJAM.startWaitingForMixerThread();
                myJAM.waitingForSaveWAVThread();

                currentSoundRec.PCMToWAV(dirHelp.absPath() + "/" + myJAM.workingDir + "/crcl_4.pcm",dirHelp.absPath() + "/" + myJAM.workingDir, "crcl_4");
                myJAM.waitingForPCMToWAVThread();

                nextCircle=5;
                // completeMixDir is relative to the helper's base path; saveButtonTouchListener
                // changes it after moving the folder.
                completeMixDir = myJAM.workingDir;
                playCompleteMix(completeMixDir);

                allowPlayCompleteMix = true;
                allowSaveCircle = true;

                // Removes the PCM takes and the partial mixes now that circleJam exists. The
                // crcl_1 to crcl_4 WAV files are not in the list.
                dirHelp.deleteFiles(dirHelp.absPath() + "/" + myJAM.workingDir, new String[]{"crcl_1.pcm","crcl_2.pcm","crcl_3.pcm","crcl_4.pcm","crcl_12_mixed.wav","crcl_123_mixed.wav"});

                drawPlayButton();
                drawSaveButton();

            }
        }
    }

    /**
     * A ring of radius 310·scaleFactor, just outside ring 1's outer edge at 300·scaleFactor.
     */
    private void drawDivider(){
        mCanvas.drawCircle(circleBitmapMarginL, circleBitmapMarginT, dividerRadius, dividerPaint);
        mLL.postInvalidate();

    }

    private void drawIcons(){

        mCanvas.drawBitmap(saveIcon, 200, 600, dividerPaint);

    }

    /**
     * Holds one jam's working folder plus the blocking wait helpers used between recording,
     * conversion and mixing. Each wait builds a Thread but calls run() directly, so the polling
     * loop executes on the caller's thread. Here that is drawingTask's Timer thread, and the call
     * returns only when the flag clears or the retry limit passes.
     */
    private class Jam{


        private SoundRecording soundRec;
        /**
         * tempFolder is the time-stamped folder name; workingDir is that folder relative to the
         * helper's base path.
         */
        private String tempFolder, circleName, timeFormat, workingDir;
        private waitForPlayerReady waitingForPlayerReadyThread;
        private Thread waitingThread, waitingForSaveWAVThread, waitingForPCMToWAVThread, waitingForMixerThread;

        /**
         * Creates the folder at once, so every startNewCircle, which builds a new Jam, makes a new
         * time-stamped folder.
         */
        Jam(){

            timeFormat = getString(R.string.TIME_FORMAT);
            circleName = getString(R.string.CIRCLE_NAME);
            tempFolder = dTime.dateTimeNow(timeFormat);
            workingDir = getString(R.string.app_folder_name)+"/"+getString(R.string.temp_folder_name)+"/"+tempFolder;

            dirHelp.createDirectory(getString(R.string.temp_folder_name)+"/"+tempFolder,1);
        }

        /**
         * The branch is chosen by nextCircle, not by the circle argument, which only names the
         * file. Ring 1 records with the currentSoundRec made in startNewCircle; later rings get a
         * fresh SoundRecording, which is then returned as the new currentSoundRec.
         */
        public SoundRecording recordCircle(int circle){


            if(nextCircle<5){

                if(nextCircle==1)
                    soundRec = currentSoundRec;
                else{
                    try{
                        if(soundRec != null)
                            soundRec = null;
                    } catch(NullPointerException e){

                    }
                    soundRec = new SoundRecording();
                }
                // drawingTask later reads crcl_N.pcm from workingDir, so CIRCLE_NAME and the
                // recorder's file naming must produce those names.
                soundRec.defineRecordingFile(circleName+"_"+circle, dirHelp.absPath()+"/"+workingDir);
                soundRec.startRecording(getActivity());

                // From ring 2 on, the mix prepared at the end of the previous ring plays during
                // recording, so the new take can follow it. If preparation failed, playerReady is
                // 0 and recording goes ahead without playback.
                if(nextCircle!=1&&playerReady==1)
                    mp.start();
                return soundRec;
            }
            else{
                soundRec = new SoundRecording();
                filesToMix = new File[]{new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_1.pcm"), new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_2.pcm"), new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_3.pcm"), new File(dirHelp.absPath()+"/"+ myJAM.workingDir+"/crcl_4.pcm")};
                currentSoundRec.mixFiles(filesToMix, dirHelp.absPath() + "/" + myJAM.workingDir, 0, "circleJam");
                startWaitingForMixerThread();
                waitingForSaveWAVThread();
                filesToMix = null;
                return soundRec;
            }
        }

        /**
         * Always returns false. Resetting mp returns it to idle, so preparePlayer can set a new
         * data source.
         */
        public boolean finishCircle(SoundRecording soundRec){

            soundRec.stopRecording();

            if(mp!=null){
                mp.reset();
                playerReady = 0;
            }

            return false;
        }

        /**
         * Polls every 100 ms for status 2 from the recorder, at most 15 times (about 1.5 s). sleep
         * is static, so calling it through waitingThread pauses the current thread. An interrupt
         * ends the loop by jumping the counter to its limit.
         */
        public void startWaitingThread(){

            if(waitingThread != null)
                waitingThread = null;

            waitingThread = new Thread() {

                public void run() {

                    for (int counter = 0; soundRec.getStatus() != 2&&counter<15; counter++) {
                        try {
                            waitingThread.sleep(100, 0);

                        } catch (InterruptedException e) {
                            counter = 15;
                        }
                    }
                }
            };
            waitingThread.run();
        }

        /**
         * The same polling on the mixer flag, at most 30 times (about 3 s).
         */
        public void startWaitingForMixerThread(){

            if(waitingForMixerThread != null)
                waitingForMixerThread = null;

            waitingForMixerThread = new Thread() {

                public void run() {

                    for (int counter = 0; soundRec.getMixerState()&&counter<30; counter++) {
                        try {
                            waitingThread.sleep(100, 0);

                        } catch (InterruptedException e) {
                            counter = 30;
                        }
                    }
                }
            };
            waitingForMixerThread.run();


        }
        /**
         * At most 40 polls (about 4 s) while the save flag stays true.
         */
        public void waitingForSaveWAVThread(){

            if(waitingForSaveWAVThread != null)
                waitingForSaveWAVThread = null;

            waitingForSaveWAVThread = new Thread() {

                public void run() {

                    for (int counter = 0; soundRec.getSaveWAVState()&&counter<40; counter++) {
                        try {
                            waitingThread.sleep(100, 0);

                        } catch (InterruptedException e) {
                            counter = 40;
                        }
                    }
                }
            };
            waitingForSaveWAVThread.run();

        }
        /**
         * At most 25 polls (about 2.5 s) while the conversion flag stays true.
         */
        public void waitingForPCMToWAVThread(){

            if(waitingForPCMToWAVThread != null)
                waitingForPCMToWAVThread = null;

            waitingForPCMToWAVThread = new Thread() {

                public void run() {

                    for (int counter = 0; soundRec.getPCMToWAVState()&&counter<25; counter++) {
                        try {
                            waitingThread.sleep(100, 0);

                        } catch (InterruptedException e) {
                            counter = 25;
                        }
                    }
                }
            };
            waitingForPCMToWAVThread.run();

        }

        public void waitingForPlayerReadyThread(){

            if(waitingForPlayerReadyThread != null)
                waitingForPlayerReadyThread = null;
            waitingForPlayerReadyThread = new waitForPlayerReady();
            waitingForPlayerReadyThread.run();

        }

        public class waitForPlayerReady implements Runnable {

            public void run(){
                while (playerReady==0) {
                }
            }

        }
        public class waitForWav implements Runnable {

            public void run(){
                while(soundRec.getStatus()!=2){

                }
            }
        }

    }
    private int getDisplayWidth(){

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        return display.getWidth();

    }
    /**
     * densityDpi, for example 320 or 480; init divides it by 320 to scale all the geometry.
     */
    private int getDisplayDensity(){

        return getActivity().getResources().getDisplayMetrics().densityDpi;
    }
    /**
     * Builds everything that depends on resources and display density. All sizes are designed for
     * 320 dpi and multiplied by scaleFactor. For example, densityDpi 480 gives 1.5, so
     * recButtonRadius is round(127.5) = 128 and the circle bitmap is 960×1200. This must run
     * before startNewCircle, which uses the canvases, paints and timer created here.
     */
    private void init() {

        dirHelp = new DirectoryHelper(getString(R.string.app_folder_name));
        dTime = new DataAndTimeHelper();
        currentSoundRec = new SoundRecording();
        allowNewButton = false;
        mT = new Timer();

        defaultDensity = 320;
        // An int dpi divided by a double, so the ratio keeps its fraction.
        scaleFactor = getDisplayDensity()/defaultDensity;

        recButtonRadius = (int) Math.round(85*scaleFactor);
        menuButtonRadius = (int) Math.round(80*scaleFactor);
        deleteButtonRadius = (int) Math.round(95*scaleFactor);


        newButtonLeftMargin = (int) Math.round(100*scaleFactor);
        saveButtonLeftMargin = (int) Math.round(300*scaleFactor);
        dirButtonLeftMargin = (int) Math.round(500*scaleFactor);
        menuButtonsMarginTop = (int) Math.round(95*scaleFactor);

        circleSectorLength = (int) Math.round(45*scaleFactor);
        r1 = (int) Math.round(300*scaleFactor);
        r2 = (int) Math.round(250*scaleFactor);
        r3 = (int) Math.round(200*scaleFactor);
        r4 = (int) Math.round(150*scaleFactor);
        r5 = (int) Math.round(100*scaleFactor);
        iconsWH = (int) Math.round(60*scaleFactor);
        saveIcon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_save_white_24dp);
        circleBitmapH = (int) Math.round(800*scaleFactor);
        circleBitmapW = (int) Math.round(640*scaleFactor);
        // Half the bitmap width, so the circle is centred horizontally: 320 at scaleFactor 1.
        circleBitmapMarginL = circleBitmapW/2;
        circleBitmapMarginT = (int) Math.round(340*scaleFactor);
        dividerRadius = (int) Math.round(310*scaleFactor);


        fontSize = 40;
        fontSize = (int) Math.round(fontSize*scaleFactor);
        textMargin = (int) Math.round(112*scaleFactor);
        textMarginRecButton = (int) Math.round(353*scaleFactor);
        completeMixDir = "";
        nextCircle = 1;

        drawSpeed = 250;
        lineFrequency = 60;
        // The ring paints use this width minus 0, 1, 2 and 3, so at scaleFactor 1 the rings are 4,
        // 3, 2 and 1 pixels wide, thinning inward.
        strokeWidth = (int) Math.round(4*scaleFactor);
        round2 = false;
        allowRecording = true;
        allowPlayCompleteMix = false;
        allowSaveCircle = false;


        paint1 = new Paint(); paint2 = new Paint(); paint3 = new Paint(); paint4 = new Paint(); paint5 = new Paint(); paintRecButton = new Paint(); paintDelete = new Paint(); textPaint = new Paint(); paintPlayButton = new Paint();dividerPaint = new Paint();
        stroke1Paint = new Paint(); stroke2Paint = new Paint(); stroke3Paint = new Paint(); stroke4Paint = new Paint(); stroke5Paint = new Paint();  neutralTextPaint = new Paint();

        paint1.setColor(getResources().getColor(R.color.r1_color)); paint2.setColor(getResources().getColor(R.color.r2_color)); paint3.setColor(getResources().getColor(R.color.r3_color)); paint4.setColor(getResources().getColor(R.color.r4_color)); paint5.setColor(getResources().getColor(R.color.r5_color));
        paintRecButton.setColor(getResources().getColor(R.color.r1_color)); paintDelete.setColor(getResources().getColor(R.color.deleteColor)); textPaint.setColor(getResources().getColor(R.color.textColor)); neutralTextPaint.setColor(getResources().getColor(R.color.neutralTextColor)); paintPlayButton.setColor(getResources().getColor(R.color.dividerColor)); dividerPaint.setColor(getResources().getColor(R.color.dividerColor));
        stroke1Paint.setColor(paint1.getColor()); stroke2Paint.setColor(paint2.getColor()); stroke3Paint.setColor(paint3.getColor()); stroke4Paint.setColor(paint4.getColor()); stroke5Paint.setColor(paint5.getColor());

        stroke1Paint.setFlags(Paint.ANTI_ALIAS_FLAG); stroke2Paint.setFlags(Paint.ANTI_ALIAS_FLAG); stroke3Paint.setFlags(Paint.ANTI_ALIAS_FLAG); stroke4Paint.setFlags(Paint.ANTI_ALIAS_FLAG); stroke5Paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        stroke1Paint.setStyle(Paint.Style.STROKE); stroke2Paint.setStyle(Paint.Style.STROKE); stroke3Paint.setStyle(Paint.Style.STROKE); stroke4Paint.setStyle(Paint.Style.STROKE); stroke5Paint.setStyle(Paint.Style.STROKE);
        stroke1Paint.setStrokeWidth(5); stroke2Paint.setStrokeWidth(5); stroke3Paint.setStrokeWidth(5); stroke4Paint.setStrokeWidth(5); stroke5Paint.setStrokeWidth(5);

        paint1.setFlags(Paint.ANTI_ALIAS_FLAG);  paint2.setFlags(Paint.ANTI_ALIAS_FLAG); paint3.setFlags(Paint.ANTI_ALIAS_FLAG); paint4.setFlags(Paint.ANTI_ALIAS_FLAG); paint5.setFlags(Paint.ANTI_ALIAS_FLAG); paintRecButton.setFlags(Paint.ANTI_ALIAS_FLAG);
        paintRecButton.setStyle(Paint.Style.STROKE); paintRecButton.setStrokeWidth((int) Math.round(10*scaleFactor));
        paintPlayButton.setStyle(Paint.Style.STROKE);paintPlayButton.setStrokeWidth((int) Math.round(10*scaleFactor));
        paintDelete.setFlags(Paint.ANTI_ALIAS_FLAG);textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);neutralTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG); paintPlayButton.setFlags(Paint.ANTI_ALIAS_FLAG); dividerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth(strokeWidth); paint2.setStrokeWidth(strokeWidth-1); paint3.setStrokeWidth(strokeWidth-2); paint4.setStrokeWidth(strokeWidth-3); paint5.setStrokeWidth(strokeWidth-3); paintDelete.setStrokeWidth(strokeWidth*2);
        dividerPaint.setStrokeWidth((int) Math.round(10*scaleFactor));

        textPaint.setTextSize(fontSize); textPaint.setTypeface(Typeface.SANS_SERIF); neutralTextPaint.setTextSize(fontSize); neutralTextPaint.setTypeface(Typeface.SANS_SERIF);

        filesToMix = null;

        // The listeners must be attached to every new player; startNewCircle repeats these calls
        // whenever it replaces mp.
        mp = new MediaPlayer();
        mp.setOnPreparedListener(playerListener);
        mp.setOnCompletionListener(playerCompletionListener);

        mPaint = new Paint();
        mPaintBG = new Paint();
        mPaintBG.setColor(Color.parseColor("#866254"));
        mPaint.setColor(Color.parseColor("#579867"));
        // The circle and the centre button are painted into this bitmap, which is set as the
        // layout's background. Later draws on mCanvas show after postInvalidate.
        mBitMap = Bitmap.createBitmap(circleBitmapW, circleBitmapH, Bitmap.Config.ARGB_8888);

        mCanvas = new Canvas(mBitMap);

        mBMDrawable = new BitmapDrawable(this.getResources(), mBitMap);
        mLL.setBackgroundDrawable(mBMDrawable);

        // The bottom bar is 600×195 at scaleFactor 1. Button centres at x 100, 300 and 500 and y
        // 95, with 95-pixel discs, fit inside it.
        mBitMapBottom = Bitmap.createBitmap((int) Math.round(600*scaleFactor), (int) Math.round(195*scaleFactor), Bitmap.Config.ARGB_8888);
        mCanvasBottom = new Canvas(mBitMapBottom);

        mBMDrawableBottom = new BitmapDrawable(this.getResources(), mBitMapBottom);
        bottomLL.setBackgroundDrawable(mBMDrawableBottom);

        // Only REC and DIR are shown at first; NEW appears when ring 1 starts and SAVE after ring
        // 4.
        drawRecButton();
        drawDirButton();


    }

    /**
     * Resets to an empty jam at ring 1. The timer is cancelled but not recreated;
     * recButtonTouchListener makes a new one when scheduling on the cancelled one fails. The old
     * recorder is stopped and dropped, and the player is released and recreated with its
     * listeners. A new Jam creates a new working folder, while the previous folder stays on disk.
     */
    private void startNewCircle(){

        mT.cancel();
        mT.purge();
        roundR = 0.00;
        timerI = 0;
        // CLEAR wipes the whole circle bitmap to transparent, including the centre button, which
        // is redrawn below.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        allowPlayCompleteMix = false;
        allowRecording = true;
        nextCircle = 1;
        textPaint.setColor(paint1.getColor());

        if(currentSoundRec != null){

            currentSoundRec.stopRecording();
            currentSoundRec = null;
        }
        if(mp!=null){

            mp.release();
            mp = new MediaPlayer();
            mp.setOnPreparedListener(playerListener);
            mp.setOnCompletionListener(playerCompletionListener);
        }else if(mp==null){
            mp = new MediaPlayer();
            mp.setOnPreparedListener(playerListener);
            mp.setOnCompletionListener(playerCompletionListener);
        }

        currentSoundRec = new SoundRecording();

        filesToMix = null;

        if(myJAM!=null)
            myJAM = null;
        myJAM = new Jam();

        paintRecButton.setColor(paint1.getColor());
        // SAVE and NEW are erased from the bottom bar; DIR stays as drawn in init.
        hideButton(mCanvasBottom, saveButtonLeftMargin, menuButtonsMarginTop, deleteButtonRadius);
        allowNewButton = false;
        hideButton(mCanvasBottom, newButtonLeftMargin, menuButtonsMarginTop, deleteButtonRadius);
        drawRecButton();
        drawDivider();

    }


}
