// Stand-in for the Cocos2d-x engine's activity. The real one hosts the engine's GL view and
// runs the game; here it is a plain activity, so that X1 and its lifecycle run.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
