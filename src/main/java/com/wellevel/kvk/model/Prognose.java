/*
 * Predicted score for one match; the ints default to 0 and points stays null until set.
 */
package com.wellevel.kvk.model;

import java.io.Serializable;

public class Prognose implements Serializable {
    private static final long serialVersionUID = 1L;

    public String matchID;
    public int scoreHome, scoreVisit;
    public Integer points;
}
