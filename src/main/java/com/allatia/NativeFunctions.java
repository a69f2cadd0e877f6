/*
 * Declares static entry points with native bodies, through which Java reports key states,
 * game-service sign-in, score and achievement results, and purchase events; a call throws
 * UnsatisfiedLinkError unless its library is loaded.
 */
package com.allatia;

public class NativeFunctions {

    /**
     * Two variants carry the same key report, with an int or a float state.
     */
    public static native void update_keystate_i(int key, int state);
    public static native void update_keystate_f(int key, float state);
    
    public static native void gc_authenticate(boolean straightLaunch, String accountName, String ServerAuthCode);
    public static native void gc_ack_score(boolean success, String leaderboardId, long score);
    public static native void gc_ack_achievement(boolean success, String achievementId);
    
    //iap native calls
    public static native void iap_setinitialized();
    public static native void iap_updateitemstatus(String itemIdentifier, boolean on, String message);
    public static native void iap_usercancel(String item);
    public static native void iap_purchaseitem(String item, boolean success);
}
