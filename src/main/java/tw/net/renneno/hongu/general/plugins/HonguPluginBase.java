/*
 * Routes each Cordova action to a subclass's public method of the same name that takes (JSONArray,
 * CallbackContext), using reflection. Subclasses only add such methods and need no switch on the
 * action name.
 */
package tw.net.renneno.hongu.general.plugins;

import java.lang.reflect.InvocationTargetException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class HonguPluginBase extends CordovaPlugin {

	// Runs the action's public method; false makes Cordova answer INVALID_ACTION.
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		try {
			// getMethod only finds public methods, inherited ones included. For example, action
			// "setUrl" invokes setUrl(args, callbackContext).
			getClass().getMethod(action, JSONArray.class, CallbackContext.class).invoke(this, args, callbackContext);
			return true;
		} catch (NoSuchMethodException | IllegalAccessException e) {
			return false;
		} catch (InvocationTargetException e) {
			// The cause is unwrapped so that a JSONException thrown by the handler reaches Cordova
			// as if execute had thrown it. Any other cause is rethrown unchecked.
			if (e.getCause() instanceof JSONException)
				throw (JSONException) e.getCause();
			throw new RuntimeException(e.getCause());
		}
	}
}
