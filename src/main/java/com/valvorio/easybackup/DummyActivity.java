/*
 * Activity whose creation only calls the superclass, with no layout or other work.
 */
package com.valvorio.easybackup;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
    }
}
