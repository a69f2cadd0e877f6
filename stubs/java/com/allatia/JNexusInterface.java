/*
 * Stand-in for the game's activity, where its engine runs. The game itself is not part of this
 * source.
 */
package com.allatia;

import android.app.Activity;

public class JNexusInterface extends Activity
{
}
