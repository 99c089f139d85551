/*
 * Plays scheduled video programmes in step with a shared clock by swapping between two full-screen
 * containers, so one can load the next programme while the other is on screen. Callers pass
 * prepareOrPlay a programme index, schedule and end ticks and a JSON array of video regions. The
 * free container builds one player per region and is either shown at once or kept hidden until
 * play() or an exact alarm broadcast switches to it. When playback starts, each player seeks to
 * the time elapsed since its schedule tick, so a late start joins mid-stream. init() must run
 * before an alarm can fire, and unInit() stops the debug ticker, the alarm and the receiver.
 * Anchor mode adds outlines, per-player timing text and a status line refreshed once a second.
 */
package com.bg.ipcrenderer2;

import static com.bg.ipcrenderer2.TimeUtil.g_TimeUtil;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen host for two ViewContainers, vc1 and vc2. A container whose playIndex is -1 is free.
 * prepareOrPlay always builds into a free container when vc1 is free; otherwise it rebuilds vc2.
 */
public class CustomViewFrame_sync extends FrameLayout {
    private final Logger log4android = Logger.getLogger(CustomViewFrame.class);
    protected static final String TAG = "CustomViewFrame";
    /**
     * Not final: initBroadcastReceiver prefixes it with the package name, and both the receiver's
     * action check and the PendingIntent read the prefixed value afterwards.
     */
    private static String ALARM_ACTION_TIMER = ".actionplay.timer";
    /**
     * Minimum delay in milliseconds before an alarm is armed. A prepare scheduled 5000 ms away or
     * less arms no alarm.
     */
    private static final int TIMER_INTERVAL = 5000;
    /**
     * Handler on the thread that constructs the view, which is also the thread that runs the debug
     * ticker.
     */
    private Handler handler = new Handler();
    /**
     * Debug ticker: each run refreshes every player's timing text and then reposts itself one
     * second later, so it repeats until stopRunnable removes it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            doRunnable();
            handler.postDelayed(runnable, 1000);
        }
    };
    private Activity activity;
    private BroadcastReceiver receiver = null;
    private AlarmManager alarmManager = null;
    private PendingIntent pendingIntent = null;
    /**
     * Index waiting for the alarm; -1 means no alarm-driven switch is pending. It is paired with
     * scheduleTime and endTime, which bound the window in which the alarm may still start it.
     */
    private int preparePlayIndex = -1;
    private long scheduleTime = -1;
    private long endTime = -1;
    /**
     * Index last played or shown now. updateTextInfo uses it to find which container is live.
     */
    private int currentPlayIndex = -1;
    private ViewContainer vc1 = null;
    private ViewContainer vc2 = null;
    private TextView textViewInfo = null;
    /**
     * While true, play() does nothing. blackScreen sets it, and the next prepareOrPlay clears it.
     */
    private boolean isBlackScreen = false;


    /**
     * Anchor (debug) mode. It gates the ticker, the status line, the per-player overlays and the
     * recording of ready and start times.
     */
    private boolean bAnchor = false;
    /**
     * Shared volume from 0 to 1, read by every player when it is created, on prepare or play, and
     * on updateVolume.
     */
    private float mVolume = 1.0f;

    /**
     * Placement of both containers on screen. These values are used for layout and for off-screen
     * hiding when isUseVisible is false.
     */
    int mMarginLeft =0;
    int mMarginTop =0;
    int mScreenWidth = 0;
    int mScreenHeight = 0;

    /**
     * true: containers are hidden through visibility. false: they are moved off screen with
     * negative margins instead.
     */
    private boolean isUseVisible = true;
    /**
     * true defers applying a player's video layout until tryPlay and seeks a
     * prepared-but-not-played player back to 0. false applies the layout as soon as the player is
     * prepared.
     */
    private boolean useSeek = true;

    /**
     * Building the view also adds it to the activity's content (see initView), so construction
     * alone puts it on screen. init() must still be called before any alarm is delivered.
     */
    public CustomViewFrame_sync(Activity activity) {
        super(activity);
        this.activity = activity;
        initView();
    }


    /**
     * Removes any pending run first, so repeated calls never stack tickers. Outside anchor mode it
     * only stops the ticker.
     */
    private void startRunnable(){
        stopRunnable();
        if(!bAnchor){
            return;
        }
        handler.postDelayed(runnable, 1000);
    }

    private void stopRunnable(){
            handler.removeCallbacks(runnable);
    }

    private void doRunnable(){
        updateDbgInfo();
    }

