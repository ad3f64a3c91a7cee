// Stand-in for Cordova 2.x's CallbackContext (not served here): the app subclasses it to hear a plug-in's answer.
package org.apache.cordova.api;

public class CallbackContext {
	public void success(String message) {
	}
}
