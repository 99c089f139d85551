/*
 * A FrameLayout layer that holds CustomViewFrame children placed at absolute positions, each keyed
 * by a device id. Three layers (main, web and logo) are created lazily as static singletons, each
 * tied to the Activity of its first request. setPlaySetting reads a JSON settings object. It
 * stores the screen and scaling values, rotates and offsets the layer, then has prepareVMs throw
 * away every child and rebuild them from "device_vms". getVM and getAllVM read the resulting map,
 * clearAllVMs tears it down, and addToActivity must be called for a layer to appear in the window.
 */
package com.bg.ipcrenderer2;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomLayerFrame extends FrameLayout {

    protected static final String TAG = "CustomLayerFrame";

    private final Logger log4android = Logger.getLogger(CustomLayerFrame.class);

    /**
     * These statics outlive any one Activity. Once created, a layer keeps the Activity it was
     * built with, and later calls with a different Activity get the old instance back.
     */
    private static CustomLayerFrame s_frame = null;
    private static CustomLayerFrame s_frameWeb = null;
    private static CustomLayerFrame s_frameLogo = null;

    private int mDeg = 0;
    private int mContentMode = 2;
    int mMarginLeft = 0;
    int mMarginTop = 0;
    int mScreenWidth = 0;
    int mScreenHeight = 0;
    int mScaledWidth = 0;
    int mScaledHeight = 0;
    boolean mScaledEnabled = false;
    String mUserAgent = "";

    private HashMap<String, CustomViewFrame> viewFrameMap = new HashMap<>();
    private Activity activity = null;
    /**
     * Set only by getLayerFrameLogo. It forces content mode 2 on this layer and is passed to every
     * child it creates.
     */
    private boolean isLogoLayer = false;

    public CustomLayerFrame(Activity v)
    {
        super(v);
        activity = v;
        initView();
    }

    public void init() {

    }

    public void unInit(){
        clearAllVMs();
    }

    private void initView(){

    }

    /**
     * Only creates the three layers; each one still needs addToActivity to be shown.
     */
    static public void initAllLayer(Activity ac)
    {
        getLayerFrame(ac);
        getLayerFrameWeb(ac);
        getLayerFrameLogo(ac);
    }

    static public CustomLayerFrame getLayerFrame(Activity ac)
    {
        if(s_frame != null){
            return s_frame;
        }

        s_frame = new CustomLayerFrame(ac);
        s_frame.isLogoLayer = false;
        s_frame.init();

        return s_frame;
    }

    static public CustomLayerFrame getLayerFrameWeb(Activity ac)
    {
        if(s_frameWeb != null){
            return s_frameWeb;
        }

        s_frameWeb = new CustomLayerFrame(ac);
        s_frameWeb.isLogoLayer = false;
        s_frameWeb.init();

        return s_frameWeb;
    }

    static public CustomLayerFrame getLayerFrameLogo(Activity ac)
    {
        if(s_frameLogo != null){
            return s_frameLogo;
        }

        s_frameLogo = new CustomLayerFrame(ac);
        s_frameLogo.isLogoLayer = true;
        s_frameLogo.init();

        return s_frameLogo;
    }

    public void addToActivity()
    {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // addContentView adds the layer beside the existing content, so layers added later draw
        // above those added earlier.
        params.copyFrom(activity.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        activity.addContentView(this, params);
    }

    public void setPlaySetting(JSONObject obj){
        Log.d(TAG, "setPlaySetting...");
        try {
            int contentMode = obj.optInt("content_mode", 2);
            int screenWidth = obj.optInt("screen_width", 0);
            int screenHeight = obj.optInt("screen_height", 0);
            int marginLeft = obj.optInt("margin_left", 0);
            int marginTop = obj.optInt("margin_top", 0);
            int rotation = obj.optInt("rotation", 0);
            int scaledWidth = obj.optInt("scaled_width", 0);
            int scaledHeight = obj.optInt("scaled_height", 0);
            boolean scaledEnabled = obj.optBoolean("scaled_enabled", false);
            String userAgent = obj.optString("user_agent", "");
            // getJSONArray throws when "device_vms" is missing. This happens before any field is
            // assigned, so the catch below leaves the layer unchanged.
            JSONArray viewSettings = obj.getJSONArray("device_vms");

            mScreenWidth = screenWidth;
            mScreenHeight = screenHeight;
            // A zero or negative size becomes MATCH_PARENT (-1), and that value is passed on to
            // every child through setPlaySetting2.
            if(mScreenWidth <= 0){
                mScreenWidth = WindowManager.LayoutParams.MATCH_PARENT;
            }
            if(mScreenHeight <= 0){
                mScreenHeight = WindowManager.LayoutParams.MATCH_PARENT;
            }
            mScaledWidth = scaledWidth;
            mScaledHeight = scaledHeight;
            mScaledEnabled = scaledEnabled;

            mUserAgent = userAgent;

            // Runs before the new margins are stored, so rotateScreen lays out with the old
            // margins. _adjustViewContainer then swaps in the new ones while keeping the rotated
            // size, but only when the margins changed.
            rotateMe(rotation);

            if(isLogoLayer) {
                contentMode = 2;
            }
            mContentMode = contentMode;

            if(mMarginLeft != marginLeft || mMarginTop != marginTop) {
                mMarginLeft = marginLeft;
                mMarginTop = marginTop;

                _adjustViewContainer();
            }

            // Every child is destroyed and rebuilt on each call, even when its settings have not
            // changed.
            prepareVMs(viewSettings, rotation);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list follows HashMap order, which is not the order of "device_vms".
     */
    public ArrayList<CustomViewFrame> getAllVM(){
        ArrayList<CustomViewFrame> lst = new ArrayList<>();

        Iterator<Map.Entry<String, CustomViewFrame>> iter = viewFrameMap.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<String, CustomViewFrame> pair = iter.next();
            lst.add(pair.getValue());
        }

        return lst;
    }

    public CustomViewFrame getVM(String deviceId)
    {
        // Returns null for an unknown id.
        CustomViewFrame vm = viewFrameMap.get(deviceId);
        return vm;
    }

    public void clearAllVMs()
    {
        Log.d(TAG, "clearAllVMs...");
        log4android.debug("clearAllVMs...");
        Iterator<Map.Entry<String, CustomViewFrame>> iter = viewFrameMap.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, CustomViewFrame> pair = iter.next();
            CustomViewFrame vm = pair.getValue();
            vm.clear();
            vm.unInit();
        }
        viewFrameMap.clear();
        removeAllViews();
    }

    public void prepareVMs(JSONArray viewSettings, int rotation)
    {
        // Each child is cleared and uninitialised before the map is emptied and the views are
        // removed, so no old child stays attached.
        clearAllVMs();

        Log.d(TAG, "prepareVMs...");
        log4android.debug("prepareVMs...");

        try {
            // A missing required key (device_id, x_axis, y_axis, width or height) throws and ends
            // the loop. Children built before that entry stay in place.
            for (int i = 0; i < viewSettings.length(); i++) {
                JSONObject view_obj = viewSettings.getJSONObject(i);
                String viewId = view_obj.getString("device_id");
                int marginLeft, marginTop, dWidth, dHeight;
                marginLeft = view_obj.getInt("x_axis");
                marginTop = view_obj.getInt("y_axis");
                dWidth = view_obj.getInt("width");
                dHeight = view_obj.getInt("height");
                int contentMode = view_obj.optInt("content_mode", 2);

                // add childLayer
                CustomViewFrame childLayer = new CustomViewFrame(activity, isLogoLayer);
                childLayer.init();
                childLayer.setPlaySetting2(contentMode, mScreenWidth, mScreenHeight, rotation, mScaledWidth, mScaledHeight, mScaledEnabled, mUserAgent);
                // Child sizes and offsets are in pixels from the layer's top-left corner. The
                // layer's own rotation then turns the children with it.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dWidth, dHeight);
                lp.gravity = Gravity.TOP | Gravity.LEFT;// android.view.Gravity
                lp.leftMargin = marginLeft;
                lp.topMargin = marginTop;
                childLayer.setLayoutParams(lp);
                addView(childLayer);
                viewFrameMap.put(viewId, childLayer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rotateMe(int deg) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        rotateScreen(deg, dm.widthPixels, dm.heightPixels);
    }

    public void rotateScreen(int deg, int origWidth, int origHeight) {
        // mDeg starts at 0, so a first call with 0 returns here and leaves the layout params as
        // they are.
        if (mDeg == deg) return;
        mDeg = deg;

        int width = origWidth;
        int height = origHeight;
        // For 90 or 270 degrees the sides swap, and the translation below moves the rotated view
        // back over the display. For example, with 1920x1080 and deg 90: width = 1080, height =
        // 1920, px = 540, py = 960, translation X = 420 and Y = -420. Rotating about the center
        // then covers 0..1920 by 0..1080.
        if(deg != 0 && deg != 180){
            width = origHeight;
            height = origWidth;
        }

        float px = width / 2, py = height / 2;

        float positionX = 0, positionY = 0;

        if (mDeg == 0 || mDeg == 180) {
            positionX = 0;
            positionY = 0;
        } else {
            positionX = py - px;
            positionY = px - py;
        }
        // These params carry no gravity. _adjustViewContainer adds TOP|LEFT when the margins
        // change.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.leftMargin = mMarginLeft;
        lp.topMargin = mMarginTop;

        this.setLayoutParams(lp);
        this.setTranslationX(positionX);
        this.setTranslationY(positionY);
        this.setRotation(mDeg);
    }

    private void _adjustViewContainer()
    {
        // The stored margins replace the old ones; the size stays, full or as rotateScreen set it.
        ViewGroup.LayoutParams old = getLayoutParams();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(old != null ? old.width : FrameLayout.LayoutParams.MATCH_PARENT, old != null ? old.height : FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT; //android.view.Gravity
        lp.leftMargin = mMarginLeft;
        lp.topMargin = mMarginTop;
        this.setLayoutParams(lp);
    }
}
