/*
 * Serializable user profile: AuthUserTask fills it from the authenticate reply, and HttpService
 * puts accessToken into the Authorization header of every get and post.
 */
package com.wellevel.kvk.model;

import java.io.Serializable;

public class User implements  Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String firstname;
    public String lastname;
    public String facebookID;
    public String facebookToken;
    public String accessToken;
    public String picture;
    public String pictureLarge;
    public int position;
    public int totalScore;
    public int type;
    public Boolean isFacebookFriend;
}
