/*
 * Callback that receives a single string result when asynchronous work finishes.
 */
package tw.net.renneno.hongu.general;

public interface AsyncResponse {
	void processFinish(String result);
}
