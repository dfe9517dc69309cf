package com.norridex.media.gus.azmi;

/** The app's service singleton, created on first use. */
public class AppService {
    static class Holder {
        static final AppService INSTANCE = new AppService();
    }
}
