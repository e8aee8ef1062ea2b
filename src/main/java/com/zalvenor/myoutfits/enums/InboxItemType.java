/*
 * Gives each inbox item kind a numeric code and a lowercase string name, with converters in both
 * directions. Any code or string that no branch recognizes maps to CUSTOM, so CUSTOM is also the
 * fallback.
 */
package com.zalvenor.myoutfits.enums;

public enum InboxItemType {

    ADMIN_MESSAGE(0),
    NEW_OUTFIT_LIKE(1),
    /**
     * Code 2 is not used, so getInboxTypeByValue(2) returns CUSTOM.
     */
    NEW_OUTFIT_COMMENT(3),
    CUSTOM(99);

    private final int value;

    InboxItemType(int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }

    public static InboxItemType getInboxTypeByValue(int value) {

        for (InboxItemType type : InboxItemType.values()) {

            if (value == type.getValue()) {
                return type;
            }
        }
        return InboxItemType.CUSTOM;
    }

    public static InboxItemType getTypeByString(String typeAsString) {
        InboxItemType type = CUSTOM;

        // Matching ignores case, so "ADMIN_MESSAGE" also gives ADMIN_MESSAGE; a null argument
        // throws NullPointerException here.
        if (typeAsString.equalsIgnoreCase("admin_message")) {
            type = ADMIN_MESSAGE;
        } else if (typeAsString.equalsIgnoreCase("new_outfit_like")) {
            type = NEW_OUTFIT_LIKE;
        } else if (typeAsString.equalsIgnoreCase("new_outfit_comment")) {
            type = NEW_OUTFIT_COMMENT;
        }

        return type;
    }

    public static String getStringByType(InboxItemType type) {
        String typeAsString = "custom";

        // CUSTOM has no case and keeps the preset "custom"; a null type throws
        // NullPointerException at the switch.
        switch (type) {
            case ADMIN_MESSAGE: {
                typeAsString = "admin_message";
                break;
            }

            case NEW_OUTFIT_LIKE: {
                typeAsString = "new_outfit_like";
                break;
            }

            case NEW_OUTFIT_COMMENT: {
                typeAsString = "new_outfit_comment";
                break;
            }
        }

        return typeAsString;
    }
}
