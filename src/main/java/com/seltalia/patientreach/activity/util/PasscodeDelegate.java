/*
 * Callback for a correct passcode entry, called once and then dropped.
 */
package com.seltalia.patientreach.activity.util;

public interface PasscodeDelegate
{
	void onPasscodeVerified();
}
