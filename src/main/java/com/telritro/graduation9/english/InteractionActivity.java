package com.telritro.graduation9.english;

import android.app.Activity;

// Opened by the click-me button of MainActivity.
public class InteractionActivity extends Activity {

}
