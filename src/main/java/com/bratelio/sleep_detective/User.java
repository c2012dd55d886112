/*
 * Holds a user's profile fields. Both constructors set gender to "" and age to 0, and the
 * four-argument one turns a null avatarUrl into "".
 */
package com.bratelio.sleep_detective;

/**
 * 用户实体类
 */
public class User {
    public long id;
    public String phone;
    public String nickname;
    public String avatarUrl;
    public String gender;
    public int age;        // 年龄

    /**
     * id stays 0 and avatarUrl null here.
     */
    public User(String phone, String nickname) {
        this.phone = phone;
        this.nickname = nickname;
        this.gender = "";
        this.age = 0;
    }

    public User(String phone, String nickname, long id, String avatarUrl) {
        this.phone = phone;
        this.nickname = nickname;
        this.id = id;
        this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
        this.gender = "";
        this.age = 0;
    }
}
