package com.belroto.core.adlib.model;

/**
 * A web-view banner: the page that shows the ad.
 */
public class Banner300x250 {
    public Banner300x250(){}

    public String url;
}
