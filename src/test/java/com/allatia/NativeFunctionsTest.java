/*
 * Loads the game's native library and calls each NativeFunctions method once with sample
 * arguments, so any Java declaration that no longer matches an exported symbol fails the test.
 */
package com.allatia;

import org.junit.Test;

/** A method whose signature drifts from its native symbol fails with UnsatisfiedLinkError. */
public class NativeFunctionsTest
{
	@Test
	public void eachMethodReachesTheGamesLibrary() {
		System.loadLibrary("allatia");
		NativeFunctions.update_keystate_i(1, 1);
		NativeFunctions.update_keystate_f(2, 0.5f);
		NativeFunctions.gc_authenticate(true, "player", "code");
		NativeFunctions.gc_ack_score(true, "board", 42L);
		NativeFunctions.gc_ack_achievement(false, "first");
		NativeFunctions.iap_setinitialized();
		NativeFunctions.iap_updateitemstatus("item", true, "owned");
		NativeFunctions.iap_usercancel("item");
		NativeFunctions.iap_purchaseitem("item", false);
	}
}
