/*
 * Ad variant that carries an HTML string alongside the id and regions kept by Ad.
 */
package com.wellevel.kvk.model;

import java.util.List;

public class HtmlAdModel extends Ad {

    private String html;

    public HtmlAdModel( Integer id, List<String> regions, String html ){
        super(id, regions);
        this.html = html;
    }

    public String getHtml(){
        return this.html;
    }
}
