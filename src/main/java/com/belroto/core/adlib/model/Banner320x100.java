package com.belroto.core.adlib.model;

/**
 * A web-view banner: the page that shows the ad.
 */
public class Banner320x100 {
    public Banner320x100(){}

    public String url;
}
