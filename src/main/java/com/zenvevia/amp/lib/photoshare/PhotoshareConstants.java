package com.zenvevia.amp.lib.photoshare;

/**
 * Marker shared by the photo-share screens. No constant of it is used yet.
 */
public interface PhotoshareConstants {
}
