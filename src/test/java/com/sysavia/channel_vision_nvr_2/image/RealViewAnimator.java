package com.sysavia.channel_vision_nvr_2.image;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator run its own code in the host. Robolectric's ShadowViewAnimator keeps the shown
 * child in a field of its own, which ViewSwitcher.getNextView does not read, so an ImageSwitcher
 * would put each new picture on the child it is about to hide.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
