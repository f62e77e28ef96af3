/*
 * Plays a video from a URL or an asset file descriptor onto a SurfaceView, with a seek bar, a
 * play/pause image and labels for elapsed and total time. The player exists only while the surface
 * does. surfaceCreated builds a MediaPlayer, attaches listeners and posts the data-source setup
 * and asynchronous prepare. preparedListener then records the duration, sizes the seek bar, starts
 * playback and begins a 500 ms progress loop, and surfaceDestroyed or destroyVideo releases the
 * player. A source passed to setUrl or setVideoId is read when the posted setup runs, and a URL
 * wins if both are set. A parent fragment, activity or context implementing MyVideoListener is
 * told when the view exists, when the video is prepared and when it ends.
 */
package com.norlarel.brandcreator.Fragments;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norlarel.brandcreator.R;

public class MyMediaPlayer extends Fragment  implements SurfaceHolder.Callback {

    private static final String ARG1 = "arg1";
    private static final String ARG2 = "arg2";

    /**
     * Looping and controls flags are kept so that values set before the player or view exist are
     * applied in surfaceCreated.
     */
    boolean bIsLooping        = false;
    boolean isVideoPrepared       = false;
    boolean bIsDisableControls = false;

    /**
     * Duration in milliseconds, 0 until prepared; it also becomes the seek bar's max.
     */
    private int iVideoDuration                  = 0;
    private String strVideoUrl                  = null;
    private AssetFileDescriptor csVideoFileDescriptor = null;

    private SeekBar csVideoSeekBar                = null;
    private ImageView csVideoPlayPause            = null;
    private TextView csVideoDurationTxt           = null;
    private TextView csVideoDuration1Txt          = null;

    private SurfaceView csSurfaceView             = null;
    private MyVideoListener csListener            = null;
    private MediaPlayer csMediaPlayer             = null;


    public MyMediaPlayer() {
        // Required empty public constructor
    }


