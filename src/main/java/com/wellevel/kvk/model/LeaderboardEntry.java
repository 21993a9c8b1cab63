/*
 * Plain holder for one leaderboard row with public fields; both flags start false and avatar stays
 * null until a bitmap is assigned.
 */
package com.wellevel.kvk.model;

import android.graphics.Bitmap;

public class LeaderboardEntry {
    public int position;
    public String userID;
    public String name;
    public String picture;
    public String pictureLarge;
    public String facebookID;
    public boolean isFacebookFriend = false;
    public boolean isMe = false;
    public int points;
    public Bitmap avatar;
}
