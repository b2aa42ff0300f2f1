package com.ZaldaTo.rec.host;

import android.app.Activity;

/** The host's game screen, flagged RECPLAY_UI in the host manifest. */
public class GameActivity extends Activity {
}
