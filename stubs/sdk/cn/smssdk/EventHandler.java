/*
 * Stand-in for the SMS verification SDK's EventHandler (the SMS service is not rebuilt).
 * SMSSDK calls afterEvent on each registered handler.
 */
package cn.smssdk;

public class EventHandler {

	public void afterEvent(int event, int result, Object data) {
	}
}
