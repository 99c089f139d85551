/*
 * Cordova plugin entry point that handles one action, "coolMethod". It echoes the first string
 * argument back to the JavaScript caller, or reports an error when that string is empty.
 */
package com.bg.plugin_for_exoplayer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class rktv_plugin_for_exoplayer extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
      // Any other action name falls through to false, which tells Cordova this plugin did not
      // handle it.
      if (action.equals("coolMethod")) {
        String message = args.getString(0);
        this.coolMethod(message, callbackContext);
        return true;
      }
      return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
      if (message != null && message.length() > 0) {
        callbackContext.success(message);
      } else {
        callbackContext.error("Expected one non-empty string argument.");
      }
    }
}
