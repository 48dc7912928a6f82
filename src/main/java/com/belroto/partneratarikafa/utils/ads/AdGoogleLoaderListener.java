package com.belroto.partneratarikafa.utils.ads;

/**
 * Listener for Ad Network.
 */
public abstract class AdGoogleLoaderListener
{
    /**
     * Empty body, so a subclass overrides it only if it needs the callback.
     */
    public void onVideoAdFailed() {}
}
