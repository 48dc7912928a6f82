package com.belroto.core.adlib.model;

/**
 * A full-screen Google ad: its unit code and the view and click tracking URLs.
 */
public class Interstitial {
    public Interstitial(){}

    public String code;
    public String adview;
    public String click;
    public String view;
}
