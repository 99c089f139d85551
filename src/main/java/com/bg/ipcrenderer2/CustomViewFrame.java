/*
 * Shows scheduled playlist cues full screen, using two alternating container views so the next cue
 * can load hidden while the current one plays, then swap in. Each cue is a JSON array of
 * rectangles, each becoming an ExoPlayer view for RTMP, a MediaPlayer on a TextureView when
 * rotated, a VideoView otherwise, or a WebView, all placed by shared scale and content-mode
 * fields. Non-live video seeks to the time elapsed since the cue's schedule so playback lines up
 * with TimeUtil's clock. A per-frame broadcast alarm starts distant cues, and anchor mode adds
 * outlines and a timing readout refreshed every second.
 */
package com.bg.ipcrenderer2;

import android.annotation.SuppressLint;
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
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class CustomViewFrame extends FrameLayout {
    protected final static String TAG = "CustomViewFrame";
    private final Logger log4android = Logger.getLogger(CustomViewFrame.class);

    /**
     * Created in the constructor, so the one-second refresh runs on the thread that built the
     * frame.
     */
    private Handler handler = new Handler();
    /**
     * Reposts itself 1000 ms after each run, so once started it keeps refreshing the players'
     * timing text every second until stopRunnable removes it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            doRunnable();
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Removing any pending post first keeps at most one chain alive even when called repeatedly;
     * outside anchor mode the call only stops the chain.
     */
    private void startRunnable() {
        stopRunnable();
        if(!bAnchor) return;
        handler.postDelayed(runnable, 1000);
    }
    private void stopRunnable() {
        handler.removeCallbacks(runnable);
    }
    private void doRunnable() {
        updateDbgInfo();
    }

    // 定时器
    private BroadcastReceiver receiver = null;
    /**
     * Lead time against which the gap to a scheduled start is compared: with 5000, a start 12000
     * ahead arms a system alarm, while one 3000 ahead arms nothing.
     */
    private static final int TIMER_INTERVAL = 5000;
    /**
     * Shared by all instances and advanced in initBroadcastReceiver, so the first frame
     * initialised gets action suffix 0, the next 1, and so on.
     */
    private static int s_frameCount = 0;
    /**
     * Replaced in initBroadcastReceiver with the package-qualified, numbered action before any
     * alarm is armed or heard.
     */
    private String ALARM_ACTION_TIMER = ".actionplay.timer";
    private AlarmManager alarmManager = null;
    private PendingIntent pendingIntent = null;
    /**
     * Index of the cue waiting for its alarm; -1 means none is pending, and timerAction then
     * returns at once.
     */
    private int preparePlayIndex = -1;
    /**
     * Start and end of the pending cue's allowed window, compared in timerAction against TimeUtil
     * ticks.
     */
    private long scheduleTime = -1;
    private long endTime = -1;
    /**
     * The action is prefixed with the package name and ends in the frame's own number before the
     * filter and PendingIntent are built, so each frame arms, cancels and hears only its own
     * alarm. This must run before startAlarmContext, which uses alarmManager and pendingIntent.
     */
    private void initBroadcastReceiver() {
        receiver = new AlarmBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        String packageName = activity.getApplication().getPackageName();
        ALARM_ACTION_TIMER = packageName+".actionplay.timer."+(s_frameCount++);
        filter.addAction(ALARM_ACTION_TIMER);
        activity.registerReceiver(receiver, filter);

        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ALARM_ACTION_TIMER), 0);

        Log.d(TAG, "initBroadcastReceiver");
    }

    private void unInitBroadcastReceiver() {
        if(receiver != null)
            activity.unregisterReceiver(receiver);

        Log.d(TAG, "unInitBroadcastReceiver");
    }

    /**
     * lDelay is added to elapsedRealtime, so AlarmManager treats it as milliseconds from now, and
     * the wakeup clock type fires even while the device sleeps. Newer API levels use the exact
     * call that may also fire in idle mode; older ones fall back to setExact or plain set.
     */
    private void startAlarmContext(long lDelay) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + lDelay, pendingIntent);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + lDelay, pendingIntent);
        }else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + lDelay, pendingIntent);
        }

        Log.d(TAG, "initAlarmContext");
    }

    /**
     * Before init pendingIntent is null and nothing is cancelled; since every arm reuses the same
     * PendingIntent, this cancels whichever alarm is pending.
     */
    private void cancelAlarmContext() {
        if(pendingIntent != null)
            alarmManager.cancel(pendingIntent);

        Log.d(TAG, "uninitAlarmContext");
    }

    /**
     * Runs on each alarm broadcast. The cue plays only if the current tick lies in [scheduleTime,
     * endTime): with 1000 and 61000, a tick of 1200 plays it but 61000 does not. The pending index
     * is cleared either way, so one alarm triggers at most one play.
     */
    private void timerAction(Context context, Intent intent) {
        if(preparePlayIndex == -1) return;
        long t = TimeUtil.g_TimeUtil.getNowTick();

        if(t >= scheduleTime && t < endTime) {
            play(preparePlayIndex);
        }

        preparePlayIndex = -1;
    }

    /**
     * Records the cue and its window for timerAction, then arms the alarm only when the start is
     * more than TIMER_INTERVAL away. A start 2000 ahead arms nothing here, though the stored
     * values still apply to any alarm already pending.
     */
    private void tryStartAppTimer(int nextPlayIndex, long nextScheduleTime, long nextStopTime) {
        preparePlayIndex = nextPlayIndex;
        scheduleTime = nextScheduleTime;
        endTime = nextStopTime;
        long t = TimeUtil.g_TimeUtil.getNowTick();
        long lDelay = nextScheduleTime - t;
        if(lDelay > TIMER_INTERVAL) {
            // 利用系统闹钟
            startAlarmContext(lDelay);
        }
    }

    /**
     * Registers this frame's alarm receiver; the static factories call it once per instance, and a
     * frame built another way needs it before a prepareOrPlay whose start is far enough off to arm
     * an alarm.
     */
    public void init() {
        initBroadcastReceiver();
    }

    /**
     * Stops the debug refresh, cancels any pending alarm, then unregisters the receiver; this
     * pairs with init().
     */
    public void unInit() {
        stopRunnable();
        cancelAlarmContext();
        unInitBroadcastReceiver();
    }

    /**
     * The action check means only this frame's numbered alarm reaches timerAction.
     */
    private class AlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ALARM_ACTION_TIMER.equals(intent.getAction())) {
                timerAction(context,intent);
            }
        }
    }

    // 以下业务
    private static CustomViewFrame s_CustomViewFrame;
    /**
     * One shared frame for content and one for the logo layer, each created by its factory on
     * first use and returned on every later call.
     */
    private static CustomViewFrame s_CustomViewFrameLogo;

    /**
     * Created by initLogoView on the first playLogoView call and reused afterwards.
     */
    private ImageView logoImageView;
    /**
     * The two alternating slots: one may hold the cue on screen while the other holds the next cue
     * being prepared; playIndex -1 marks a slot as free.
     */
    private ViewContainer vc1 = null;
    private ViewContainer vc2 = null;

    private TextView textViewInfo = null;
    /**
     * Set by blackScreen(true) so that play() ignores calls; prepareOrPlay clears it again.
     */
    private boolean isBlackScreen = false;

    /**
     * Anchor mode shows the bottom info line and each player's outline and timing text, and gates
     * the one-second refresh.
     */
    private boolean bAnchor = false;
    /**
     * Global volume factor in 0..1 from updateVideoVolume, multiplied into each item's own
     * percentage.
     */
    private float mVolume = 1;
    /**
     * Current rotation in degrees; any non-zero value makes new non-RTMP videos use the
     * TextureView player.
     */
    private int mDeg = 0;

    /**
     * 1 stretches video over its whole box; any other value fits it inside with aspect ratio kept,
     * through _defaultCalcFunc.
     */
    private int mContentMode = 2;
    int mMarginLeft = 0;
    int mMarginTop = 0;
    /**
     * Screen size from the settings; both setters turn 0 or less into -1, which as a layout size
     * means MATCH_PARENT and which the ratio code skips because it needs values above 0.
     */
    int mScreenWidth = 0;
    int mScreenHeight = 0;
    /**
     * Target size that, divided by the screen size, gives the scale ratios; used only while
     * mScaledEnabled is true.
     */
    int mScaledWidth = 0;
    int mScaledHeight = 0;
    boolean mScaledEnabled = false;
    /**
     * Applied to WebView items only when non-empty.
     */
    String mUserAgent = "";
    boolean isLogoLayer = false;

    private Activity activity;
    public CustomViewFrame(Activity activity,boolean isLogoLayer) {
        super(activity);
        this.activity = activity;
        this.isLogoLayer = isLogoLayer;
        initView();
    }

    /**
     * The activity argument is used only on the first call; later calls return the existing frame
     * and ignore it.
     */
    public static CustomViewFrame getViewFrame(Activity activity) {
        if(s_CustomViewFrame != null) return s_CustomViewFrame;
        s_CustomViewFrame = new CustomViewFrame(activity,false);
        s_CustomViewFrame.isLogoLayer = false;
        s_CustomViewFrame.init();
        return s_CustomViewFrame;
    }

    /**
     * The constructor receives false and the flag is set to true afterwards; initView does not
     * read it, so players built later still see the logo setting, which forces content mode 2 and
     * puts video surfaces in the media overlay layer.
     */
    public static CustomViewFrame getViewFrameLogo(Activity activity) {
        if(s_CustomViewFrameLogo != null) return s_CustomViewFrameLogo;
        s_CustomViewFrameLogo = new CustomViewFrame(activity,false);
        s_CustomViewFrameLogo.isLogoLayer = true;
        s_CustomViewFrameLogo.init();
        return s_CustomViewFrameLogo;
    }

    /**
     * Copies the activity window's attributes, widens them to MATCH_PARENT both ways and adds this
     * frame above the activity's existing content.
     */
    public void addToActivity() {
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        param.copyFrom(activity.getWindow().getAttributes());
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.height = WindowManager.LayoutParams.MATCH_PARENT;
        activity.addContentView(this, param);
    }

    // 播放静态图片
    public void playLogoView(int iMarginLeft,int iMarginTop,int iWidth, int iHeight,int iStartPoint,String filePath) {
        log4android.info("playLogoView:"+filePath);
        initLogoView();
        FrameLayout.LayoutParams param = buildLogoLayout(iMarginLeft,iMarginTop,iWidth,iHeight,iStartPoint);
        logoImageView.setLayoutParams(param);
        if(logoImageView.getVisibility() != VISIBLE) {
            logoImageView.setVisibility(VISIBLE);
        }
        // 跳过两斜杠
        if (filePath.startsWith("//")) {
            filePath = filePath.substring(2);
        }
        try {
            Uri uri = Uri.fromFile(new File(filePath));
            logoImageView.setImageURI(uri);
        }catch (Exception e) {
            e.printStackTrace();
            log4android.error("playLogoView err:"+filePath);
        }
    }

    /**
     * Only hides the logo; the ImageView stays attached and is reused by the next playLogoView.
     */
    public void releaseLogoView() {
        log4android.info("releaseLogoView...");
        if(logoImageView == null) return;
        if(logoImageView.getVisibility() == VISIBLE) {
            logoImageView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Added after both containers and the info line, so the logo draws above them.
     */
    private void initLogoView() {
        if(logoImageView != null) return;
        // 先隐藏，播放时再调整位置
        logoImageView = new ImageView(activity);
        logoImageView.setLayoutParams(new LayoutParams(100,100));
        logoImageView.setVisibility(INVISIBLE);
        addView(logoImageView);
    }

    /**
     * iStartPoint picks the anchoring corner: 10 top-right, 11 bottom-left, 12 bottom-right,
     * anything else top-left. Margins count from the chosen sides, so (20, 30) with start 12
     * places the logo 20 px from the right and 30 px from the bottom.
     */
    private FrameLayout.LayoutParams buildLogoLayout(int iMarginLeft,int iMarginTop,int iWidth, int iHeight,int iStartPoint) {
        FrameLayout.LayoutParams lp = new LayoutParams(iWidth, iHeight);
        if(iStartPoint == 10) {
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            lp.rightMargin = iMarginLeft;
            lp.topMargin = iMarginTop;
        } else if(iStartPoint == 11){
            lp.gravity = Gravity.LEFT| Gravity.BOTTOM;
            lp.leftMargin = iMarginLeft;
            lp.bottomMargin = iMarginTop;
        } else if(iStartPoint == 12){
            lp.gravity = Gravity.RIGHT| Gravity.BOTTOM;
            lp.rightMargin = iMarginLeft;
            lp.bottomMargin = iMarginTop;
        } else {
            lp.gravity = Gravity.LEFT| Gravity.TOP;
            lp.leftMargin = iMarginLeft;
            lp.topMargin = iMarginTop;
        }
        return lp;
    }

    /**
     * Reads the JSON settings with defaults for absent keys and rotates the frame at once using
     * the display size. It leaves mUserAgent as it is. The containers are re-laid out only when a
     * margin changes, so a new screen size alone reaches them at the next margin change.
     */
    public void setPlaySetting(JSONObject jsonObject) {
        Log.d(TAG, "setPlaySetting...");
        try {
            int iContentMode = jsonObject.optInt("content_mode",2);
            int iScreenWidth = jsonObject.optInt("screen_width",0);
            int iScreenHeight = jsonObject.optInt("screen_height",0);
            int iMarginLeft = jsonObject.optInt("margin_left",0);
            int iMarginTop= jsonObject.optInt("margin_top",0);
            int iDeg = jsonObject.optInt("rotation",0);
            int iScaledWidth= jsonObject.optInt("scaled_width",0);
            int iScaledHeight= jsonObject.optInt("scaled_height",0);
            boolean bScaledEnabled = jsonObject.optBoolean("scaled_enabled",false);

            mScreenWidth = iScreenWidth;
            mScreenHeight= iScreenHeight;
            if(mScreenWidth<=0) mScreenWidth = -1;
            if(mScreenHeight<=0) mScreenHeight= -1;
            mScaledWidth = iScaledWidth;
            mScaledHeight = iScaledHeight;
            mScaledEnabled = bScaledEnabled;

            // rotateScreen returns early when the angle is unchanged, so repeating the same
            // rotation leaves the frame's transform as it is.
            rotateMe(iDeg);

            // logo固定使用模式2
            if(isLogoLayer) {
                mContentMode = 2;
            }else {
                mContentMode = iContentMode;
            }

            if(mMarginLeft != iMarginLeft || mMarginTop != iMarginTop) {
                mMarginLeft = iMarginLeft;
                mMarginTop = iMarginTop;
                // 调整位置
                _adjustViewContainer(vc1);
                _adjustViewContainer(vc2);
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the same fields as setPlaySetting plus the user agent, but stores the rotation without
     * rotating the view and leaves the containers where they are. Because rotateScreen skips when
     * the angle already equals mDeg, a later setPlaySetting with this same angle does not change
     * the transform.
     */
    public void setPlaySetting2(int iContentMode,int iScreenWidth,int iScreenHeight,int iDeg,int iScaledWidth,int iScaledHeight,boolean bScaledEnabled,String sUserAgent) {
        Log.d(TAG, "setPlaySetting2..."+iContentMode+","+iScreenWidth+","+iScreenHeight+","+iDeg+","+iScaledWidth+","+iScaledHeight+","+bScaledEnabled+","+sUserAgent);

        mScreenWidth = iScreenWidth;
        mScreenHeight= iScreenHeight;
        if(mScreenWidth<=0) mScreenWidth = -1;
        if(mScreenHeight<=0) mScreenHeight= -1;
        mScaledWidth = iScaledWidth;
        mScaledHeight = iScaledHeight;
        mScaledEnabled = bScaledEnabled;
        mUserAgent = sUserAgent;
        mDeg = iDeg;

        // logo固定使用模式2
        if(isLogoLayer) {
            mContentMode = 2;
        }else {
            mContentMode = iContentMode;
        }
    }

    /**
     * Builds the cue into vc1 if its playIndex is -1, otherwise into vc2. build() releases vc2
     * first, so when both containers are in use, vc2's content is discarded. With isPlay, the new
     * container is shown and the other is hidden and released. Without it, the new container
     * stays hidden behind the other while its players prepare, and the start is scheduled for
     * scheduleTime. The call also clears the black-screen flag.
     */
    public void prepareOrPlay(int index,long scheduleTime,long endTime,boolean isPlay, JSONArray jsonArray) {
        Log.v(TAG, "prepareOrPlay:" + index+(isPlay?"-play":"-prepare"));
        log4android.debug("prepareOrPlay:" + index+(!isPlay?"-prepare":"-play"));

        isBlackScreen = false;
        ViewContainer vc_this;
        ViewContainer vc_other;
        if(vc1.getPlayIndex() == -1) {
            vc_this = vc1;
            vc_other = vc2;
        }else {
            vc_this = vc2;
            vc_other = vc1;
        }

        vc_this.build(index, scheduleTime, isPlay, jsonArray);

        if(isPlay) {
            currentPlayIndex = index;
            showViewContainer(vc_this);
            hideViewContainer(vc_other);
            vc_other.release();
            // startRunnable posts nothing unless anchor mode is on, so outside it this only stops
            // any running refresh.
            startRunnable();
        }else {
            // 启动定时器，时间到了启动
            tryStartAppTimer(index, scheduleTime, endTime);
            showViewContainer(vc_other);
            hideViewContainer(vc_this);
        }

        // Refreshes the bottom info line after the slots have been swapped or the next cue
        // prepared.
        if(bAnchor) {
            updateTextInfo();
        }
    }

    private int currentPlayIndex = -1;
    /**
     * Shows and starts the slot already built for index, then hides and frees the other.
     * currentPlayIndex changes before the lookup, so an index held by neither slot alters only
     * what the info line reports and nothing on screen. While the black-screen flag is set the
     * whole call is ignored.
     */
    public void play(int index) {
        if(isBlackScreen) {
            return;
        }

        currentPlayIndex = index;

        ViewContainer vc_this;
        ViewContainer vc_other;
        if(vc1.getPlayIndex() == index) {
            vc_this = vc1;
            vc_other = vc2;
        }else if(vc2.getPlayIndex() == index) {
            vc_this = vc2;
            vc_other = vc1;
        }else {
            return;
        }

        showViewContainer(vc_this);
        vc_this.play();
        hideViewContainer(vc_other);
        vc_other.release();

        if(bAnchor) {
            startRunnable();
            updateTextInfo();
        }
    }

    /**
     * Hides and frees only the slot holding index; an index held by neither slot is ignored.
     */
    public void release(int index) {
        ViewContainer vc_this;
        if(vc1.getPlayIndex() == index) {
            vc_this = vc1;
        }else if(vc2.getPlayIndex() == index) {
            vc_this = vc2;
        }else {
            return;
        }

        hideViewContainer(vc_this);
        vc_this.release();
    }

    /**
     * Frees both slots whatever bShow is; bShow only decides whether play() stays blocked until
     * the next prepareOrPlay.
     */
    public void blackScreen(boolean bShow) {
        isBlackScreen = bShow;
        hideViewContainer(vc1);
        vc1.release();
        hideViewContainer(vc2);
        vc2.release();
    }

    /**
     * Resizes, shifts and rotates the frame about its centre. For angles other than 0 and 180
     * width and height swap and the shift recentres the rotated box on the screen: with 1920x1080
     * and 90, nw=1080, nh=1920, moffx=960-540=420, moffy=540-960=-420.
     */
    public void rotateScreen(int deg,int svWidth,int svHeight) {
        if(mDeg == deg) return;
        mDeg = deg;
        int nw = svWidth;
        int nh = svHeight;
        if(mDeg != 0 && mDeg != 180) {
            nw = svHeight;
            nh = svWidth;
        }

        float moffx = 0;
        float moffy = 0;
        if(mDeg != 0 && mDeg != 180) {
            moffx = (nh/2)-(nw/2);
            moffy = (nw/2)-(nh/2);
        }

        FrameLayout.LayoutParams params1 = new LayoutParams(nw, nh);
        setLayoutParams(params1);
        setTranslationX(moffx);
        setTranslationY(moffy);
        setRotation(mDeg);
    }

    /**
     * Same teardown as blackScreen plus hiding the logo, but the black-screen flag is left as it
     * is.
     */
    public void clear() {
        releaseLogoView();
        hideViewContainer(vc1);
        vc1.release();
        hideViewContainer(vc2);
        vc2.release();
    }
    /**
     * Toggles the info line and the overlays of the players now built; the one-second refresh
     * starts or stops only at the next play or prepareOrPlay, where startRunnable reads the flag.
     */
    public void toggleAnchor(boolean bAnchor) {
        this.bAnchor = bAnchor;

        textViewInfo.setVisibility(bAnchor?VISIBLE:INVISIBLE);
        vc1.showDbgView();
        vc2.showDbgView();
    }

    /**
     * Turns a percentage into a factor capped at 1: 50 gives 0.5 and 150 gives 1. Both slots then
     * reapply it to their players.
     */
    public void updateVideoVolume(int value){
        mVolume = value/100f;
        if(mVolume > 1) {
            mVolume =1;
        }
        Log.d(TAG, "updateVideoVolume:"+value+"->"+mVolume);
        log4android.info("updateVideoVolume:"+value+"->"+mVolume);

        vc1.updateVolume();
        vc2.updateVolume();
    }

    public void updateDbgInfo() {
        vc1.updateDbgInfo();
        vc2.updateDbgInfo();
    }

    /**
     * Child order fixes drawing order: vc1, then vc2 above it, then the info line on top. The
     * slots fill the frame until _adjustViewContainer gives them an explicit size and margins.
     */
    private void initView() {
        this.setKeepScreenOn(true);

        FrameLayout.LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(param);

        vc1 = buildViewContainer("vc1");
        vc2 = buildViewContainer("vc2");
        addView(vc1);
        addView(vc2);
        textViewInfo = new TextView(activity);
        textViewInfo.setVisibility(INVISIBLE);
        textViewInfo.setText("textInfo...");
        textViewInfo.setBackgroundColor(Color.argb(200,0,0,0));
        textViewInfo.setTextColor(Color.argb(255,255,255,255));
        param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.BOTTOM;
        textViewInfo.setLayoutParams(param);
        addView(textViewInfo);
    }

    private ViewContainer buildViewContainer(String tag) {
        ViewContainer vc = new ViewContainer(activity,tag);
        FrameLayout.LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        vc.setLayoutParams(param);
        return vc;
    }

    /**
     * Reports the current index and whether the other slot already holds the next one: with
     * current 4 and the other slot at 5 it shows ready, otherwise not loaded. A current index held
     * by neither slot adds a leading ellipsis.
     */
    private void updateTextInfo() {
        ViewContainer vc_other;
        String s = "";
        if(vc1.getPlayIndex() == currentPlayIndex) {
            vc_other = vc2;
        }else if(vc2.getPlayIndex() == currentPlayIndex) {
            vc_other = vc1;
        }else {
            vc_other = null;
            s += "...";
        }

        s += ("当前播放:"+currentPlayIndex);
        boolean bAlreadyPrepare = false;
        if(vc_other != null && vc_other.getPlayIndex() == currentPlayIndex+1) {
            bAlreadyPrepare =true;
        }
        s += (",下一个: "+(bAlreadyPrepare?"已就绪":"未加载"));
        textViewInfo.setText(s);
    }

    /**
     * The display's pixel size serves as the unrotated frame size.
     */
    private void rotateMe(int deg) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        rotateScreen(deg, dm.widthPixels, dm.heightPixels);
    }

    private void showViewContainer(ViewContainer vc) {
        if(vc.getVisibility() != VISIBLE) {
            vc.setVisibility(VISIBLE);
        }
    }

    private void hideViewContainer(ViewContainer vc) {
        if(vc.getVisibility() == VISIBLE) {
            vc.setVisibility(INVISIBLE);
        }
    }

    /**
     * Places the slot at the configured margins with the screen size, where -1 means fill the
     * parent; player boxes inside are positioned relative to this slot.
     */
    private void _adjustViewContainer(ViewContainer vc) {
        FrameLayout.LayoutParams param = new LayoutParams(mScreenWidth, mScreenHeight);
        param.gravity = Gravity.TOP | Gravity.LEFT;
        param.leftMargin = mMarginLeft;
        param.topMargin = mMarginTop;
        vc.setLayoutParams(param);
    }

    /**
     * One cue's slot: its playIndex and the player views built from the cue's JSON items, kept in
     * videoArr so they can be driven and freed together.
     */
    private class ViewContainer extends FrameLayout {
        private String tag;
        private int playIndex = -1;
        private ArrayList<PlayerFrameLayout> videoArr = new ArrayList<>();
        public ViewContainer(Context context,String tag) {
            super(context);
            this.tag = tag;
        }

        public int getPlayIndex() {
            return playIndex;
        }

        /**
         * Releases earlier content, claims the slot for index and adds one player per JSON item.
         * x, y, width, height, volume and attach are required; a missing one throws, is caught,
         * and ends the loop with earlier items kept and playIndex still set. format_type defaults
         * to 0.
         */
        public void build(int index,long scheduleTime,boolean needPlayed,JSONArray jsonArray) {
            release();

            Log.d(TAG, "["+tag+"]build:"+index);
            playIndex = index;

            try{
                for (int i=0;i<jsonArray.length();i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    int x = obj.getInt("x");
                    int y = obj.getInt("y");
                    int width = obj.getInt("width");
                    int height = obj.getInt("height");
                    int volume = obj.getInt("volume");
                    String url = obj.getString("attach");
                    int format_type =obj.optInt("format_type",0);

                    // Screen coordinates become frame coordinates; with screen 1920x1080 scaled to
                    // 960x540, item (100, 200, 400x300) becomes left 50, top 100, size 200x150.
                    Rect showRect = _buildContainerViewShowRect(x,y,width,height);

                    int nx = showRect.left;
                    int ny = showRect.top;
                    int nw = showRect.width();
                    int nh = showRect.height();
                    Log.d(TAG, "build="+x+","+y+"-"+width+","+height);

                    // The player gets a box of its own size at the origin; where the video sits
                    // inside it is worked out later against this box once the media size is known.
                    Rect vwindow = new Rect(0, 0, nw, nh);
                    PlayerFrameLayout player = buildPlayer(format_type,getContext(),scheduleTime,needPlayed,url,vwindow);
                    // Set after construction, so volume computed inside the player constructors
                    // still uses the default 100.
                    player.setItemVolume(volume);

                    FrameLayout.LayoutParams param1 = new LayoutParams(nw, nh);
                    param1.gravity = Gravity.TOP | Gravity.LEFT;
                    param1.leftMargin = nx;
                    param1.topMargin = ny;
                    player.setLayoutParams(param1);

                    addView(player);
                    videoArr.add(player);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Each player starts at once if prepared, otherwise it records that it should start when
         * ready.
         */
        public void play() {
            Log.d(TAG, "["+tag+"]play:"+playIndex);
            for(int i=0;i<videoArr.size();i++) {
                videoArr.get(i).play();
            }
        }

        /**
         * Frees every player and removes it from the layout; resetting playIndex to -1 is what
         * lets prepareOrPlay choose this slot again.
         */
        public void release() {
            Log.d(TAG, "["+tag+"]release:"+playIndex);
            for(int i=0;i<videoArr.size();i++) {
                PlayerFrameLayout player = videoArr.get(i);
                player.release();
                removeView(player);
            }
            videoArr.clear();
            playIndex = -1;
        }

        public void updateVolume() {
            Log.d(TAG, "["+tag+"]updateVolume:"+playIndex);
            for(int i=0;i<videoArr.size();i++) {
                videoArr.get(i).updateVolume();
            }
        }

        public void showDbgView() {
            Log.d(TAG, "["+tag+"]showDbgView:"+playIndex);
            for(int i=0;i<videoArr.size();i++) {
                videoArr.get(i).showDbgView();
            }
        }

        public void updateDbgInfo() {
            for(int i=0;i<videoArr.size();i++) {
                videoArr.get(i).updateDbgInfo();
            }
        }


        private PlayerFrameLayout buildPlayer(int iFormatType,Context context,long scheduleTime, boolean needPlayed, String url, Rect vrt) {
            if(iFormatType == 3) {
                return new WebViewContainer(context,url);
            }else
            if(url.toUpperCase().startsWith("RTMP://")){
                return new VideoPlayerContainer_exo(context,scheduleTime,needPlayed,url,vrt);
            }else {
                // 跳过两斜杠
                if (url.startsWith("//")) {
                    url = url.substring(2);
                }
                if (mDeg != 0) {
                    return new VideoPlayerContainer_texture(context, scheduleTime, needPlayed, url, vrt);
                } else {
                    return new VideoPlayerContainer(context, scheduleTime, needPlayed, url, vrt);
                }
            }
        }
    }

    // 子类
    public class PlayerFrameLayout extends FrameLayout {
        /**
         * Item volume as a percentage; players compute mVolume*itemVolume/100, so 0.5 and 80 give
         * 0.4.
         */
        protected int itemVolume = 100;
        public PlayerFrameLayout(@NonNull Context context) {
            super(context);
        }
        /**
         * Accepts the player arguments but passes only the context on.
         */
        public PlayerFrameLayout(Context context,long scheduleTime, boolean needPlayed, String url, Rect vrt) {
            super(context);
        }

        public void setItemVolume(int volume) {
            itemVolume = volume;
        }
        /**
         * Hooks each player kind overrides; the base versions do nothing, and WebViewContainer
         * keeps most of them empty.
         */
        public void play(){}
        public void release(){}
        public void showDbgView(){}
        public void updateDbgInfo(){}
        public void updateVolume(){}
    }
    /**
     * ExoPlayer item, built for RTMP URLs. A live stream starts as soon as it is ready, muted and
     * hidden unless needPlayed; other media wait for STATE_READY, seek to the elapsed schedule
     * time and start.
     */
    private class VideoPlayerContainer_exo extends PlayerFrameLayout {
        /**
         * needPlayed is true once the item should be seen and heard; isPrepared becomes true on
         * the first STATE_READY.
         */
        private boolean needPlayed = false;
        private boolean isPrepared = false;
        private boolean isLive = false;
        private int mediaWidth = 0;
        private int mediaHeight = 0;
        private long scheduleTime = 0;
        /**
         * Anchor-mode timestamps; an empty string means not yet recorded, so each is filled once.
         */
        private String preparedTime = "";
        private String startTime = "";
        private String testInfo = "";

        /**
         * rt is the player's own box; vrt is where the video sits inside it after buildPosition.
         */
        private Rect rt;
        private Rect vrt;

        private SimpleExoPlayer player;
        private PlayerView playerView;
        private Player.Listener playerListener;
        private AnalyticsListener analyticsListener;
        private TextView textView;
        private AnchorView anchorView;
        public VideoPlayerContainer_exo(@NonNull Context context,long scheduleTime,boolean needPlayed, String url, Rect rt) {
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
            textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            anchorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(textView);
            addView(anchorView);
            showDbgView();
        }
        @Override
        public void play() {
            Log.v(TAG, "play!!!");
            needPlayed = true;

            if(!isPrepared) return;
            tryPlay();
        }
        @Override
        public void showDbgView() {
            if(bAnchor) {
                if (textView.getVisibility() != VISIBLE) {
                    textView.setVisibility(VISIBLE);
                }
                if (anchorView.getVisibility() != VISIBLE) {
                    anchorView.setVisibility(VISIBLE);
                }
            }else {
                if (textView.getVisibility() == VISIBLE) {
                    textView.setVisibility(INVISIBLE);
                }
                if (anchorView.getVisibility() == VISIBLE) {
                    anchorView.setVisibility(INVISIBLE);
                }
            }
        }
        @Override
        public void updateVolume() {
            Log.d(TAG, "setVolume!!!");
            float volume = mVolume*itemVolume/100;
            // An item that is only preparing stays muted until it is told to play.
            player.setVolume(needPlayed ? volume : 0f);
        }
        @Override
        public void release() {
            Log.d(TAG, "release!!!");
            if(player != null) {
                player.removeListener(playerListener);
                player.removeAnalyticsListener(analyticsListener);
                player.release();
                player = null;
            }

            removeAllViews();
        }
        @Override
        public void updateDbgInfo() {
            if(!player.isPlaying()) return;
            long nowTick = TimeUtil.g_TimeUtil.getNowTick();
            // 实际播放毫秒数
            long curPos = player.getCurrentPosition();
            // 文件长度数
            long totalLen = player.getDuration();
            //正常播放的毫秒数
            long needPos = nowTick - scheduleTime;

            testInfo = "["+totalLen+"] "+needPos+"/"+curPos+"/"+(needPos-curPos);
            updateTextView();
        }
        /**
         * Called from the constructor, before setItemVolume, so the volume set here uses
         * itemVolume 100. REPEAT_MODE_ALL loops the media, and the view fills whatever box
         * updateLayout later gives it when the video size arrives.
         */
        private void initVideo(String url) {
            player = new SimpleExoPlayer.Builder(getContext()).build();
            playerListener = new PlayerEventListener();
            player.addListener(playerListener);
            analyticsListener = new AnalyticsListener() {
                @Override
                public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
                    mediaWidth = videoSize.width;
                    mediaHeight = videoSize.height;
                    buildPosition();
                    updateLayout();
                }
            };
            player.addAnalyticsListener(analyticsListener);
            playerView = new PlayerView(getContext());
            playerView.setUseController(false);
            playerView.setPlayer(player);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

            float volume = mVolume*itemVolume/100;
            player.setVolume(volume);

            player.setRepeatMode(SimpleExoPlayer.REPEAT_MODE_ALL);

            // A prepare-only item starts muted and hidden until play() or the READY handler
            // reveals it.
            if(!needPlayed) {
                player.setVolume(0f);
                playerView.setVisibility(INVISIBLE);
            }
            // RTMP goes through a progressive source on an RTMP data source and plays as soon as
            // it is ready; other URLs are only prepared and start from the READY handler or
            // play().
            if(url.toUpperCase().startsWith("RTMP://")){
                isLive = true;
                MediaItem mediaItem = MediaItem.fromUri(url);
                RtmpDataSource.Factory rtmpDataSourceFactory = new RtmpDataSource.Factory();
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(rtmpDataSourceFactory).createMediaSource(mediaItem);
                player.setMediaSource(mediaSource);
                player.setPlayWhenReady(true);
            }else {
                isLive = false;
                MediaItem mediaItem = MediaItem.fromUri(url);
                player.setMediaItem(mediaItem);
            }
            player.prepare();
            addView(playerView);
        }
        private class PlayerEventListener implements Player.Listener {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.d(TAG, "onPlaybackStateChanged!!!"+playbackState);

                if(playbackState == ExoPlayer.STATE_READY) {
                    isPrepared = true;

                    if(bAnchor && preparedTime == "") {
                        Date dt = TimeUtil.g_TimeUtil.getNowDate();
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                        preparedTime = sdf.format(dt);
                        updateTextView();
                    }

                    if(needPlayed) {
                        float volume = mVolume*itemVolume/100;
                        player.setVolume(volume);

                        if(playerView.getVisibility() != VISIBLE) {
                            playerView.setVisibility(VISIBLE);
                        }

                        if(!isLive) {
                            long ts= TimeUtil.g_TimeUtil.getNowTick() - scheduleTime;
                            player.seekTo(ts);

                            if(bAnchor && startTime == "") {
                                Date dt = TimeUtil.g_TimeUtil.getNowDate();
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                                startTime = sdf.format(dt);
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
                log4android.error("onPlayerError:"+error.errorCode);
                // Only falling behind the live window triggers a jump to the default position and
                // a new prepare; all other errors are only logged.
                if(error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    player.seekToDefaultPosition();
                    player.prepare();
                }
            }
        }

        /**
         * Needs a reported video size; until then vrt stays null and updateLayout leaves the view
         * as it is.
         */
        private void buildPosition() {
            if(mediaWidth == 0 || mediaHeight == 0) return;
            int w = rt.width();
            int h = rt.height();
            vrt = _buildVideoViewShowRect(w, h, mediaWidth, mediaHeight);
            Log.d(TAG, "buildPosition="+w+","+h+"-"+vrt.left+","+vrt.top+","+vrt.width()+","+vrt.height());
        }
        private void updateLayout() {
            if(vrt == null) return;
            FrameLayout.LayoutParams param1 = new LayoutParams(vrt.width(), vrt.height());
            param1.gravity = Gravity.TOP | Gravity.LEFT;
            param1.leftMargin = vrt.left;
            param1.topMargin = vrt.top;
            playerView.setLayoutParams(param1);
        }
        private void updateTextView() {
            String s = "就绪："+preparedTime+"，播放："+startTime+", 进度："+testInfo;
            textView.setText(s);
        }
        /**
         * Restores full volume and visibility before starting, because an item prepared muted and
         * hidden reaches here from play(). An IllegalStateException is logged and swallowed.
         */
        private void tryPlay() {
            try{
                float volume = mVolume*itemVolume/100;
                player.setVolume(volume);

                if(playerView.getVisibility() != VISIBLE) {
                    playerView.setVisibility(VISIBLE);
                }

                if(!player.isPlaying()) {
                    player.play();

                    if (bAnchor && startTime == "") {
                        Date dt = TimeUtil.g_TimeUtil.getNowDate();
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                        startTime = sdf.format(dt);
                        updateTextView();
                    }
                }
            }catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(TAG, "play IllegalStateException");
            }
        }
    }

    /**
     * MediaPlayer item drawn on a TextureView, chosen for non-RTMP video while the frame is
     * rotated. Preparation starts once the texture surface exists, and onPrepared sizes the view,
     * applies volume and, with needPlayed, seeks to the elapsed schedule time and starts.
     */
    private class VideoPlayerContainer_texture extends PlayerFrameLayout implements MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener{
        private boolean needPlayed = false;
        private boolean isPrepared = false;
        private int mediaWidth = 0;
        private int mediaHeight = 0;
        private long scheduleTime = 0;
        private String preparedTime = "";
        private String startTime = "";
        private String testInfo = "";

        private Rect rt;
        private Rect vrt;

        private MediaPlayer player;
        private Surface mSurface;
        private TextureView textureView;
        private TextView textView;
        private AnchorView anchorView;

        public VideoPlayerContainer_texture(@NonNull Context context,long scheduleTime,boolean needPlayed, String url, Rect rt) {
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
            textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            anchorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(textView);
            addView(anchorView);
            showDbgView();
        }
        @Override
        public void play() {
            Log.v(TAG, "play!!!");
            needPlayed = true;

            if(!isPrepared) return;
            tryPlay();
        }

        @Override
        public void showDbgView() {
            if(bAnchor) {
                if (textView.getVisibility() != VISIBLE) {
                    textView.setVisibility(VISIBLE);
                }
                if (anchorView.getVisibility() != VISIBLE) {
                    anchorView.setVisibility(VISIBLE);
                }
            }else {
                if (textView.getVisibility() == VISIBLE) {
                    textView.setVisibility(INVISIBLE);
                }
                if (anchorView.getVisibility() == VISIBLE) {
                    anchorView.setVisibility(INVISIBLE);
                }
            }
        }

        @Override
        public void updateVolume() {
            Log.d(TAG, "setVolume!!!");
            float volume = mVolume*itemVolume/100;
            player.setVolume(volume, volume);
        }

        @Override
        public void release() {
            Log.d(TAG, "release!!!");
            try {
                if(player != null) {
                    if(player.isPlaying()) {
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

            removeAllViews();
        }

        @Override
        public void updateDbgInfo() {
            if(!player.isPlaying()) return;

            long nowTick = TimeUtil.g_TimeUtil.getNowTick();
            // 实际播放毫秒数
            int curPos = player.getCurrentPosition();
            // 文件长度数
            int totalLen = player.getDuration();

            //正常播放的毫秒数
            long needPos = nowTick - scheduleTime;

            testInfo = "["+totalLen+"] "+needPos+"/"+curPos+"/"+(needPos-curPos);
            updateTextView();
        }

        /**
         * A data source failure is logged and returns before the TextureView exists, so no surface
         * ever triggers prepareAsync and the item shows only its black background and overlays.
         */
        private void initVideo(String url) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            try {
                player.setDataSource(url);
            }catch (Exception e) {
                log4android.error("setDataSource failed:" + url + "," + e.getMessage());
                return;
            }
            // Here itemVolume is still 100; onPrepared applies the item level.
            float volume = mVolume*itemVolume/100;
            player.setVolume(volume,volume);
            player.setLooping(true);
            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            // prepareAsync runs only once the SurfaceTexture is available, so the player has a
            // surface before preparing; exceptions from it are ignored.
            textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Log.d(TAG, "onSurfaceTextureAvailable!!!"+width+"-"+height);
                    mSurface = new Surface(surface);
                    player.setSurface(mSurface);
                    try {
                        player.prepareAsync();
                    } catch (Exception e) {}
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    Log.d(TAG, "onSurfaceTextureSizeChanged!!!"+width+"-"+height);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // The Surface made from it is released here; returning true lets the
                    // TextureView release the SurfaceTexture itself.
                    Log.d(TAG, "onSurfaceTextureDestroyed!!!");
                    if (mSurface != null) mSurface.release();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });

            // Starts at 1x1 so the surface can be created before the media size is known;
            // onPrepared resizes it through updateLayout.
            textureView.setLayoutParams(new LayoutParams(1,1));
            addView(textureView);
        }
        private void buildPosition() {
            if(mediaWidth == 0 || mediaHeight == 0) return;
            int w = rt.width();
            int h = rt.height();
            vrt = _buildVideoViewShowRect(w, h, mediaWidth, mediaHeight);
            Log.d(TAG, "buildPosition="+w+","+h+"-"+vrt.left+","+vrt.top+","+vrt.width()+","+vrt.height());
        }
        private void updateLayout() {
            if(vrt == null) return;
            FrameLayout.LayoutParams param1 = new LayoutParams(vrt.width(), vrt.height());
            param1.gravity = Gravity.TOP | Gravity.LEFT;
            param1.leftMargin = vrt.left;
            param1.topMargin = vrt.top;
            textureView.setLayoutParams(param1);
        }
        private void updateTextView() {
            String s = "就绪："+preparedTime+"，播放："+startTime+", 进度："+testInfo;
            textView.setText(s);
        }
        private void tryPlay() {
            try{
                if(!player.isPlaying()) {
                    player.start();

                    if(bAnchor && startTime == "") {
                        Date dt = TimeUtil.g_TimeUtil.getNowDate();
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                        startTime = sdf.format(dt);
                        updateTextView();
                    }
                }
            }catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(TAG, "play IllegalStateException");
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG,"MediaPlayer.onError("+what+", "+extra+")");
            log4android.error("MediaPlayer.onError("+what+", "+extra+")");
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG,"MediaPlayer prepared");
            log4android.debug("MediaPlayer prepared");

            if(bAnchor && preparedTime == "") {
                Date dt = TimeUtil.g_TimeUtil.getNowDate();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                preparedTime = sdf.format(dt);
                updateTextView();
            }

            mediaWidth = mp.getVideoWidth();
            mediaHeight = mp.getVideoHeight();
            buildPosition();
            updateLayout();

            // The item level is known by now; the constructor could only set the global one.
            updateVolume();
            isPrepared = true;

            if(needPlayed) {
                mp.seekTo((int) (TimeUtil.g_TimeUtil.getNowTick() - scheduleTime));

                if(bAnchor && startTime == "") {
                    Date dt = TimeUtil.g_TimeUtil.getNowDate();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                    startTime = sdf.format(dt);
                    updateTextView();
                }

                tryPlay();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG,"MediaPlayer completed");
        }
    }

    /**
     * Same MediaPlayer flow as the texture item but on a SurfaceView whose holder callback
     * prepares the player. In logo frames the surface goes into the media overlay layer so it
     * shows above other video surfaces. A data source failure returns without logging, and
     * onPrepared here does not reapply the item volume.
     */
    private class VideoPlayerContainer_surface extends PlayerFrameLayout implements MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener{
        private boolean needPlayed = false;
        private boolean isPrepared = false;
        private int mediaWidth = 0;
        private int mediaHeight = 0;
        private long scheduleTime = 0;
        private String preparedTime = "";
        private String startTime = "";
        private String testInfo = "";

        private Rect rt;
        private Rect vrt;

        private MediaPlayer player;
        private SurfaceView surfaceView;
        private TextView textView;
        private AnchorView anchorView;

        public VideoPlayerContainer_surface(@NonNull Context context,long scheduleTime,boolean needPlayed, String url, Rect rt) {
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
            textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            anchorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(textView);
            addView(anchorView);
            showDbgView();
        }
        @Override
        public void play() {
            Log.v(TAG, "play!!!");
            needPlayed = true;

            if(!isPrepared) return;
            tryPlay();
        }

        @Override
        public void showDbgView() {
            if(bAnchor) {
                if (textView.getVisibility() != VISIBLE) {
                    textView.setVisibility(VISIBLE);
                }
                if (anchorView.getVisibility() != VISIBLE) {
                    anchorView.setVisibility(VISIBLE);
                }
            }else {
                if (textView.getVisibility() == VISIBLE) {
                    textView.setVisibility(INVISIBLE);
                }
                if (anchorView.getVisibility() == VISIBLE) {
                    anchorView.setVisibility(INVISIBLE);
                }
            }
        }
        @Override
        public void updateVolume() {
            Log.d(TAG, "setVolume!!!");
            float volume = mVolume*itemVolume/100;
            player.setVolume(volume, volume);
        }

        @Override
        public void release() {
            Log.d(TAG, "release!!!");
            try {
                if(player != null) {
                    if(player.isPlaying()) {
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

            removeAllViews();
        }
        @Override
        public void updateDbgInfo() {
            if(!player.isPlaying()) return;

            long nowTick = TimeUtil.g_TimeUtil.getNowTick();
            // 实际播放毫秒数
            int curPos = player.getCurrentPosition();
            // 文件长度数
            int totalLen = player.getDuration();

            //正常播放的毫秒数
            long needPos = nowTick - scheduleTime;

            testInfo = "["+totalLen+"] "+needPos+"/"+curPos+"/"+(needPos-curPos);
            updateTextView();
        }

        private void initVideo(String url) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            try {
                player.setDataSource(url);
            }catch (Exception e) {
                return;
            }
            float volume = mVolume*itemVolume/100;
            player.setVolume(volume,volume);
            player.setLooping(true);
            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            surfaceView = new SurfaceView(getContext());
            if(isLogoLayer) {
                surfaceView.setZOrderMediaOverlay(true);
            }

            SurfaceHolder holder = surfaceView.getHolder();
            // Keeps the screen on while this surface is shown.
            holder.setKeepScreenOn(true);
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceCreated!!!");
                    player.setDisplay(holder);
                    try {
                        player.prepareAsync();
                    } catch (Exception e) {}
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceDestroyed!!!");
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.d(TAG, "surfaceChanged!!!"+width+"-"+height);
                }
            });
            surfaceView.setLayoutParams(new LayoutParams(1,1));
            addView(surfaceView);
        }
        private void buildPosition() {
            if(mediaWidth == 0 || mediaHeight == 0) return;
            int w = rt.width();
            int h = rt.height();
            vrt = _buildVideoViewShowRect(w, h, mediaWidth, mediaHeight);
            Log.d(TAG, "buildPosition="+w+","+h+"-"+vrt.left+","+vrt.top+","+vrt.width()+","+vrt.height());
        }
        private void updateLayout() {
            if(vrt == null) return;
            FrameLayout.LayoutParams param1 = new LayoutParams(vrt.width(), vrt.height());
            param1.gravity = Gravity.TOP | Gravity.LEFT;
            param1.leftMargin = vrt.left;
            param1.topMargin = vrt.top;
            surfaceView.setLayoutParams(param1);
        }
        private void updateTextView() {
            String s = "就绪："+preparedTime+"，播放："+startTime+", 进度："+testInfo;
            textView.setText(s);
        }
        private void tryPlay() {
            try{
                if(!player.isPlaying()) {
                    player.start();

                    if(bAnchor && startTime == "") {
                        Date dt = TimeUtil.g_TimeUtil.getNowDate();
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                        startTime = sdf.format(dt);
                        updateTextView();
                    }
                }
            }catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(TAG, "play IllegalStateException");
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG,"MediaPlayer.onError("+what+", "+extra+")");
            log4android.error("MediaPlayer.onError("+what+", "+extra+")");
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG,"MediaPlayer prepared");
            log4android.debug("MediaPlayer prepared");

            if(bAnchor && preparedTime == "") {
                Date dt = TimeUtil.g_TimeUtil.getNowDate();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                preparedTime = sdf.format(dt);
                updateTextView();
            }

            mediaWidth = mp.getVideoWidth();
            mediaHeight = mp.getVideoHeight();
            buildPosition();
            updateLayout();

            isPrepared = true;

            if(needPlayed) {
                mp.seekTo((int) (TimeUtil.g_TimeUtil.getNowTick() - scheduleTime));

                if(bAnchor && startTime == "") {
                    Date dt = TimeUtil.g_TimeUtil.getNowDate();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                    startTime = sdf.format(dt);
                    updateTextView();
                }

                tryPlay();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG,"MediaPlayer completed");
        }
    }

    /**
     * Player for non-RTMP video while the frame is unrotated, built on a VideoView subclass that
     * measures to its layout size. Later volume changes reach the VideoView's internal MediaPlayer
     * through reflection.
     */
    private class VideoPlayerContainer extends PlayerFrameLayout implements MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener{
        private boolean needPlayed = false;
        private boolean isPrepared = false;
        private int mediaWidth = 0;
        private int mediaHeight = 0;
        private long scheduleTime = 0;
        private String preparedTime = "";
        private String startTime = "";
        private String testInfo = "";

        private Rect rt;
        private Rect vrt;

        private CustomerVideoView videoView;
        private TextView textView;
        private AnchorView anchorView;
        public VideoPlayerContainer(@NonNull Context context, long scheduleTime,boolean needPlayed, String url, Rect rt) {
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
            textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            anchorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(textView);
            addView(anchorView);
            showDbgView();
        }
        @Override
        public void play() {
            Log.v(TAG, "play!!!");
            needPlayed = true;

            if(!isPrepared) return;
            tryPlay();
        }

        @Override
        public void showDbgView() {
            if(bAnchor) {
                if (textView.getVisibility() != VISIBLE) {
                    textView.setVisibility(VISIBLE);
                }
                if (anchorView.getVisibility() != VISIBLE) {
                    anchorView.setVisibility(VISIBLE);
                }
            }else {
                if (textView.getVisibility() == VISIBLE) {
                    textView.setVisibility(INVISIBLE);
                }
                if (anchorView.getVisibility() == VISIBLE) {
                    anchorView.setVisibility(INVISIBLE);
                }
            }
        }
        @Override
        public void updateVolume() {
            Log.d(TAG, "setVolume!!!");
            // Any failure, such as an absent field or a player not yet created, is caught and
            // printed, leaving the volume unchanged.
            try{
                // 通过反射取 VideoView 内部的 MediaPlayer
                Field field = VideoView.class.getDeclaredField("mMediaPlayer");
                field.setAccessible(true);
                MediaPlayer mp = (MediaPlayer) field.get(videoView);
                float volume = mVolume*itemVolume/100;
                mp.setVolume(volume, volume);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public void release() {
            Log.d(TAG, "release!!!");

            if(videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setOnErrorListener(null);
            videoView.suspend();

            removeAllViews();
        }
        @Override
        public void updateDbgInfo() {
            if(!videoView.isPlaying()) return;

            long nowTick = TimeUtil.g_TimeUtil.getNowTick();
            // 实际播放毫秒数
            int curPos = videoView.getCurrentPosition();
            // 文件长度数
            int totalLen = videoView.getDuration();
            //正常播放的毫秒数
            long needPos = nowTick - scheduleTime;

            testInfo = "["+totalLen+"] "+needPos+"/"+curPos+"/"+(needPos-curPos);
            updateTextView();
        }

        /**
         * The view is added at 1x1 before the path is set and start() is requested at once;
         * onPrepared then either seeks and plays or pauses.
         */
        private void initVideo(String url) {

            videoView = new CustomerVideoView(getContext());
            if(isLogoLayer) {
                videoView.setZOrderMediaOverlay(true);
            }
            videoView.setLayoutParams(new LayoutParams(1,1));
            addView(videoView);

            videoView.setMediaController(null);
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setVideoPath(url);
            videoView.start();
        }
        private void buildPosition() {
            if(mediaWidth == 0 || mediaHeight == 0) return;
            int w = rt.width();
            int h = rt.height();
            vrt = _buildVideoViewShowRect(w, h, mediaWidth, mediaHeight);
            Log.d(TAG, "buildPosition=" + w + "," + h + "-" + vrt.left + "," + vrt.top + "," + vrt.width() + "," + vrt.height());
        }
        private void updateLayout() {
            if(vrt == null) return;
            FrameLayout.LayoutParams param1 = new LayoutParams(vrt.width(), vrt.height());
            param1.gravity = Gravity.TOP|Gravity.LEFT;
            param1.leftMargin = vrt.left;
            param1.topMargin = vrt.top;
            videoView.setLayoutParams(param1);
        }
        private void updateTextView() {
            String s = "就绪："+preparedTime+"，播放："+startTime+", 进度："+testInfo;
            textView.setText(s);
        }
        /**
         * Starts only when not already playing and stamps the first start time in anchor mode.
         */
        private void tryPlay() {
            if(!videoView.isPlaying()) {
                videoView.start();

                if(bAnchor && startTime == "") {
                    Date dt = TimeUtil.g_TimeUtil.getNowDate();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                    startTime = sdf.format(dt);
                    updateTextView();
                }
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG,"MediaPlayer.onError("+what+", "+extra+")");
            log4android.error("MediaPlayer.onError("+what+", "+extra+")");
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG,"MediaPlayer prepared");
            log4android.debug("MediaPlayer prepared");

            if(bAnchor && preparedTime == "") {
                Date dt = TimeUtil.g_TimeUtil.getNowDate();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                preparedTime = sdf.format(dt);
                updateTextView();
            }

            mediaWidth = mp.getVideoWidth();
            mediaHeight = mp.getVideoHeight();
            buildPosition();
            updateLayout();

            float volume = mVolume*itemVolume/100;
            mp.setVolume(volume,volume);
            mp.setLooping(true);
            isPrepared = true;

            if(needPlayed) {
                long ts= TimeUtil.g_TimeUtil.getNowTick() - scheduleTime;
                videoView.seekTo((int)ts);

                if(bAnchor && startTime == "") {
                    Date dt = TimeUtil.g_TimeUtil.getNowDate();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                    startTime = sdf.format(dt);
                    updateTextView();
                }

                tryPlay();
            }else {
                videoView.pause();
            }

        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG,"MediaPlayer completed");
        }
    }

    // 测量时不按视频尺寸，直接使用布局给定的大小
    private class CustomerVideoView extends VideoView {
        public CustomerVideoView(Context context) {
            super(context);
        }

        public CustomerVideoView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomerVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs,defStyleAttr);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width =getDefaultSize(0,widthMeasureSpec);
            int height =getDefaultSize(0,heightMeasureSpec);
            setMeasuredDimension(width,height);

        }
    }

    /**
     * Web page item for format_type 3. The page loads in the constructor, so a prepare-only cue is
     * already loading while hidden; the play, volume and readout hooks do nothing.
     */
    private class WebViewContainer extends PlayerFrameLayout {
        private WebView playerView;
        public WebViewContainer(@NonNull Context context,String url) {
            super(context);
            this.setBackgroundColor(Color.argb(255,0,0,0));
            initView(url);
        }
        @Override
        public void play() {
            Log.v(TAG, "play!!!");

        }

        @Override
        public void showDbgView() {

        }

        @Override
        public void updateVolume() {
            Log.d(TAG, "setVolume!!!");

        }
        @Override
        public void release() {
            Log.d(TAG, "release!!!");
            if(playerView != null) {
                playerView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                playerView.clearHistory();
                playerView.destroy();
                playerView = null;
            }

            removeAllViews();
        }
        @Override
        public void updateDbgInfo() {

        }

        /**
         * The user agent from setPlaySetting2 replaces the default only when non-empty. Each
         * requested navigation is loaded in this same WebView and reported as handled.
         */
        private void initView(String url) {
            playerView = new WebView(getContext());
            initWebViewSettings(playerView);

            WebSettings settings = playerView.getSettings();
            if(!mUserAgent.isEmpty()) {
                settings.setUserAgentString(mUserAgent);
            }

            playerView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            playerView.loadUrl(url);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            playerView.setLayoutParams(lp);
            addView(playerView);
        }

        /**
         * Enables JavaScript, DOM storage, databases and media playback without a user gesture,
         * turns off form and password saving and cross-origin access from file URLs, and points
         * database, geolocation and app cache at one private directory.
         */
        private void initWebViewSettings(WebView webView) {
            webView.setInitialScale(0);
            webView.setVerticalScrollBarEnabled(false);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            String databasePath = webView.getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
            webSettings.setDatabaseEnabled(true);
            webSettings.setDatabasePath(databasePath);
            webSettings.setGeolocationDatabasePath(databasePath);
            // 开启 DOM storage API 功能
            webSettings.setDomStorageEnabled(true);
            // 开启地理定位
            webSettings.setGeolocationEnabled(true);
            // 开启 Application Caches 功能
            webSettings.setAppCacheMaxSize(5242880L);
            webSettings.setAppCachePath(databasePath);
            webSettings.setAppCacheEnabled(true);
        }
    }

    /**
     * Draws a 1 px red dashed outline, 6 on and 6 off, around its area; inside each player it
     * fills the frame from the origin, so getRight and getBottom equal its width and height.
     */
    private class AnchorView extends View {
        private Paint paint = new Paint();

        public AnchorView(Context context) {
            super(context);
            paint.setStrokeWidth(1.0F);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[]{6,6},0) );
            paint.setColor(Color.argb(255,255,0,0));
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawRect(0,0,getRight(),getBottom(),paint);
        }
    }

    // 统一计算位置
    // 容器的位置，考虑缩放
    private Rect _buildContainerViewShowRect(int x, int y, int w, int h) {
        // Each axis scales only when scaling is enabled and both the screen and scaled sizes on
        // that axis are positive; otherwise its ratio stays 1.
        int sw = mScreenWidth;
        int sh = mScreenHeight;

        float width_Ratio = 1;
        float height_Ratio = 1;
        boolean needResize = false;
        if(mScaledEnabled) {
            if(sw > 0 && mScaledWidth > 0) {
                width_Ratio = (float) mScaledWidth / (float) sw;
                needResize = true;
            }
            if(sh > 0 && mScaledHeight > 0) {
                height_Ratio = (float) mScaledHeight / (float) sh;
                needResize = true;
            }
        }

        // Edges are scaled and truncated one by one; with a width ratio of 0.5 only, x 101 and
        // width 300 give left 50 and right (int)(401*0.5) = 200, while y and height stay as they
        // are.
        int nx = x, ny = y, nr = x + w, nb = y + h;
        if(needResize) {
            nx = (int) (x * width_Ratio);
            ny = (int) (y * height_Ratio);
            nr = (int) ((x + w) * width_Ratio);
            nb = (int) ((y + h) * height_Ratio);
        }
        return new Rect(nx, ny, nr, nb);
    }

    // 考虑视频本身长宽，计算视频缩放的大小
    private Rect _defaultCalcFunc(float itemWidth, float itemHeight,float imageWidth, float imageHeight){
        // Fits the image inside the item with aspect ratio kept and centres it: 1920x1080 in
        // 800x600 gives ratios 2.4 and 1.8, so width fills, height is 1080/2.4 = 450, and the rect
        // is (0, 75, 800, 525).
        float xRatio = imageWidth / itemWidth;
        float yRatio = imageHeight / itemHeight;
        float imageScaleRatio = xRatio > yRatio?xRatio:yRatio;
        // The larger ratio decides which side touches the box; 720x1280 in 800x600 fits by height,
        // width 337.5, giving (231, 0, 568, 600).
        boolean fullTextureWidth = xRatio > yRatio;
        float _fitWidth = fullTextureWidth?itemWidth:imageWidth / imageScaleRatio;
        float _fitHeight = fullTextureWidth?imageHeight / imageScaleRatio:itemHeight;
        float _dy = (itemHeight - _fitHeight) / 2;
        float _dx = (itemWidth - _fitWidth) / 2;

        return new Rect((int)_dx, (int)_dy, (int)(_dx+_fitWidth), (int)(_dy+_fitHeight));
    }
    private Rect _buildVideoViewShowRect(int itemWidth, int itemHeight, int imageWidth, int imageHeight) {
        // Mode 1 stretches the video over the whole item box. Otherwise the media size is first
        // scaled by the same screen-to-scaled ratios as the containers, then fitted by
        // _defaultCalcFunc; a width ratio of 0.5 alone turns 1920x1080 into 960x1080 before
        // fitting.
        if(mContentMode == 1) {
            return new Rect(0, 0, itemWidth, itemHeight);
        }
        // 取拉伸系数
        int sw = mScreenWidth;
        int sh = mScreenHeight;
        float width_Ratio = 1;
        float height_Ratio = 1;
        boolean needResize = false;
        if(mScaledEnabled) {
            if(sw > 0 && mScaledWidth > 0) {
                width_Ratio = (float) mScaledWidth / (float) sw;
                needResize = true;
            }
            if(sh > 0 && mScaledHeight > 0) {
                height_Ratio = (float) mScaledHeight / (float) sh;
                needResize = true;
            }
        }

        int nw = imageWidth, nh = imageHeight;
        if(needResize) {
            nw = (int) (nw * width_Ratio);
            nh = (int) (nh * height_Ratio);
        }

        return _defaultCalcFunc(itemWidth, itemHeight, nw, nh);
    }
}
