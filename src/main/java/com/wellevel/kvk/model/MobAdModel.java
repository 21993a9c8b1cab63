/*
 * Ad variant that carries a unit_id string alongside the id and regions kept by Ad.
 */
package com.wellevel.kvk.model;

import java.util.List;

public class MobAdModel extends Ad {

    private String unit_id;

    public MobAdModel( Integer id, List<String> regions, String unit_id ){
        super(id, regions);
        this.unit_id = unit_id;
    }

    public String getUnit_id(){
        return this.unit_id;
    }
}
