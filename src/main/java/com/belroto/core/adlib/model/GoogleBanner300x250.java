/*
 * Mutable holder of three public strings: impression URL, ad id, click URL.
 */
package com.belroto.core.adlib.model;

public class GoogleBanner300x250 {
    public GoogleBanner300x250(){}

    public String imp_url;
    public String ad_id;
    public String click_url;
}
