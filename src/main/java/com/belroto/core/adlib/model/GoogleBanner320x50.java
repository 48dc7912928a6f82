/*
 * Ad model whose public string fields are filled by reflection from JSON keys of the same name.
 */
package com.belroto.core.adlib.model;

public class GoogleBanner320x50 {
    public GoogleBanner320x50(){}

    public String imp_url;
    public String ad_id;
    public String click_url;
}