    public static MyMediaPlayer newInstance(String param1, String param2) {
        MyMediaPlayer fragment = new MyMediaPlayer();
        Bundle args = new Bundle();
        args.putString(ARG1, param1);
        args.putString(ARG2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The listener is looked up in order: parent fragment, then activity, then context. The first
     * one implementing MyVideoListener is kept.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // called first from fragment if parent fragment exist
        Fragment fragment = getParentFragment();
        if(fragment != null && fragment instanceof MyVideoListener){
            csListener = (MyVideoListener) fragment;
        }
        // called second from activity if fragment is called from activity
        else if(getActivity() instanceof MyVideoListener) {
            csListener = (MyVideoListener) getActivity();
        }
        // otherwise fall back to the attached context
        else if(context instanceof MyVideoListener){
            csListener = (MyVideoListener) context;
        }
    }

    /**
     * Releasing the player and clearing the listener on detach keeps callbacks from reaching a
     * host that is gone.
     */
    @Override
    public void onDetach() {

        super.onDetach();
        destroyVideo();
        csListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.mediaplayer_design, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound before the listener is told, so setters the host calls from
        // mediaPlayerViewCreated, such as isDisableControls, find them.
        getViewResources();
        if(csListener != null){

            csListener.mediaPlayerViewCreated();
        }
    }

    private void getViewResources(){

        csSurfaceView = (SurfaceView) getView().findViewById(R.id.MediaPlayer_surfaceView);
        csVideoSeekBar        = (SeekBar) getView().findViewById(R.id.MediaPlayer_seekBar);
        csVideoPlayPause      = (ImageView) getView().findViewById(R.id.MediaPlayer_videoPlayPauseImg);
        csVideoDurationTxt    = (TextView) getView().findViewById(R.id.MediaPlayer_videoDurationTxt);
        csVideoDuration1Txt   = (TextView) getView().findViewById(R.id.MediaPlayer_videoDuration1Txt);

        // Player creation is driven from these surface callbacks rather than from the fragment
        // lifecycle.
        csSurfaceView.getHolder().addCallback(this);
    }

    /**
     * The icon changes even when no player exists yet.
     */
    public void pauseVideo(){

        csVideoPlayPause.setImageResource(R.drawable.play_symbol);
        if(csMediaPlayer != null && csMediaPlayer.isPlaying()){
            csMediaPlayer.pause();
        }
    }

    public void resumeVideo(){

        csVideoPlayPause.setImageResource(R.drawable.pause_symbol);
        if(csMediaPlayer != null && !csMediaPlayer.isPlaying()){
            csMediaPlayer.start();
        }
    }

    public int getVideoDuration(){

        return iVideoDuration;
    }

    public void setUrl(String videoUrl){

        System.out.print("---> video playing by this url : " + videoUrl);
        strVideoUrl = videoUrl;
    }

    public void setVideoId(AssetFileDescriptor videoFileDescriptor){

        csVideoFileDescriptor = videoFileDescriptor;
    }

    /**
     * Applies to the view at once if it exists; otherwise surfaceCreated reapplies the stored
     * flag.
     */
    public void isDisableControls(boolean isDisable){

        bIsDisableControls = isDisable;
        if(getView() != null) {

            if(bIsDisableControls){
                getView().findViewById(R.id.MediaPlayer_videoSeekBarLay).setVisibility(View.GONE);
            }
            else {
                getView().findViewById(R.id.MediaPlayer_videoSeekBarLay).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stored as well as applied, so a player created later in surfaceCreated gets the same
     * setting.
     */
    public void setLooping(boolean isLooping){

        bIsLooping = isLooping;
        if(csMediaPlayer != null) {
            csMediaPlayer.setLooping(isLooping);
        }
    }

    public interface MyVideoListener{

        void mediaPlayerViewCreated();
        void videoPrepared();
        void videoReachEnd();
    }

    Handler videoPrepareHandler                 = new Handler();
    /**
     * Any exception, for example from an unreachable source, is only printed, so the prepared
     * listener never fires and playback stays stopped.
     */
    Runnable videoPrepareRunnable               = new Runnable() {

        @Override
        public void run() {
            try {
                if(strVideoUrl != null){

                    csMediaPlayer.setDataSource(strVideoUrl);
                }
                else if(csVideoFileDescriptor != null) {

                    csMediaPlayer.setDataSource(csVideoFileDescriptor.getFileDescriptor(), csVideoFileDescriptor.getStartOffset(), csVideoFileDescriptor.getLength());
                }

                csMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Progress is in milliseconds because the max is the duration. Touching pauses the video, and
     * releasing seeks to the chosen position and starts playback whatever the previous state was.
     */
    public SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            csMediaPlayer.seekTo(seekBar.getProgress());
            csMediaPlayer.start();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            if(csMediaPlayer != null && csMediaPlayer.isPlaying()) {

                csMediaPlayer.pause();
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }
    };

    /**
     * Does nothing until a player exists, and toggles based on the player's real state rather than
     * the icon.
     */
    public View.OnClickListener playPauseClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if(csMediaPlayer != null){

                if(csMediaPlayer.isPlaying()){
                    pauseVideo();
                }
                else {
                    resumeVideo();
                }
            }
        }
    };

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            if(csListener != null){

                csListener.videoReachEnd();
            }
        }
    };

    /**
     * The progress loop starts and the duration is read before the listener is notified; then the
     * seek bar and labels are set and playback starts. The null check covers a player released
     * while preparing.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if(csMediaPlayer != null) {

                repeatVideoTimer();
                iVideoDuration = csMediaPlayer.getDuration();

                if(csListener != null){

                    csListener.videoPrepared();
                }
                else {
                    System.out.print("---> video prepared listener null");
                }
                isVideoPrepared = true;
                csVideoSeekBar.setMax(iVideoDuration);
                // getTimeString(0) gives "00:00:00", so elapsed time starts at zero.
                csVideoDurationTxt.setText(getTimeString(0));
                csVideoDuration1Txt.setText(getTimeString(csMediaPlayer.getDuration()));
                csVideoPlayPause.setImageResource(R.drawable.pause_symbol);
                mp.start();

                System.out.print("---> video prepared started play");
            }
        }
    };

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // A fresh player is made each time the surface appears, since surfaceDestroyed releases
        // the previous one.
        csMediaPlayer = new MediaPlayer();

        csMediaPlayer.setLooping(bIsLooping);
        csMediaPlayer.setOnPreparedListener(preparedListener);
        csMediaPlayer.setOnCompletionListener(completionListener);
        csMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        csVideoSeekBar.setOnSeekBarChangeListener(seekBarChanged);
        csVideoPlayPause.setOnClickListener(playPauseClick);

        // A 0 ms post still runs after this method returns, so setDisplay below is done before the
        // data source is set and prepared.
        videoPrepareHandler.postDelayed(videoPrepareRunnable, 0);

        isDisableControls(bIsDisableControls);

        if (csMediaPlayer != null) {
            csMediaPlayer.setDisplay(holder);
            csMediaPlayer.setScreenOnWhilePlaying(true);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surfaceCreated makes a new player when the surface comes back
        if (csMediaPlayer != null) {
            csMediaPlayer.release();
            csMediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reschedules itself: each pass sets the seek bar to the current position and posts another
     * pass 500 ms later, which updates the elapsed label and repeats. The loop stops once the
     * player, seek bar or label is null, for example after a release nulls csMediaPlayer.
     */
    public void repeatVideoTimer(){

        if (csMediaPlayer != null && csVideoSeekBar != null && csVideoDurationTxt != null) {

            csVideoSeekBar.setProgress(csMediaPlayer.getCurrentPosition());

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (csVideoDurationTxt != null && csMediaPlayer != null) {

                        csVideoDurationTxt.setText(getTimeString(csMediaPlayer.getCurrentPosition()));
                    }

                    repeatVideoTimer();
                }
            }, 500);
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. For 3,725,000 ms: 1 hour, leaving
     * 125,000 ms, which is 2 minutes and 5,000 ms, which is 5 seconds, giving "01:02:05". Hours
     * are not wrapped.
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        buf
                .append(String.format("%02d", hours))
                .append(":")
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

    /**
     * Clears the listener first so no completion callback reaches the host during teardown. The
     * player is stopped only if playing, then reset and released; a second call finds it null and
     * does nothing.
     */
    public void destroyVideo(){

        csListener = null;
        if (csMediaPlayer != null) {

            if (csMediaPlayer.isPlaying()) {

                csMediaPlayer.stop();
            }

            csMediaPlayer.reset();
            csMediaPlayer.release();
            csMediaPlayer = null;
        }

    }
}
