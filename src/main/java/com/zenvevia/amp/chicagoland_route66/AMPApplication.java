/*
 * Application class for this app package that adds no behavior of its own: construction and
 * onCreate pass straight to LibraryApplication, and the class carries the crash-report annotation.
 */
package com.zenvevia.amp.chicagoland_route66;

import com.zenvevia.amp.lib.LibraryApplication;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class AMPApplication extends LibraryApplication {
    private final String TAG = AMPApplication.class.getSimpleName();

    public AMPApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
