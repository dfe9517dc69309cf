package com.norridex.media.gus.azmi;

/** The app's module singleton, created on first use. */
public class AppModule {
    static class Holder {
        static final AppModule INSTANCE = new AppModule();
    }
}
