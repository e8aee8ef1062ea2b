/*
 * Defines outfit visibility levels with numeric codes and converts a level to and from its code
 * and to and from the matching radio button id in the access choice group. Unknown codes and
 * unknown button ids both fall back to PRIVATE, and PRIVATE maps to the private button, so
 * converting a level to a button id and back returns the same level.
 */
package com.zalvenor.myoutfits.enums;

import com.zalvenor.myoutfits.R;

/**
 * Enumeration that represent the outfit access level in the app. The values that are currently
 * supported: PRIVATE, FRIENDS_ONLY, PUBLIC and ALL.
 */
public enum  OutfitAccessType {

    PRIVATE(0),
    FRIENDS_ONLY(1),
    PUBLIC(2),
    /**
     * ALL has code 9, not 3, so getAccessTypeByValue(3) falls through to PRIVATE.
     */
    ALL(9);

    private final int value;

    OutfitAccessType(int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }

    public static OutfitAccessType getAccessTypeByValue(int value) {

        for (OutfitAccessType accessType : OutfitAccessType.values()) {

            if (value == accessType.getValue()) {
                return accessType;
            }
        }
        return OutfitAccessType.PRIVATE;
    }

    public static OutfitAccessType getAccessTypeByIdentifier (int radioButtonID) {

        OutfitAccessType result;

        // The private button has no case of its own; like any unknown id, it lands in default and
        // gives PRIVATE.
        switch (radioButtonID) {
            case R.id.radioGroupAccessOptionPublic: {
                result = OutfitAccessType.PUBLIC;
                break;
            }

            case R.id.radioGroupAccessOptionFriendsOnly: {
                result = OutfitAccessType.FRIENDS_ONLY;
                break;
            }

            case R.id.radioGroupAccessOptionAll: {
                result = OutfitAccessType.ALL;
                break;
            }

            default: {
                result = OutfitAccessType.PRIVATE;
                break;
            }
        }
        return result;
    }

    public static int getIdentifierByAccessType(OutfitAccessType outfitAccessType) {
        int result;

        // A null outfitAccessType throws NullPointerException here; PRIVATE, the only value not
        // listed, selects the private button through default.
        switch (outfitAccessType) {
            case PUBLIC: {
                result = R.id.radioGroupAccessOptionPublic;
                break;
            }

            case FRIENDS_ONLY: {
                result = R.id.radioGroupAccessOptionFriendsOnly;
                break;
            }

            case ALL: {
                result = R.id.radioGroupAccessOptionAll;
                break;
            }

            default: {
                result = R.id.radioGroupAccessOptionPrivate;
                break;
            }
        }

        return result;
    }
}
