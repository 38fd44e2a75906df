/*
 * Has DkbHotLib load the DKB native library as soon as the activity is created.
 */
package com.x2.dkb;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lib.DkbHotLib;

public class AppActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DkbHotLib.load(this, "DKB");
    }
}
