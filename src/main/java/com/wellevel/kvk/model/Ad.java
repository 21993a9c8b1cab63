/*
 * Base type for ads, holding an id and a list of region strings that subclasses extend with their
 * own payload.
 */
package com.wellevel.kvk.model;

import java.util.List;

public class Ad {
    Integer id;
    List<String> regions;

    public Ad( Integer id, List<String> regions ){
        this.id = id;
        this.regions = regions;
    }

    public Integer getId(){
        return this.id;
    }

    public List<String> getRegions(){
        return this.regions;
    }
}
