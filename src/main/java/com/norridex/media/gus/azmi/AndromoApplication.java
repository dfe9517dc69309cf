package com.norridex.media.gus.azmi;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {


	private static Resources resources = null;
	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	private static Context appContext = null;
	private RefWatcher refWatcher;

	public static Resources getAppResources() {
		return resources;
	}

	/** The application's context, for parts that have none of their own (the audio cache's folder). */
	public static Context getAppContext() {
		return appContext;
	}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded.
        android.support.multidex.MultiDex.install(this);
    }

	/**
	 * Launch all initialization configured to run at application start.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		refWatcher = RefWatcher.DISABLED;
		// Stored statically so getAppResources works without a Context. It returns null until
		// onCreate has run.
		resources = getResources();
		appContext = getApplicationContext();

		// Touch the module singletons so that they are created at startup.
		AppModule module = AppModule.Holder.INSTANCE;
		module = AppModule.Holder.INSTANCE;
		module = AppModule.Holder.INSTANCE;
		module = AppModule.Holder.INSTANCE;
		AdManager.init();
		AppService service = AppService.Holder.INSTANCE;
		service = AppService.Holder.INSTANCE;
	}

}
