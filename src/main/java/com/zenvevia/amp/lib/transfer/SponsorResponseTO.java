package com.zenvevia.amp.lib.transfer;

/**
 * Sponsor rows (banner images and their links).
 */
public class SponsorResponseTO extends AbstractResponseTO<SponsorTO>
{
}
