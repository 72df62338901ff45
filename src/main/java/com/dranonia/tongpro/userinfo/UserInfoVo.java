/*
 * A Gson model for a userInfo JSON array whose items carry userID and userKey. toJson serializes
 * the object with Gson under those key names, and toString gives a readable form of the list.
 */
package com.dranonia.tongpro.userinfo;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserInfoVo {

  /**
   * Starts as an empty list, so a new instance serializes userInfo as [] instead of leaving the
   * field out.
   */
  @SerializedName("userInfo")
  public ArrayList<UserInfoItem> userInfoList = new ArrayList<>();

  public static class UserInfoItem {

    @SerializedName("userID")
    public String userId;
    @SerializedName("userKey")
    public int userKey;

  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  @Override
  public String toString() {
    return "UserInfoVO{" + "userInfo=" + userInfoList + '}';
  }
}
