package com.zalvenor.myoutfits.entities;

import java.util.Map;

/**
 * Generic object that represents a Firebase Cloud Messaging message data section.
 * It recieves a map of key-value pairs of strings and converts it to relevant members.
 */
public class FcmMessageData {

    // region Members

    private MessageCode code;
    private MessageImportance importance;
    private String title;
    private String body;
    private String iconName;
    private String soundName;
    private Integer amount;

    // endregion

    /**
     * Constructor that parses a map which represents the FCM data payload to members
     * @param dataPayload - a map with the keys "message_code", "importance", "title", "body",
     *                    "icon", "sound" and "amount"
     */
    public FcmMessageData(Map<String, String> dataPayload) {

        // Missing keys give null; the enum lookups turn null into NONE and LOW, while title, body,
        // icon and sound stay null.
        String messageCode = dataPayload.get("message_code");
        String messageImportance = dataPayload.get("importance");
        String messageTitle = dataPayload.get("title");
        String messageBody = dataPayload.get("body");
        String messageIcon = dataPayload.get("icon");
        String messageSound = dataPayload.get("sound");

        this.code = MessageCode.getMessageCodeByValue(messageCode);
        this.importance = MessageImportance.getMessageImportanceByValue(messageImportance);
        this.title = messageTitle;
        this.body = messageBody;
        this.iconName = messageIcon;
        this.soundName = messageSound;

        // Integer.decode accepts hex and octal forms, so "0x10" gives 16 and "010" gives 8. A
        // missing or malformed amount becomes 0, so amount is never null after this constructor.
        try {
            if (dataPayload.get("amount") != null) {
                this.amount = Integer.decode(dataPayload.get("amount"));
            } else {
                this.amount = 0;
            }
        } catch (NumberFormatException e) {
            // Malformed amount falls back to zero
            this.amount = 0;
        }
    }

    /**
     * Constructor that accepts only message code and importance
     * @param code msg code value
     * @param importance importance value
     */
    public FcmMessageData(String code, String importance) {
        // Only code, importance and amount are set; title, body, icon and sound names stay null.
        this.code = MessageCode.getMessageCodeByValue(code);
        this.importance = MessageImportance.getMessageImportanceByValue(importance);
        this.amount = 0;
    }

    /**
     * Constructor that accepts message code, importance, title and body
     * @param code code
     * @param importance importance
     * @param title title of message
     * @param body body of message
     */
    public FcmMessageData(String code, String importance, String title, String body) {
        // Icon and sound names stay null here.
        this.code = MessageCode.getMessageCodeByValue(code);
        this.importance = MessageImportance.getMessageImportanceByValue(importance);
        this.title = title;
        this.body = body;
        this.amount = 0;
    }

    // region Getters
    public MessageCode getCode() {
        return code;
    }

    public MessageImportance getImportance() {
        return importance;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getIconName() {
        return iconName;
    }

    public String getSoundName() {
        return soundName;
    }

    // endregion

    // region Setters
    public void setCode(MessageCode code) {
        this.code = code;
    }

    public void setImportance(MessageImportance importance) {
        this.importance = importance;
    }

    /**
     * Every constructor sets amount, and the setter takes an int, so this is never null.
     */
    public Integer getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    // endregion

    /**
     * Enumeration containing the different message codes in the app
     */
    public enum MessageCode {
        VISIT_REMINDER("visit_reminder"),
        NEW_OUTFIT_LIKE("new_outfit_like"),
        NEW_FOLLOWER("new_follower"),
        NEW_OUTFIT_COMMENT("new_outfit_comment"),
        CUSTOM("custom"),
        NONE("none");

        private final String value;

        MessageCode(String newValue) {
            value = newValue;
        }

        public String getValue() { return value; }

        /**
         * Matching ignores case, so "Custom" gives CUSTOM; null or unknown values give NONE
         * instead of throwing.
         */
        public static MessageCode getMessageCodeByValue(String value) {

            if (value != null) {
                for (MessageCode code : MessageCode.values()) {
                    if (value.equalsIgnoreCase(code.getValue())) {
                        return code;
                    }
                }
            }
            return MessageCode.NONE;
        }
    }


    /**
     * Enumeration containing the different importance values of messages in the app
     */
    public enum MessageImportance {
        LOW("low"),
        NORMAL("normal"),
        HIGH("high");

        private final String value;

        MessageImportance(String newValue) {
            value = newValue;
        }

        public String getValue() { return value; }

        /**
         * Null or unknown importance falls back to LOW instead of throwing; matching ignores case.
         */
        public static MessageImportance getMessageImportanceByValue(String value) {

            if (value != null) {
                for (MessageImportance code : MessageImportance.values()) {
                    if (value.equalsIgnoreCase(code.getValue())) {
                        return code;
                    }
                }
            }
            return MessageImportance.LOW;
        }
    }
}
