package com.zenvevia.amp.lib.map;

import org.robolectric.annotation.Implements;

import android.widget.ZoomButtonsController;

/**
 * Robolectric's own shadow of ZoomButtonsController skips its constructor (no zoom controls, no owner view);
 * this empty shadow takes its place so the framework class itself runs, as on a device.
 */
@Implements(ZoomButtonsController.class)
public class RealZoomButtons {
}
