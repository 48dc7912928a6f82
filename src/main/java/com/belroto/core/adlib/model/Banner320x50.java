package com.belroto.core.adlib.model;

/**
 * A web-view banner: the page that shows the ad.
 */
public class Banner320x50 {
    public Banner320x50(){}

    public String url;
}
