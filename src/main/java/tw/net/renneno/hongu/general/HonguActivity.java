/*
 * Cordova host activity that loads the configured launch URL once Cordova has initialised.
 */
package tw.net.renneno.hongu.general;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class HonguActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}
}
