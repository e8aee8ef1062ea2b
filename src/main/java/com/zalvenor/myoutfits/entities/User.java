package com.zalvenor.myoutfits.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Representation of user entity as recieved from the server
 * Basically a POJO
 */
public class User implements Serializable {

    /**
     * User ids are strings here, unlike the long ids of comments and outfits.
     */
    @SerializedName("user_id")
    private String userId;

    private String name;

    /**
     * about_me and image_url have no SerializedName, so the field names themselves are the JSON
     * keys; renaming them breaks parsing unless an annotation is added.
     */
    private String about_me;

    private String image_url;

    /**
     * The server key pub_photos_num fills publicPhotos.
     */
    @SerializedName("pub_photos_num")
    private int publicPhotos;

    private int followers;

    /**
     * Kept as a Boolean, so null stays distinct from false; the getter and setter use Boolean too,
     * so no unboxing happens.
     */
    @SerializedName("is_following")
    private Boolean isFollowing;

    /**
     * Basic constructor
     * @param userId user id
     * @param name user name
     * @param about_me about me section of user
     * @param image_url url of profile picture
     * @param publicPhotos number of public photos for this user
     * @param followers number of followers this user have
     * @param isFollowing is the user being followed by current user
     */
    public User(String userId, String name, String about_me, String image_url, int publicPhotos,
                int followers, Boolean isFollowing) {
        this.userId = userId;
        this.name = name;
        this.about_me = about_me;
        this.image_url = image_url;
        this.publicPhotos = publicPhotos;
        this.followers = followers;
        this.isFollowing = isFollowing;
    }

    // region Getters & Setters

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAboutMe() {
        return about_me;
    }

    public void setAboutMe(String aboutMe) {
        about_me = aboutMe;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String imageUrl) {
        image_url = imageUrl;
    }

    public int getPublicPhotos() {
        return publicPhotos;
    }

    public void setPublicPhotos(int publicPhotos) {
        this.publicPhotos = publicPhotos;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public Boolean getIsFollowing() {
        return isFollowing;
    }

    public void setIsFollowing(Boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    // endregion
}
