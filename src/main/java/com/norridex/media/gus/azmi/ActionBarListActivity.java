/*
 * Declares an abstract AndromoActivity base that listens for AdapterView item clicks.
 */
package com.norridex.media.gus.azmi;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
	implements AdapterView.OnItemClickListener {

}
