/*
 * Declares an abstract DashboardActivity base that listens for AdapterView item clicks.
 */
package com.norridex.media.gus.azmi;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
	implements AdapterView.OnItemClickListener {

}
