/*
 * Stand-in for the Facebook account's profile (the real SDK is a sign-in service and is not
 * used). Its values come from the account settings file that the stand-in LoginManager reads;
 * a value missing there is an empty string.
 */
package com.facebook;

public class Profile {
    private final String id;
    private final String email;
    private final String firstName;
    private final String gender;
    private final String location;

    public Profile(String id, String email, String firstName, String gender, String location) {
        this.id = id;
        this.email = email;
        this.firstName = firstName;
        this.gender = gender;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGender() {
        return gender;
    }

    public String getLocation() {
        return location;
    }
}
