/*
 * Serializable team id and name; the empty-string initializers run before the constructor body, so
 * the constructor arguments always win.
 */
package com.wellevel.kvk.model;

import java.io.Serializable;

public class Team implements Serializable {
    private static final long serialVersionUID = 1L;

    public Team(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String id = "";
    public String name = "";
}
