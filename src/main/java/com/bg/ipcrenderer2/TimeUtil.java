/*
 * Converts local clock readings into estimated server time, using values supplied by sync plus a
 * manual millisecond offset. One shared instance lives in g_TimeUtil. Until sync stores a nonzero
 * serverTime, getNowTick returns local time plus that offset.
 */
package com.bg.ipcrenderer2;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

public class TimeUtil {
	static TimeUtil g_TimeUtil = new TimeUtil();

	protected static final String LOG_TAG = "TimeUtil";

	protected TimeUtil() {
	}
	/**
	 * If a required key is missing, fields read before the failure keep their new values, but
	 * serverTime is zeroed so conversion falls back to local time.
	 */
	public void sync(JSONObject jRunParams) {
		Log.v(LOG_TAG, "sync once...");
		try {
			syncedPingTime = jRunParams.getLong("syncedPingTime");
			syncedPongTime = jRunParams.getLong("syncedPongTime");
			serverTime = jRunParams.getLong("serverTime");
			adjustLapse = jRunParams.getLong("adjustLapse");
			adjustedMilliseSecond = jRunParams.optLong("adjustedMilliseSecond", 0);
		} catch(Exception e) {
			e.printStackTrace();
			serverTime = 0;
		}
		Log.v(LOG_TAG, "serverTime..." + serverTime + ",adjustLapse=" + adjustLapse + ",adjustedMilliseSecond=" + adjustedMilliseSecond);
	}

	private long syncedPingTime = 0;
	private long syncedPongTime = 0;
	private long serverTime = 0;
	private long adjustLapse = 0;
	private long adjustedMilliseSecond = 0;


	/**
	 * 获取当前（server）毫秒时间戳
	 */
	public long getNowTick() {
		long localNowTick = new Date().getTime();
		return _toServerTick(localNowTick);
	}

	/**
	 * 获取当前（server）时间
	 */
	public Date getNowDate() {
		long localNowTick = new Date().getTime();
		long nowTick = _toServerTick(localNowTick);
		return new Date(nowTick);
	}

	private long _toServerTick(long localNowTick) {
		if(serverTime == 0) {
			return _humanAdjust(localNowTick);
		}
		// Example: serverTime 1000, syncedPongTime 500, adjustLapse 20 and local now 800 give 1000
		// + 20 + 300 = 1320, before adjustedMilliseSecond is added.
		long lapse = localNowTick - syncedPongTime;
		long ad = adjustLapse + lapse;
		long ret = serverTime + ad;
		return _humanAdjust(ret);
	}
	private long _humanAdjust(long ret) {
		return ret + adjustedMilliseSecond;
	}
}
