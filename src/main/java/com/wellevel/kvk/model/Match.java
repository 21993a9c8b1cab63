/*
 * Match record whose Date and Team fields are Serializable too, so a Match serializes whole;
 * GetMatchTask leaves a score null when it is unknown.
 */
package com.wellevel.kvk.model;

import java.io.Serializable;
import java.util.Date;

public class Match implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public Date date;
    public Team homeTeam, visitTeam;
    public Integer scoreHome, scoreVisit;

}
