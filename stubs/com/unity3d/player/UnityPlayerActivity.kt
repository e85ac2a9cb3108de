// Stand-in for the Unity engine's game activity, which is not rebuilt here: a plain Activity that
// shows nothing, so that the consent screen can open the game.
package com.unity3d.player

import android.app.Activity

/**
 * Unity's class builds a UnityPlayer as its content view, while this one has no body.
 */
open class UnityPlayerActivity : Activity()
