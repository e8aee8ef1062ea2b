package com.zalvenor.myoutfits.database.dataobjects;

import com.google.gson.annotations.SerializedName;
import com.zalvenor.myoutfits.enums.InboxItemType;

/**
 * Entity mapped to table "INBOX_ITEM".
 * Gson reads it from the server's inbox JSON through the SerializedName keys.
 */
public class InboxItem {

    // region Members

    @SerializedName("id")
    private Long id;

    @SerializedName("is_read")
    private Boolean isRead;

    /**
     * Held as the server's string ("admin_message", "new_outfit_like", "new_outfit_comment",
     * anything else is custom) and handed out as an InboxItemType. The table stores the type's
     * number.
     */
    @SerializedName("item_type")
    private String itemType;

    /**
     * How many likes or comments the item gathers.
     */
    @SerializedName("amount")
    private Integer amount;

    /**
     * The name shown in the message: the commenter, or the admin message's title.
     */
    @SerializedName("name")
    private String name;

    @SerializedName("img_url_primary")
    private String imgUrlPrimary;

    @SerializedName("img_url_secondary")
    private String imgUrlSecondary;

    /**
     * Seconds, not milliseconds, since epoch.
     */
    @SerializedName("last_update")
    private Long lastUpdate;

    /**
     * The outfit a like or comment item is about; null for other items.
     */
    @SerializedName("outfit_id")
    private Long outfitId;

    /**
     * The admin message's text.
     */
    @SerializedName("extra_info")
    private String extraInfo;

    // endregion

    public InboxItem() {
    }

    public InboxItem(Long id, Boolean isRead, InboxItemType itemType, Integer amount, String name,
                     String imgUrlPrimary, String imgUrlSecondary, Long lastUpdate, Long outfitId,
                     String extraInfo) {
        this.id = id;
        this.isRead = isRead;
        setItemType(itemType);
        this.amount = amount;
        this.name = name;
        this.imgUrlPrimary = imgUrlPrimary;
        this.imgUrlSecondary = imgUrlSecondary;
        this.lastUpdate = lastUpdate;
        this.outfitId = outfitId;
        this.extraInfo = extraInfo;
    }

    // region Getters & Setters

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    /**
     * Unknown type strings give CUSTOM; a missing type gives null.
     */
    public InboxItemType getItemType() {
        return itemType != null ? InboxItemType.getTypeByString(itemType) : null;
    }

    public void setItemType(InboxItemType itemType) {
        this.itemType = itemType != null ? InboxItemType.getStringByType(itemType) : null;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUrlPrimary() {
        return imgUrlPrimary;
    }

    public void setImgUrlPrimary(String imgUrlPrimary) {
        this.imgUrlPrimary = imgUrlPrimary;
    }

    public String getImgUrlSecondary() {
        return imgUrlSecondary;
    }

    public void setImgUrlSecondary(String imgUrlSecondary) {
        this.imgUrlSecondary = imgUrlSecondary;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Long getOutfitId() {
        return outfitId;
    }

    public void setOutfitId(Long outfitId) {
        this.outfitId = outfitId;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    // endregion
}
