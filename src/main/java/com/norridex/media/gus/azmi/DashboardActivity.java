package com.norridex.media.gus.azmi;

/**
 * Base of the app's dashboard screens, the ones the other screens name as their parents.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
