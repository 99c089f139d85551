/*
 * Delivers LocalBroadcastManager broadcasts to the Cordova page. The page subscribes by action
 * name through execute, and each name gets one receiver that is kept in the receivers map and
 * registered for an IntentFilter of that name. Each matching intent's extras are converted
 * recursively to JSON and sent on the subscriber's kept callback. removeEventListener and
 * onDestroy unregister receivers, so the map and the broadcast manager hold the same set.
 */
package com.bg.plugin_for_broadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class hands native LocalBroadcastManager broadcasts to the page: each intent received under
 * a name the page listens to reaches it as one JSON object of the intent's extras.
 */
public class rktv_plugin_for_broadcaster extends CordovaPlugin {

    /**
     * Keyed by broadcast action name, with at most one receiver a name: the one currently
     * registered with the broadcast manager.
     */
    private final Map<String, BroadcastReceiver> receivers = new HashMap<String, BroadcastReceiver>();

    /**
     * addEventListener leaves the callback unanswered and open for later broadcasts. Any action
     * other than the two handled returns false, so the page's call fails.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("addEventListener")) {
            this.addEventListener(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("removeEventListener")) {
            this.removeEventListener(args.getString(0));
            // Success is answered at once, whether or not a receiver existed for the name.
            callbackContext.success();
            return true;
        }
        return false;
    }

    /**
     * getInstance hands back one process-wide manager, so the repeated lookups register and
     * unregister on the same instance.
     */
    private LocalBroadcastManager broadcastManager() {
        return LocalBroadcastManager.getInstance(cordova.getActivity());
    }

    private void addEventListener(String name, final CallbackContext callbackContext) {
        // One receiver a name: a second subscription replaces the first.
        removeEventListener(name);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Bundle extras = intent.getExtras();
                    // An intent without extras still reaches the page, as an empty object.
                    JSONObject data = (extras != null) ? toJSON(extras) : new JSONObject();
                    PluginResult result = new PluginResult(PluginResult.Status.OK, data);
                    // Keeping the callback lets the same page callback receive every later
                    // broadcast instead of only the first.
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                }
            }
        };
        receivers.put(name, receiver);
        broadcastManager().registerReceiver(receiver, new IntentFilter(name));
    }

    /**
     * Removing a name that has no receiver does nothing. A known name is taken out of the map and
     * unregistered.
     */
    private void removeEventListener(String name) {
        Optional.ofNullable(receivers.remove(name)).ifPresent(new Consumer<BroadcastReceiver>() {
            @Override
            public void accept(BroadcastReceiver receiver) {
                broadcastManager().unregisterReceiver(receiver);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregisters every receiver still subscribed, then empties the map so none is
        // unregistered twice.
        for (BroadcastReceiver receiver : receivers.values()) {
            broadcastManager().unregisterReceiver(receiver);
        }
        receivers.clear();
        super.onDestroy();
    }

    private static JSONObject toJSON(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            json.put(key, toJSONValue(bundle.get(key)));
        }
        return json;
    }

    /**
     * A Bundle becomes an object, and a Collection or any Java array becomes a JSONArray whose
     * elements are converted again. Null becomes JSONObject.NULL, and anything else is put as it
     * stands. For example, a list of two Bundles becomes an array of two objects.
     */
    private static Object toJSONValue(Object value) throws JSONException {
        if (value instanceof Bundle) {
            return toJSON((Bundle) value);
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJSONValue(item));
            }
            return array;
        } else if (value != null && value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJSONValue(Array.get(value, i)));
            }
            return array;
        }
        // JSONObject.put removes the key when given plain null, so NULL keeps the key with a JSON
        // null.
        return value == null ? JSONObject.NULL : value;
    }
}
