package com.belroto.core.adlib.model;

/**
 * A sponsor's banner image with its link and tracking URLs.
 */
public class SponsorBanner {
    public SponsorBanner(){}

    public String banner;
    public String redirection;
    public String click;
    public String view;
}
