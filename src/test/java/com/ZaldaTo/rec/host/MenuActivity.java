package com.ZaldaTo.rec.host;

import android.app.Activity;

/** A host screen that is not flagged for the toolbar. */
public class MenuActivity extends Activity {
}