    /**
     * Registers for a package-specific action, so only this app's alarm broadcast reaches the
     * receiver. It then creates a single broadcast PendingIntent with request code 0, which every
     * alarm reuses.
     */
    private void initBroadcastReceiver() {
        receiver = new AlarmBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        String packagename = activity.getApplication().getPackageName();
        ALARM_ACTION_TIMER = packagename + ".actionplay.timer";
        filter.addAction(ALARM_ACTION_TIMER);
        activity.registerReceiver(receiver, filter);
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // One PendingIntent shared by all alarms: arming an alarm with it again replaces any
        // earlier alarm rather than adding a second one.
        pendingIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ALARM_ACTION_TIMER), 0);
        Log.d(TAG, "initBroadcastReceiver");
    }

    /**
     * Must follow initBroadcastReceiver on the same activity. Unregistering a receiver that is not
     * registered throws.
     */
    private void unInitBroadcastReceiver() {
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
        Log.d(TAG, "unInitBroadcastReceiver");
    }

    /**
     * delay is in milliseconds on the elapsed-realtime clock, and the alarm wakes the device. The
     * branches pick the most exact call the platform offers: on API 23 and up the alarm also fires
     * in idle (Doze) mode, on 19 to 22 it is exact, and older versions use plain set.
     */
    private void startAlarmContext(long delay) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
        }
        Log.d(TAG, "initAlarmContext");
    }

    /**
     * If init() never ran, pendingIntent is null and nothing is cancelled.
     */
    private void cancelAlarmContext() {
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
        Log.d(TAG, "uninitAlarmContext");
    }

    /**
     * Runs once per alarm. It starts the pending index only if the clock is inside [scheduleTime,
     * endTime), then clears the pending index either way, so a late or duplicate broadcast cannot
     * play it twice. Example: schedule 10000, end 70000, alarm arrives at 10040 → plays; arrives
     * at 70000 → skipped.
     */
    private void timerAction(Context context, Intent intent) {
        if (preparePlayIndex == -1) {
            return;
        }

        long now = g_TimeUtil.getNowTick();
        if (now >= scheduleTime && now < endTime)//!!! 容错
        {
            play(preparePlayIndex);
        }

        preparePlayIndex = -1;
    }

    /**
     * Records the pending index and its window, then arms an exact alarm only if the start is more
     * than TIMER_INTERVAL away. Example: schedule 20000, now 12000 → delay 8000, alarm in 8000 ms.
     * If delay is 3000 or negative, no alarm is armed and the hidden container waits for play().
     */
    private void tryStartAppTimer(int playIndex, long scheduleTime, long endTime) {
        this.preparePlayIndex = playIndex;
        this.scheduleTime = scheduleTime;
        this.endTime = endTime;
        long now = g_TimeUtil.getNowTick();
        long delay = this.scheduleTime - now;
        if(delay>TIMER_INTERVAL){
            startAlarmContext(delay);//--有延时
        }

    }

    /**
     * Filters on the action because the receiver is registered with an IntentFilter whose action
     * string can change. Intents with any other action are ignored.
     */
    private class AlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ALARM_ACTION_TIMER.equals(intent.getAction())) {
                timerAction(context, intent);
            }
        }
    }

    public void init() {
        initBroadcastReceiver();
    }

    /**
     * Order: the ticker stops first, then the pending alarm is cancelled, so no broadcast is
     * queued when the receiver is unregistered last.
     */
    public void unInit() {
        stopRunnable();
        cancelAlarmContext();
        unInitBroadcastReceiver();
    }

    /**
     * Builds the free container for playIndex from attach (a JSON array of regions with x, y,
     * width, height and attach keys). Example sequence: play 3 → vc1=3; prepare 4 → vc1 busy, so
     * vc2=4, hidden; play(4) shows vc2 and frees vc1; prepare 5 → vc1=5. Screen size is stored
     * every call, but containers are re-laid out only when the margins change.
     */
    public void prepareOrPlay(int playIndex, int marginLeft,int marginTop,int screenWidth, int screenHeight,long scheduleTime, long endTime, boolean isPlay, JSONArray attach) {
        Log.v(TAG, "prepareOrPlay:" + playIndex + (isPlay ? "-play" : "-prepare"));
        log4android.debug( "prepareOrPlay:" + playIndex + (isPlay ? "-play" : "-prepare"));

        // A new schedule cancels black-screen mode, so later play() calls work again.
        isBlackScreen = false;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        if(mMarginLeft!=marginLeft || mMarginTop!=marginTop) {
            mMarginLeft = marginLeft;
            mMarginTop = marginTop;
            _adjustViewContainer(vc1);
            _adjustViewContainer(vc2);
        }

        // vc1 is preferred when free. If both are busy, vc2 is rebuilt, and build() releases
        // whatever it held first.
        ViewContainer curr = (vc1.getPlayIndex()==-1) ? vc1:vc2;
        ViewContainer other = (curr==vc1) ? vc2:vc1;

        curr.build(playIndex, scheduleTime, isPlay, attach);

        // Play now: show the new container and release the old one. Prepare only: keep showing the
        // other container and hide the one being loaded until play() or the alarm switches to it.
        if (isPlay) {
            this.currentPlayIndex = playIndex;
            showViewContainer(curr);
            hideViewContainer(other);
            other.release();
            // Only starts the ticker in anchor mode; startRunnable returns early otherwise.
            startRunnable();
        } else {
            // Overwrites any earlier pending index, and arming the alarm replaces any earlier
            // alarm, so only the latest prepare can be triggered by the alarm.
            tryStartAppTimer(playIndex, scheduleTime, endTime);
            showViewContainer(other);
            hideViewContainer(curr);
        }

        //-恢复文字
        if(bAnchor){
            updateTextInfo();
        }
    }

    /**
     * Switches to the container already built for playIndex: shows it, starts every player in it,
     * then hides and releases the other one. If neither container holds that index, nothing
     * changes on screen, but currentPlayIndex is still updated because it is set before the
     * lookup.
     */
    public void play(int playIndex) {

        if (isBlackScreen) {
            return;
        }

        //播放的
        this.currentPlayIndex = playIndex;
        ViewContainer curr = null;
        ViewContainer other = null;
        if (vc1.getPlayIndex() == playIndex) {
            curr = vc1;
            other = vc2;
        } else if (vc2.getPlayIndex() == playIndex) {
            curr = vc2;
            other = vc1;
        } else {
            return;
        }
        showViewContainer(curr);
        curr.play();
        hideViewContainer(other);
        other.release();

        if(bAnchor){
            startRunnable();
        }

        if(bAnchor){
            updateTextInfo();
        }
    }

    /**
     * Frees only the container holding playIndex. Its playIndex becomes -1, so the next
     * prepareOrPlay can reuse it.
     */
    public void release(int playIndex) {
        ViewContainer container = null;
        if (vc1.getPlayIndex() == playIndex) {
            container = vc1;
        } else if (vc2.getPlayIndex() == playIndex) {
            container = vc2;
        } else {
            return;
        }
        hideViewContainer(container);
        container.release();
    }

    /**
     * Both containers are emptied whatever the value of on. The flag only decides whether play()
     * is blocked until the next prepareOrPlay.
     */
    public void blackScreen(boolean on) {
        this.isBlackScreen = on;
        hideViewContainer(vc1);
        vc1.release();
        hideViewContainer(vc2);
        vc2.release();
    }

    /**
     * Same teardown as blackScreen but leaves isBlackScreen unchanged. Any pending alarm index
     * stays set, yet play() finds no container for it.
     */
    public void clear() {
        hideViewContainer(vc1);
        vc1.release();
        hideViewContainer(vc2);
        vc2.release();
    }

    /**
     * Shows or hides the status line and every player's debug overlay. The once-a-second ticker is
     * not started here; it starts on the next play.
     */
    public void toggleAnchor(boolean bAnchor) {
        this.bAnchor = bAnchor;
        textViewInfo.setVisibility(bAnchor ? View.VISIBLE:View.INVISIBLE);
        vc1.showDbgView();
        vc2.showDbgView();
    }

    /**
     * Converts a percentage into the shared 0..1 volume and pushes it to every player in both
     * containers. Example: 150 → 1.5 → clamped to 1.0; 40 → 0.4. Only the upper bound is clamped.
     */
    public void updateVideoVolume(int percent){
        mVolume = (float)percent/100.0f;
        if(mVolume>1)mVolume = 1;
        Log.d(TAG, "updateVideoVolume:"+percent+"->"+mVolume);
        log4android.info( "updateVideoVolume:"+percent+"->"+mVolume);

        vc1.updateVolume();
        vc2.updateVolume();
    }


    public void updateDbgInfo() {
        vc1.updateDbgInfo();
        vc2.updateDbgInfo();
    }

    /**
     * Child order is the drawing order: vc2 above vc1 when both are visible, and the status line
     * at the bottom above both.
     */
    private void initView() {
        this.setKeepScreenOn(true);
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        vc1 = buildViewContainer("vc1");
        vc2 = buildViewContainer("vc2");
        this.addView(vc1);
        this.addView(vc2);

        textViewInfo = new TextView(activity);
        textViewInfo.setVisibility(View.INVISIBLE);
        textViewInfo.setText("textInfo...");
        textViewInfo.setBackgroundColor(Color.argb(200, 0, 0, 0));
        textViewInfo.setTextColor(Color.argb(255, 255, 255, 255));
        FrameLayout.LayoutParams lytText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lytText.gravity = Gravity.BOTTOM;
        textViewInfo.setLayoutParams(lytText);
        this.addView(textViewInfo);


        //!!! 强行place在最顶层
        WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
        // Copies the activity window's attributes and forces full size, so the frame covers the
        // whole window when added as extra content above what the activity already shows.
        attrs.copyFrom(activity.getWindow().getAttributes());
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
        activity.addContentView(this, attrs);
    }

    private ViewContainer buildViewContainer(String tag){
        ViewContainer vc = new ViewContainer(activity, tag);
        vc.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return vc;
    }

    /**
     * Status line: finds the container playing currentPlayIndex and reports the next programme as
     * ready only if the other container holds currentPlayIndex+1. Example: vc2 plays 4 and vc1
     * holds 5 → ready. If neither container holds the current index, the text starts with "..."
     * and next is reported as not loaded.
     */
    private void updateTextInfo(){
        String info = "";
        ViewContainer next = null;
        if(vc1.getPlayIndex()==currentPlayIndex){
            next = vc2;
        }else if(vc2.getPlayIndex()==currentPlayIndex){
            next = vc1;
        }else{
            info = "...";
        }
        info += "当前播放:"+currentPlayIndex;
        // 另一个容器是否已预备下一个节目
        if(next!=null && next.getPlayIndex()==currentPlayIndex+1){
            info += ",下一个: 已就绪";
        }else{
            info += ",下一个: 未加载";
        }
        textViewInfo.setText(info);
    }


    /**
     * Common type under which ViewContainer stores and drives every player. All methods here do
     * nothing, and each player variant overrides play, showDbgView, updateVolume, updateDbgInfo
     * and release.
     */
    public class PlayerFrameLayout extends FrameLayout {

        public PlayerFrameLayout(Context context){
            super(context);
        }
        public PlayerFrameLayout(Context context, int playIndex,long scheduleTime,boolean needPlayed,String url,Rect rt){
            super(context);
        }

        public void play() {
        }

        public void showDbgView(){
        }

        public void updateVolume(){
        }

        public void updateDbgInfo(){

        }

        public void release() {
        }

    }

    /**
     * One region played through MediaPlayer rendering to a SurfaceView. Flow: initVideo starts
     * async preparation; onPrepared sizes the surface and either parks at 0 or seeks to the
     * elapsed schedule time and starts; play() before preparation only sets needPlayed, and
     * onPrepared then starts it.
     */
    private class VideoPlayerContainer_surface extends PlayerFrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

        private boolean needPlayed = false;
        private boolean isPrepared = false;
        private SurfaceView surfaceView;
        private MediaPlayer player;
        private Rect vrt;
        private int mediaWidth = 0;
        private int mediaHeight = 0;
        private long scheduleTime = 0;
        private String preparedTime = "";
        private String startTime = "";
        private String testInfo = "";

        private Rect rt;
        private TextView textView;
        private AnchorView anchorView;
        /**
         * initVideo runs before the overlays are added, so the text and outline are drawn above
         * the video surface child.
         */
        public VideoPlayerContainer_surface(Context context, int playIndex,long scheduleTime,boolean needPlayed,String url,Rect rt) {
            super(context);

            this.setBackgroundColor(Color.argb(255,0,0,0));

            this.scheduleTime = scheduleTime;
            this.needPlayed = needPlayed;
            this.rt = rt;
            initVideo(url,playIndex);

            textView = new TextView(context);
            anchorView = new AnchorView(context);
            textView.setBackgroundColor(Color.argb(200,0,0,0));
            textView.setTextColor(Color.rgb(255,255,255));
            textView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            anchorView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            this.addView(textView);
            this.addView(anchorView);

            showDbgView();
        }

        /**
         * Marks the player as wanted. If preparation has not finished, onPrepared performs the
         * seek and start later.
         */
        public void play(){
            Log.v(TAG,"play!!!");
            needPlayed = true;
            if(!isPrepared){
                return;
            }
            tryPlay();
        }

        /**
         * Compares visibility before setting it, so repeated calls with no change leave the views
         * untouched.
         */
        public void showDbgView(){
            if(bAnchor){
                if(textView.getVisibility()!=View.VISIBLE){
                    textView.setVisibility(View.VISIBLE);
                }
                if(anchorView.getVisibility()!=View.VISIBLE){
                    anchorView.setVisibility(View.VISIBLE);
                }
            }else {
                if(textView.getVisibility()==View.VISIBLE){
                    textView.setVisibility(View.INVISIBLE);
                }
                if(anchorView.getVisibility()==View.VISIBLE){
                    anchorView.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void updateVolume(){
            Log.d(TAG,"setVolume!!!");
            player.setVolume(mVolume, mVolume);
        }

        /**
         * Listeners are cleared before reset and release so no callback reaches this container
         * after teardown. An IllegalStateException from a player in a bad state is logged, and the
         * child views are still removed.
         */
        public void release() {
            Log.d(TAG,"release!!!");
            try {
                if(player!=null){
                    if(player.isPlaying()){
                        player.stop();
                    }
                    player.setOnPreparedListener(null);
                    player.setOnCompletionListener(null);
                    player.setOnErrorListener(null);
                    player.reset();
                    player.release();
                    player = null;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(TAG, "release IllegalStateException");
            }

            this.removeAllViews();
        }


        /**
         * Builds "[duration] elapsed/position/drift" in milliseconds, where elapsed is clock time
         * since the schedule tick and drift is elapsed minus position. Example: duration 60000,
         * elapsed 5200, position 5150 → "[60000] 5200/5150/50". It returns without updating while
         * the player is not playing.
         */
        public void updateDbgInfo(){
            if(!player.isPlaying()){
                return;
            }

            long now = g_TimeUtil.getNowTick();
            int curr = player.getCurrentPosition();
            int len = player.getDuration();
            long diff = now - this.scheduleTime;

            testInfo = "["+len+"] "+diff+"/"+curr+"/"+(diff-curr);

            updateTextView();
        }

        /**
         * Even play indices put their surface in the media-overlay layer and odd ones do not.
         * Example: index 4 → overlay, index 5 → normal.
         */
        private void initVideo(String url,int playIndex){

            boolean isTopLayer = (playIndex % 2) == 0;

            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);

            surfaceView = new SurfaceView(this.getContext());
            surfaceView.setZOrderMediaOverlay(isTopLayer);
            SurfaceHolder holder = surfaceView.getHolder();
            holder.setKeepScreenOn(true);
            // The display is attached only once the surface exists. prepareAsync may already be
            // running by then.
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d(TAG,"surfaceCreated!!!");
                    player.setDisplay(holder);
                }
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d(TAG,"surfaceDestroyed!!!");
                }
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) {
                    Log.d(TAG,"surfaceChanged!!!"+width+"-"+height);
                }
            });

            // Starts as a 1x1 surface. buildPosition and updateLayout resize it to the fitted
            // video rectangle after the video size is known.
            surfaceView.setLayoutParams(new LayoutParams(1,1));
            this.addView(surfaceView);

            // If setting the source or starting preparation throws, the method returns before
            // volume, looping and scaling are set, and onPrepared never fires.
            try {
                player.setDataSource(url);
                player.prepareAsync();
            } catch (Exception e) {
                return;
            }

            player.setVolume(mVolume, mVolume);
            player.setLooping(true);
            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }

        /**
         * Needs a non-zero video size from onPrepared. It fits the video into this region's size,
         * and the result is relative to the region, ready to be used as margins inside it.
         */
        private void buildPosition(){
            if(mediaWidth==0 || mediaHeight==0){
                return;
            }

            int width = rt.width();
            int height = rt.height();
            vrt = _defaultCalcFunc(width,height,mediaWidth,mediaHeight);

            Log.d(TAG,"buildPosition="+width+","+height+"-"+vrt.left+","+vrt.top+","+vrt.width()+","+vrt.height());
        }

        /**
         * Does nothing until buildPosition has produced a rectangle, so calling it before
         * preparation leaves the 1x1 surface in place.
         */
        private void updateLayout(){
            if(vrt==null){
                return;
            }

            FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(vrt.width(), vrt.height());
            vlp.gravity = Gravity.TOP| Gravity.LEFT;
            vlp.leftMargin = vrt.left;
            vlp.topMargin = vrt.top;
            surfaceView.setLayoutParams(vlp);
        }

        private void updateTextView(){
            String des = "就绪："+preparedTime+"，播放："+startTime+", 进度："+testInfo;
            textView.setText(des);
        }

        /**
         * Starts only if not already playing, so repeated play calls do not restart it. The start
         * time is stamped once, in anchor mode only.
         */
        private void tryPlay(){
            if(useSeek) {
                updateLayout();
            }
            try {
                if(!player.isPlaying()){
                    player.start();
                    if (bAnchor && startTime=="") {
                        Date date = g_TimeUtil.getNowDate();
                        startTime = new SimpleDateFormat("HH:mm:ss.SSS").format(date);
                        updateTextView();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(TAG, "play IllegalStateException");
            }
        }

        /**
         * Returning true marks the error as handled, so MediaPlayer does not follow it with a
         * completion callback.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "MediaPlayer.onError(" + what + ", " + extra + ")");
            log4android.error( "MediaPlayer.onError(" + what + ", " + extra + ")");
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG, "MediaPlayer prepared");
            log4android.debug( "MediaPlayer prepared");

            if (bAnchor && preparedTime=="") {
                Date date = g_TimeUtil.getNowDate();
                preparedTime = new SimpleDateFormat("HH:mm:ss.SSS").format(date);
                updateTextView();
            }

            mediaWidth = player.getVideoWidth();
            mediaHeight = player.getVideoHeight();
            buildPosition();
            if(!useSeek){
                updateLayout();
            }

            isPrepared = true;

            // Not yet wanted: the player stays stopped, and with useSeek it is parked at position
            // 0.
            if (!needPlayed) {
                if(useSeek) {
                    player.seekTo(0);
                }
            } else {
                // Wanted already: it joins mid-stream at the time elapsed since the schedule tick.
                // Example: schedule 10000, prepared at 12500 → seekTo(2500). The difference is
                // cast to int.
                long now = g_TimeUtil.getNowTick();
                long diff = now - this.scheduleTime;
                player.seekTo((int) diff);
                if (bAnchor && startTime=="") {
                    Date date = g_TimeUtil.getNowDate();
                    startTime = new SimpleDateFormat("HH:mm:ss.SSS").format(date);
                    updateTextView();
                }
                tryPlay();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "MediaPlayer completed");
        }
    }

    /**
     * One region played through VideoView. Same flow as the SurfaceView variant, except VideoView
     * owns the MediaPlayer: it is started immediately and paused in onPrepared if playback is not
     * yet wanted.
     */
    private class VideoPlayerContainer extends PlayerFrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

        private boolean needPlayed = false;
        private boolean isPrepared = false;
        private VideoView videoView;
        private Rect vrt;
        private int mediaWidth = 0;
        private int mediaHeight = 0;
        private long scheduleTime = 0;
        private String preparedTime = "";
        private String startTime = "";
        private String testInfo = "";

        private Rect rt;
        private TextView textView;
        private AnchorView anchorView;
        public VideoPlayerContainer(Context context, int playIndex,long scheduleTime,boolean needPlayed,String url,Rect rt) {
            super(context);

            this.setBackgroundColor(Color.argb(255,0,0,0));

            this.scheduleTime = scheduleTime;
            this.needPlayed = needPlayed;
            this.rt = rt;
            initVideo(url,playIndex);

            textView = new TextView(context);
            anchorView = new AnchorView(context);
            textView.setBackgroundColor(Color.argb(200,0,0,0));
            textView.setTextColor(Color.rgb(255,255,255));
            textView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            anchorView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            this.addView(textView);
            this.addView(anchorView);

            showDbgView();
        }



        public void play(){
            Log.v(TAG,"play!!!");
            needPlayed = true;
            if(!isPrepared){
                return;
            }
            tryPlay();

        }

        public void showDbgView(){
            if(bAnchor){
                if(textView.getVisibility()!=View.VISIBLE){
                    textView.setVisibility(View.VISIBLE);
                }
                if(anchorView.getVisibility()!=View.VISIBLE){
                    anchorView.setVisibility(View.VISIBLE);
                }
            }else {
                if(textView.getVisibility()==View.VISIBLE){
                    textView.setVisibility(View.INVISIBLE);
                }
                if(anchorView.getVisibility()==View.VISIBLE){
                    anchorView.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * VideoView exposes no volume setter, so this reads its private mMediaPlayer field by
         * reflection and sets the volume on it. Any failure, such as a missing field or a player
         * that does not exist yet, is caught and printed, leaving the volume unchanged.
         */
        public void updateVolume(){
            Log.d(TAG,"setVolume!!!");
            try {
                Field mediaPlayerField = VideoView.class.getDeclaredField("mMediaPlayer");
                mediaPlayerField.setAccessible(true);
                MediaPlayer mediaPlayer = (MediaPlayer)mediaPlayerField.get(videoView);
                mediaPlayer.setVolume(mVolume, mVolume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * suspend() releases VideoView's underlying player. Listeners are cleared first so no
         * callback reaches this container afterwards.
         */
        public void release() {
            Log.d(TAG,"release!!!");
            if(videoView.isPlaying()){
                videoView.stopPlayback();
            }
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setOnErrorListener(null);
            videoView.suspend();

            this.removeAllViews();
        }

        public void updateDbgInfo(){
            if(!videoView.isPlaying()){
                return;
            }

            long now = g_TimeUtil.getNowTick();
            int currMS = videoView.getCurrentPosition();
            int lenMS = videoView.getDuration();
            long diff = now - this.scheduleTime;
            testInfo = "["+lenMS+"] "+diff+"/"+currMS+"/"+(diff-currMS);

            updateTextView();
        }


        /**
         * start() is called right after setting the path, so VideoView plays as soon as it is
         * prepared. onPrepared pauses it again if needPlayed is false. The view always uses the
         * media-overlay layer, whatever the play index.
         */
        private void initVideo(String url,int playIndex){
            videoView = new VideoView(this.getContext());
            videoView.setZOrderMediaOverlay(true);
            videoView.setLayoutParams(new LayoutParams(1,1));
            this.addView(videoView);

            videoView.setMediaController(null);
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setVideoPath(url);

            videoView.start();
        }

        private void buildPosition(){
            if(mediaWidth==0 || mediaHeight==0){
                return;
            }

            int width = rt.width();
            int height = rt.height();
            vrt = _defaultCalcFunc(width,height,mediaWidth,mediaHeight);

            Log.d(TAG,"buildPosition="+width+","+height+"-"+vrt.left+","+vrt.top+","+vrt.width()+","+vrt.height());
        }

        private void updateLayout(){
            if(vrt==null){
                return;
            }

            FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(vrt.width(),vrt.height());
            vlp.gravity = Gravity.TOP| Gravity.LEFT;
            vlp.leftMargin = vrt.left;
            vlp.topMargin = vrt.top;
            videoView.setLayoutParams(vlp);
        }

        private void updateTextView(){
            String des = "就绪："+preparedTime+"，播放："+startTime+", 进度："+testInfo;
            textView.setText(des);
        }

        /**
         * Unlike the MediaPlayer variants, there is no IllegalStateException guard here.
         */
        private void tryPlay(){
            if(useSeek) {
                updateLayout();
            }

            if(!videoView.isPlaying()){
                videoView.start();
                if (bAnchor && startTime=="") {
                    Date date = g_TimeUtil.getNowDate();
                    startTime = new SimpleDateFormat("HH:mm:ss.SSS").format(date);
                    updateTextView();
                }
            }
        }

        /**
         * Returning true marks the error as handled, so no completion callback follows and
         * VideoView does not show its own error dialog.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "MediaPlayer.onError(" + what + ", " + extra + ")");
            log4android.error( "MediaPlayer.onError(" + what + ", " + extra + ")");
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG, "MediaPlayer prepared");
            log4android.debug( "MediaPlayer prepared");

            if (bAnchor && preparedTime=="") {
                Date date = g_TimeUtil.getNowDate();
                preparedTime = new SimpleDateFormat("HH:mm:ss.SSS").format(date);
                updateTextView();
            }

            // Volume and looping are set on the MediaPlayer handed to this callback, because
            // VideoView creates a new one for each path.
            mediaWidth = mp.getVideoWidth();
            mediaHeight = mp.getVideoHeight();
            buildPosition();
            if(!useSeek){
                updateLayout();
            }

            mp.setVolume(mVolume, mVolume);
            mp.setLooping(true);

            isPrepared = true;

            // Pausing here undoes the start issued in initVideo, so a prepared-only container
            // stays still until play().
            if (!needPlayed) {
                videoView.pause();
                if(useSeek) {
                    videoView.seekTo(0);
                }
            } else {
                long now = g_TimeUtil.getNowTick();
                long diff = now - this.scheduleTime;
                videoView.seekTo((int) diff);
                if (bAnchor && startTime=="") {
                    Date date = g_TimeUtil.getNowDate();
                    startTime = new SimpleDateFormat("HH:mm:ss.SSS").format(date);
                    updateTextView();
                }
                tryPlay();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "MediaPlayer completed");
        }
    }


    /**
     * One region played through MediaPlayer rendering into a TextureView. Preparation waits until
     * the texture's surface exists, and layout is always applied on prepare.
     */
    private class VideoPlayerContainer_texture extends PlayerFrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

        private boolean needPlayed = false;
        private boolean isPrepared = false;
        private Surface mSurface;
        private TextureView textureView;
        private MediaPlayer player;
        private Rect vrt;
        private int mediaWidth = 0;
        private int mediaHeight = 0;
        private long scheduleTime = 0;
        private String preparedTime = "";
        private String startTime = "";
        private String testInfo = "";

        private Rect rt;
        private TextView textView;
        private AnchorView anchorView;
        public VideoPlayerContainer_texture(Context context, int playIndex,long scheduleTime,boolean needPlayed,String url,Rect rt) {
            super(context);

            this.setBackgroundColor(Color.argb(255,0,0,0));

            this.scheduleTime = scheduleTime;
            this.needPlayed = needPlayed;
            this.rt = rt;
            initVideo(url);

            textView = new TextView(context);
            anchorView = new AnchorView(context);
            textView.setBackgroundColor(Color.argb(200,0,0,0));
            textView.setTextColor(Color.rgb(255,255,255));
            textView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            anchorView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            this.addView(textView);
            this.addView(anchorView);

            showDbgView();
        }

        public void play(){
            Log.v(TAG,"play!!!");
            needPlayed = true;
            if(!isPrepared){
                return;
            }
            tryPlay();
        }

        public void showDbgView(){
            if(bAnchor){
                if(textView.getVisibility()!=View.VISIBLE){
                    textView.setVisibility(View.VISIBLE);
                }
                if(anchorView.getVisibility()!=View.VISIBLE){
                    anchorView.setVisibility(View.VISIBLE);
                }
            }else {
                if(textView.getVisibility()==View.VISIBLE){
                    textView.setVisibility(View.INVISIBLE);
                }
                if(anchorView.getVisibility()==View.VISIBLE){
                    anchorView.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void updateVolume(){
            Log.d(TAG,"setVolume!!!");
            player.setVolume(mVolume, mVolume);
        }

        public void release() {
            Log.d(TAG,"release!!!");
            try {
                if(player!=null){
                    if(player.isPlaying()){
                        player.stop();
                    }
                    player.setOnPreparedListener(null);
                    player.setOnCompletionListener(null);
                    player.setOnErrorListener(null);
                    player.reset();
                    player.release();
                    player = null;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(TAG, "release IllegalStateException");
            }

            this.removeAllViews();
        }

        public void updateDbgInfo(){
            if(!player.isPlaying()){
                return;
            }

            long now = g_TimeUtil.getNowTick();
            int curr = player.getCurrentPosition();
            int len = player.getDuration();
            long diff = now - this.scheduleTime;

            testInfo = "["+len+"] "+diff+"/"+curr+"/"+(diff-curr);

            updateTextView();
        }

        /**
         * If the data source is rejected, the method returns before the TextureView is created or
         * added, and preparation never starts.
         */
        private void initVideo(String url){
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);

            try {
                player.setDataSource(url);
            } catch (Exception e) {
                return;
            }
            player.setVolume(mVolume, mVolume);
            player.setLooping(true);
            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            textureView = new TextureView(this.getContext());
            // surface可用后再绑定player并异步prepare
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Log.d(TAG, "onSurfaceTextureAvailable!!!" + width + "-" + height);
                    // Wraps the SurfaceTexture in a Surface, binds it to the player and only then
                    // prepares, so the first frame has a target.
                    mSurface = new Surface(surface);
                    player.setSurface(mSurface);
                    try {
                        player.prepareAsync();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    Log.d(TAG, "onSurfaceTextureSizeChanged!!!" + width + "-" + height);
                }

                // Returning false tells TextureView not to release the SurfaceTexture itself.
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    Log.d(TAG, "onSurfaceTextureDestroyed!!!");
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    Log.d(TAG, "onSurfaceTextureUpdated!!!");
                }
            });

           textureView.setLayoutParams(new LayoutParams(1,1));
           this.addView(textureView);


        }

        private void buildPosition(){
            if(mediaWidth==0 || mediaHeight==0){
                return;
            }

            int width = rt.width();
            int height = rt.height();
            vrt = _defaultCalcFunc(width,height,mediaWidth,mediaHeight);

            Log.d(TAG,"buildPosition="+width+","+height+"-"+vrt.left+","+vrt.top+","+vrt.width()+","+vrt.height());
        }

        private void updateLayout(){
            if(vrt==null){
                return;
            }

            FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(vrt.width(),vrt.height());
            vlp.gravity = Gravity.TOP| Gravity.LEFT;
            vlp.leftMargin = vrt.left;
            vlp.topMargin = vrt.top;
            textureView.setLayoutParams(vlp);
        }

        private void updateTextView(){
            String des = "就绪："+preparedTime+"，播放："+startTime+", 进度："+testInfo;
            textView.setText(des);
        }


        private void tryPlay(){
            try {
                if(!player.isPlaying()){
                    player.start();
                    if (bAnchor && startTime=="") {
                        Date date = g_TimeUtil.getNowDate();
                        startTime = new SimpleDateFormat("HH:mm:ss.SSS").format(date);
                        updateTextView();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(TAG, "play IllegalStateException");
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "MediaPlayer.onError(" + what + ", " + extra + ")");
            log4android.error( "MediaPlayer.onError(" + what + ", " + extra + ")");
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG, "MediaPlayer prepared");
            log4android.debug( "MediaPlayer prepared");

            if (bAnchor && preparedTime=="") {
                Date date = g_TimeUtil.getNowDate();
                preparedTime = new SimpleDateFormat("HH:mm:ss.SSS").format(date);
                updateTextView();
            }

            mediaWidth = mp.getVideoWidth();
            mediaHeight = mp.getVideoHeight();
            buildPosition();
            updateLayout();

            // No seek to 0 for the not-yet-wanted case: the player simply stays prepared and
            // stopped until play().
            isPrepared = true;

            if (needPlayed) {
                long now = g_TimeUtil.getNowTick();
                long diff = now - this.scheduleTime;
                mp.seekTo((int) diff);
                if (bAnchor && startTime=="") {
                    Date date = g_TimeUtil.getNowDate();
                    startTime = new SimpleDateFormat("HH:mm:ss.SSS").format(date);
                    updateTextView();
                }
                tryPlay();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "MediaPlayer completed");
        }
    }

    /**
     * One region played through ExoPlayer, used by buildPlayer for RTMP streams. READY state
     * replaces onPrepared: with needPlayed it unmutes and shows the view, then, for non-live
     * sources, seeks to the elapsed schedule time and plays.
     */
    private class VideoPlayerContainer_exo extends PlayerFrameLayout {

        private boolean needPlayed = false;
        private boolean isPrepared = false;
        private boolean isLive = false;
        private SimpleExoPlayer player;
        private PlayerView playerView;
        private Player.Listener playerListener;
        private Rect vrt;
        private int mediaWidth = 0;
        private int mediaHeight = 0;
        private long scheduleTime = 0;
        private String preparedTime = "";
        private String startTime = "";
        private String testInfo = "";

        private Rect rt;
        private TextView textView;
        private AnchorView anchorView;
        public VideoPlayerContainer_exo(Context context, int playIndex,long scheduleTime,boolean needPlayed,String url,Rect rt) {
            super(context);

            this.setBackgroundColor(Color.argb(255,0,0,0));

            this.scheduleTime = scheduleTime;
            this.needPlayed = needPlayed;
            this.rt = rt;
            initVideo(url);

            textView = new TextView(context);
            anchorView = new AnchorView(context);
            textView.setBackgroundColor(Color.argb(200,0,0,0));
            textView.setTextColor(Color.rgb(255,255,255));
            textView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            anchorView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            this.addView(textView);
            this.addView(anchorView);

            showDbgView();
        }

        public void play(){
            Log.v(TAG,"play!!!");
            needPlayed = true;
            if(!isPrepared){
                return;
            }
            tryPlay();
        }

        public void showDbgView(){
            if(bAnchor){
                if(textView.getVisibility()!=View.VISIBLE){
                    textView.setVisibility(View.VISIBLE);
                }
                if(anchorView.getVisibility()!=View.VISIBLE){
                    anchorView.setVisibility(View.VISIBLE);
                }
            }else {
                if(textView.getVisibility()==View.VISIBLE){
                    textView.setVisibility(View.INVISIBLE);
                }
                if(anchorView.getVisibility()==View.VISIBLE){
                    anchorView.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * ExoPlayer takes a single volume, with no separate left and right channels.
         */
        public void updateVolume(){
            Log.d(TAG,"setVolume!!!");
            player.setVolume(mVolume);
        }

        /**
         * The listener is removed before release so no state or error callback reaches this
         * container afterwards.
         */
        public void release() {
            Log.d(TAG,"release!!!");

            if (player != null) {
                player.removeListener(playerListener);
                player.release();
                player = null;
            }

            this.removeAllViews();
        }

        /**
         * Same "[duration] elapsed/position/drift" text as the MediaPlayer variants, computed with
         * long positions.
         */
        public void updateDbgInfo(){
            if(!player.isPlaying()){
                return;
            }

            long now = g_TimeUtil.getNowTick();
            long curr = player.getCurrentPosition();
            long len = player.getDuration();
            long diff = now - this.scheduleTime;

            testInfo = "["+len+"] "+diff+"/"+curr+"/"+(diff-curr);

            updateTextView();
        }

        /**
         * A not-yet-wanted player is muted and hidden. tryPlay or the READY handler restores
         * volume and visibility once playback is wanted.
         */
        private void initVideo(String url){
            player = new SimpleExoPlayer.Builder(this.getContext()).build();
            playerListener = new PlayerEventListener();
            player.addListener(playerListener);

            playerView = new PlayerView(this.getContext());
            playerView.setUseController(false);
            playerView.setPlayer(player);
            player.setVolume(mVolume);
            // REPEAT_MODE_ALL loops the item, matching setLooping(true) in the MediaPlayer
            // variants.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);

            if(!needPlayed){
                player.setVolume(0);
                playerView.setVisibility(View.INVISIBLE);
            }

            // The scheme is checked case-insensitively. RTMP goes through a progressive source
            // backed by the RTMP extension and is flagged live; playWhenReady makes it start as
            // soon as it is ready, even while still muted and hidden.
            if (url.toUpperCase().startsWith("RTMP://")){
                isLive = true;
                MediaItem mediaItem = MediaItem.fromUri(url);
                RtmpDataSource.Factory rtmpDataSourceFactory = new RtmpDataSource.Factory();
                ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(rtmpDataSourceFactory).createMediaSource(mediaItem);
                player.setMediaSource(videoSource);
                player.setPlayWhenReady(true);
            }else {
                // Other sources keep the default playWhenReady of false, so they start only
                // through tryPlay.
                isLive = false;
                MediaItem mediaItem = MediaItem.fromUri(url);
                player.setMediaItem(mediaItem);
            }

            player.prepare();

            this.addView(playerView);
        }

        private void buildPosition(){
            if(mediaWidth==0 || mediaHeight==0){
                return;
            }

            int width = rt.width();
            int height = rt.height();
            vrt = _defaultCalcFunc(width,height,mediaWidth,mediaHeight);

            Log.d(TAG,"buildPosition="+width+","+height+"-"+vrt.left+","+vrt.top+","+vrt.width()+","+vrt.height());
        }

        private void updateLayout(){
            if(vrt==null){
                return;
            }

            FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(vrt.width(),vrt.height());
            vlp.gravity = Gravity.TOP| Gravity.LEFT;
            vlp.leftMargin = vrt.left;
            vlp.topMargin = vrt.top;
            playerView.setLayoutParams(vlp);
        }

        private void updateTextView(){
            String des = "就绪："+preparedTime+"，播放："+startTime+", 进度："+testInfo;
            textView.setText(des);
        }


        /**
         * Restores volume and visibility before starting, because initVideo may have muted and
         * hidden the view. Playback is started only if it is not already running.
         */
        private void tryPlay(){
            try {
                player.setVolume(mVolume);
                if(playerView.getVisibility()!=View.VISIBLE){
                    playerView.setVisibility(View.VISIBLE);
                }
                if(!player.isPlaying()){
                    player.play();
                    if (bAnchor && startTime=="") {
                        Date date = g_TimeUtil.getNowDate();
                        startTime = new SimpleDateFormat("HH:mm:ss.SSS").format(date);
                        updateTextView();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(TAG, "play IllegalStateException");
            }
        }

        private class PlayerEventListener implements Player.Listener {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.d(TAG, "onPlaybackStateChanged!!!"+playbackState);
                if(playbackState == Player.STATE_READY) {
                    isPrepared = true;
                    if (bAnchor && preparedTime=="") {
                        Date date = g_TimeUtil.getNowDate();
                        preparedTime = new SimpleDateFormat("HH:mm:ss.SSS").format(date);
                        updateTextView();
                    }

                    if (needPlayed) {
                        player.setVolume(mVolume);
                        if(playerView.getVisibility()!=View.VISIBLE){
                            playerView.setVisibility(View.VISIBLE);
                        }
                        // Live streams are not seeked, since playWhenReady already started them.
                        // Other sources join at the time elapsed since the schedule tick.
                        if(!isLive){
                            long now = g_TimeUtil.getNowTick();
                            long diff = now - scheduleTime;
                            player.seekTo(diff);
                            if (bAnchor && startTime=="") {
                                Date date = g_TimeUtil.getNowDate();
                                startTime = new SimpleDateFormat("HH:mm:ss.SSS").format(date);
                                updateTextView();
                            }
                            tryPlay();
                        }
                    }

                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "onPlayerError:"+error.errorCode);
                log4android.error( "onPlayerError:"+error.errorCode);
                // Behind the live window, playback moves to the default position and is prepared
                // again instead of stopping.
                if(error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW){
                    player.seekToDefaultPosition();
                    player.prepare();
                }
            }
        }
    }


    /**
     * One programme's layer: a full-screen frame holding one player per region of the attach
     * array. playIndex -1 marks it free, and release() is what returns it to -1.
     */
    private class ViewContainer extends FrameLayout {
        private String tag;
        private int playIndex = -1;
        private ArrayList<PlayerFrameLayout> videoArr = new ArrayList<PlayerFrameLayout>();

        public ViewContainer(Context context,String tag) {
            super(context);
            this.tag = tag;
        }

        public int getPlayIndex(){
            return this.playIndex;
        }

        /**
         * Releases the previous programme first, then sets playIndex before parsing. An empty or
         * failing array therefore still marks the container as busy. Parsing stops at the first
         * bad entry, keeping the players built before it. Example entry x=0, y=0, width=960,
         * height=540 → Rect(0,0,960,540) and a 960x540 player at margin (0,0).
         */
        public void build(int playIndex, long scheduleTime, boolean needPlayed, JSONArray arr) {
            release();

            Log.d(TAG,"["+tag+"]build:"+playIndex);
            this.playIndex = playIndex;
            try {
                for (int i = 0; i < arr.length(); i++) {

                    JSONObject obj = arr.getJSONObject(i);

                    int l = obj.getInt("x");
                    int t = obj.getInt("y");
                    int w = obj.getInt("width");
                    int h = obj.getInt("height");
                    String url = obj.getString("attach");
                    Rect rt = new Rect(l,t,l+w,t+h);
                    PlayerFrameLayout ctn = buildPlayer(this.getContext(), playIndex,scheduleTime,needPlayed,url,rt);
                    FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(w,h);
                    vlp.gravity = Gravity.TOP| Gravity.LEFT;
                    vlp.leftMargin = l;
                    vlp.topMargin = t;
                    ctn.setLayoutParams(vlp);
                    this.addView(ctn);
                    videoArr.add(ctn);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Starts every player. Each one seeks or starts once it is prepared (see the player
         * classes).
         */
        public void play() {
            Log.d(TAG,"["+tag+"]play:"+playIndex);
            for (int i = 0; i < videoArr.size(); i++) {
                PlayerFrameLayout ctn = videoArr.get(i);
                ctn.play();
            }
        }

        /**
         * Each player is released before its view is removed, and the list is cleared so later
         * broadcasts do not reach released players.
         */
        public void release() {
            Log.d(TAG,"["+tag+"]release:"+playIndex);
            for (int i = 0; i < videoArr.size(); i++) {
                PlayerFrameLayout ctn = videoArr.get(i);
                ctn.release();
                this.removeView(ctn);
            }

            videoArr.clear();
            playIndex = -1;
        }

        public void updateVolume() {
            Log.d(TAG,"["+tag+"]updateVolume:"+playIndex);
            for (int i = 0; i < videoArr.size(); i++) {
                PlayerFrameLayout ctn = videoArr.get(i);
                ctn.updateVolume();
            }
        }

        public void showDbgView() {
            Log.d(TAG,"["+tag+"]showDbgView:"+playIndex);
            for (int i = 0; i < videoArr.size(); i++) {
                PlayerFrameLayout ctn = videoArr.get(i);
                ctn.showDbgView();
            }
        }

        public void updateDbgInfo() {
            for (int i = 0; i < videoArr.size(); i++) {
                PlayerFrameLayout ctn = videoArr.get(i);
                ctn.updateDbgInfo();
            }
        }


        private PlayerFrameLayout buildPlayer(Context context, int playIndex,long scheduleTime,boolean needPlayed,String url,Rect rt) {
            // rtmp直播流用exo播放，其余用VideoView
            if (url.toUpperCase().startsWith("RTMP://")){
                return new VideoPlayerContainer_exo(context, playIndex,scheduleTime,needPlayed,url,rt);
            }else if(url.startsWith("//")){
                url = url.substring(2);
                return new VideoPlayerContainer(context, playIndex,scheduleTime,needPlayed,url,rt);
            }else {
                return new VideoPlayerContainer(context, playIndex,scheduleTime,needPlayed,url,rt);
            }
        }
    }

    /**
     * Returns where a src_w x src_h video sits inside a width x height area, centred and scaled to
     * fit whole. Example: area 800x800, video 1600x900 → factor_w 2 > factor_h 1.125, camera
     * 800x450, gap 175 → Rect(0,175,800,625). Example: video 900x1600 → camera 450x800, x 175 →
     * Rect(175,0,625,800).
     */
    private Rect _defaultCalcFunc(int width,int height,int src_w,int src_h){
        //!!!居中源图片放大或缩小至适应所给区域。
        Rect rect = new Rect();
        float dst_w = width;
        float dst_h = height;
        float factor_w = src_w/dst_w;
        float factor_h = src_h/dst_h;
        float camera_w = dst_w;
        float camera_h = dst_h;
        // The larger factor is the side that limits the scale. Scaling the other side by that same
        // factor keeps the aspect ratio and leaves bars on the remaining axis.
        boolean isBlackGap = (factor_w>factor_h);
        if(isBlackGap){
            camera_h = src_h/factor_w;
        }else{
            camera_w = src_w/factor_h;
        }

        float gap = dst_h-camera_h;
        gap = gap/2;
        float x = (dst_w-camera_w)/2;
        float y = gap;
        rect.left = (int)x;
        rect.top = (int) y;
        rect.right = (int) (x+camera_w);
        rect.bottom = (int) (y+camera_h);
        return rect;
    }

    /**
     * In visibility mode it shows the container only if it is not already visible. In placement
     * mode it moves the container back to the stored margins at screen size.
     */
    private void showViewContainer(ViewContainer v){
        if(isUseVisible){
            if(v.getVisibility()!= View.VISIBLE){
                v.setVisibility(View.VISIBLE);
            }
        }else{
            FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(mScreenWidth,mScreenHeight);
            vlp.gravity = Gravity.TOP| Gravity.LEFT;
            vlp.leftMargin = mMarginLeft;
            vlp.topMargin = mMarginTop;
            v.setLayoutParams(vlp);
        }
    }

    /**
     * Placement mode moves the container exactly one screen size up and to the left. Example:
     * 1920x1080 → margins (-1920,-1080), so the whole container lies outside the view while its
     * players keep running.
     */
    private void hideViewContainer(ViewContainer v){
        if(isUseVisible){
            if(v.getVisibility()==View.VISIBLE){
                v.setVisibility(View.INVISIBLE);
            }
        }else{
            FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(mScreenWidth,mScreenHeight);
            vlp.gravity = Gravity.TOP| Gravity.LEFT;
            vlp.leftMargin = -mScreenWidth;
            vlp.topMargin = -mScreenHeight;
            v.setLayoutParams(vlp);
        }
    }

    /**
     * Sizes a container to the stored screen size at the stored margins. Called for both
     * containers when prepareOrPlay sees new margins.
     */
    private void _adjustViewContainer(ViewContainer v){
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(mScreenWidth,mScreenHeight);
        vlp.gravity = Gravity.TOP| Gravity.LEFT;
        vlp.leftMargin = mMarginLeft;
        vlp.topMargin = mMarginTop;
        v.setLayoutParams(vlp);
    }

    /**
     * Red dashed 4-pixel outline around a player region in anchor mode. Dashes are 6 pixels on and
     * 6 off.
     */
    private class AnchorView extends View{
        private Paint paint = new Paint();
        public AnchorView(Context context) {
            super(context);
            paint.setStrokeWidth(4);
            paint.setStyle(Paint.Style.STROKE);
            // 用于绘制虚线
            PathEffect effects = new DashPathEffect(new float[]{6, 6}, 0);
            paint.setPathEffect(effects);
            paint.setColor(Color.argb(255,255,0,0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // getRight and getBottom are parent coordinates, but the view fills its parent from
            // (0,0), so they match its own width and height.
            canvas.drawRect(0,0, this.getRight(), this.getBottom(),paint);
        }

    }

}
