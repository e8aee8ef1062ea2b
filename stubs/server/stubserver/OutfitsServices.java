/*
 * Stand-in for the app's outside web service (the *.php services RestManager calls), part of the
 * replacement web server in stubs/server. It keeps users, credentials, tags, outfits, comments,
 * likes, follows, blocks, mutes, reports, inbox items, push tokens and contact messages in memory
 * and answers each service with the data shapes the app's callers read. Mailed codes are printed
 * to the log instead of being mailed.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The services and their in-memory state. Every public method is synchronized on this object, so
 * the state stays consistent while the HTTP server serves requests on several threads.
 */
public class OutfitsServices {

    /**
     * The shared secret DefaultRequest mixes into its Checksum header.
     */
    public static final String APP_SECRET_KEY = "APP_SECRET_KEY_PLACEHOLDER";

    /**
     * Services a caller may use before it has credentials (User-Id "" and password "").
     */
    public static final Set<String> REGISTRATION_SERVICES = new HashSet<>(Arrays.asList(
            "requestemailregistration", "verifyemailregistration", "facebookregistration",
            "recoverprofilewithfacebook", "anonymousregistration"));

    /**
     * Tags a new registration gets when it asks for them with add_def_tags=1.
     */
    public static final List<String> DEFAULT_TAGS = Collections.unmodifiableList(Arrays.asList(
            "Casual", "Work", "Party", "Sport", "Summer", "Winter"));

    public static final int OUTFITS_PAGE_SIZE = 12;
    public static final int COMMENTS_PAGE_SIZE = 10;
    public static final int INBOX_PAGE_SIZE = 10;

    public static final int ACCESS_PUBLIC = 2;

    /**
     * A failed service call; the server answers it with response_code 7.
     */
    public static class ServiceFailure extends Exception {
        private static final long serialVersionUID = 1L;

        public ServiceFailure(String message) {
            super(message);
        }
    }

    // region Records

    static class UserRecord {
        long id;
        String password;
        String name = "";
        String aboutMe = "";
        String imageUrl = "";
        String email;
        String facebookId;
        String gender;
        String location;
        String country;
        String city;
        String languageCode;
        boolean registered;
        String firebaseToken;
        final Set<Long> following = new LinkedHashSet<>();
        final Set<Long> blocked = new LinkedHashSet<>();
        final Set<Long> muted = new LinkedHashSet<>();
    }

    static class TagRecord {
        long id;
        long userId;
        String name;
    }

    static class OutfitRecord {
        long id;
        long userId;
        String url = "";
        String thumbnailUrl = "";
        String description = "";
        int access;
        Long lastWorn;
        int views;
        long timeCreated;
        final List<Long> tagIds = new ArrayList<>();
        final Set<Long> likedBy = new LinkedHashSet<>();
    }

    static class CommentRecord {
        long id;
        long outfitId;
        long userId;
        String text;
        long timeAdded;
        final Set<Long> likedBy = new LinkedHashSet<>();
    }

    static class InboxRecord {
        long id;
        long userId;
        String itemType;
        int amount;
        String name = "";
        String imgUrlPrimary = "";
        String imgUrlSecondary = "";
        long lastUpdate;
        Long outfitId;
        String extraInfo = "";
        boolean read;
        final Set<Long> commenters = new LinkedHashSet<>();
    }

    /**
     * A report of an outfit, kept for reading back (getReports).
     */
    public static class Report {
        public final long outfitId;
        public final long reporterId;
        public final String reason;

        Report(long outfitId, long reporterId, String reason) {
            this.outfitId = outfitId;
            this.reporterId = reporterId;
            this.reason = reason;
        }
    }

    /**
     * A contactus message, kept for reading back (getContactMessages).
     */
    public static class ContactMessage {
        public final long userId;
        public final String email;
        public final String title;
        public final String message;

        ContactMessage(long userId, String email, String title, String message) {
            this.userId = userId;
            this.email = email;
            this.title = title;
            this.message = message;
        }
    }

    // endregion

    private final Map<Long, UserRecord> users = new LinkedHashMap<>();
    private final Map<Long, TagRecord> tags = new LinkedHashMap<>();
    private final Map<Long, OutfitRecord> outfits = new LinkedHashMap<>();
    private final Map<Long, CommentRecord> comments = new LinkedHashMap<>();
    private final Map<Long, InboxRecord> inboxItems = new LinkedHashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<ContactMessage> contactMessages = new ArrayList<>();
    /** email -> code waiting for verifyemailregistration */
    private final Map<String, String> emailCodes = new HashMap<>();
    /** facebook id -> {code, user id of the existing profile} waiting for recoverprofilewithfacebook */
    private final Map<String, String[]> facebookCodes = new HashMap<>();
    /** address -> last code mailed to it */
    private final Map<String, String> mailedCodes = new HashMap<>();

    private long nextUserId = 1, nextTagId = 1, nextOutfitId = 1, nextCommentId = 1, nextInboxId = 1;
    private int latestAppVersion = 11;
    private final SecureRandom random = new SecureRandom();

    /**
     * A service: the caller (null for a registration service called without credentials) and the
     * request's parameters in, the "data" of the answer out.
     */
    interface Service {
        JsonElement call(UserRecord caller, Map<String, String> params) throws ServiceFailure;
    }

    private final Map<String, Service> services = new HashMap<>();

    public OutfitsServices() {
        services.put("requestemailregistration", this::requestEmailRegistration);
        services.put("verifyemailregistration", this::verifyEmailRegistration);
        services.put("facebookregistration", this::facebookRegistration);
        services.put("recoverprofilewithfacebook", this::recoverProfileWithFacebook);
        services.put("anonymousregistration", this::anonymousRegistration);
        services.put("registerfirebasetoken", this::registerFirebaseToken);
        services.put("isregisteredtofirebase", this::isRegisteredToFirebase);
        services.put("getmyuserprofile", this::getMyUserProfile);
        services.put("updatemyuserprofile", this::updateMyUserProfile);
        services.put("addtag", this::addTag);
        services.put("addseveraltags", this::addSeveralTags);
        services.put("addoutfit", this::addOutfit);
        services.put("getoutfit", this::getOutfit);
        services.put("getmyoutfitsandtags", this::getMyOutfitsAndTags);
        services.put("getpublicphotos", this::getPublicPhotos);
        services.put("getuserpublicphotos", this::getUserPublicPhotos);
        services.put("getoutfitcomments", this::getOutfitComments);
        services.put("addoutfitcomment", this::addOutfitComment);
        services.put("likeoutfitcomment", this::likeOutfitComment);
        services.put("deletecomment", this::deleteComment);
        services.put("blockuser", this::blockUser);
        services.put("muteuser", this::muteUser);
        services.put("getmutedusers", this::getMutedUsers);
        services.put("getmyinboxitems", this::getMyInboxItems);
        services.put("getunreadinboxitemscount", this::getUnreadInboxItemsCount);
        services.put("setinboxitemreadstatus", this::setInboxItemReadStatus);
        services.put("getuserprofile", this::getUserProfile);
        services.put("followuser", this::followUser);
        services.put("deletetag", this::deleteTag);
        services.put("updatetag", this::updateTag);
        services.put("deleteoutfit", this::deleteOutfit);
        services.put("updateoutfit", this::updateOutfit);
        services.put("likeoutfit", this::likeOutfit);
        services.put("reportoutfit", this::reportOutfit);
        services.put("reportoutfitview", this::reportOutfitView);
        services.put("contactus", this::contactUs);
        services.put("getlatestappversion", this::getLatestAppVersion);
    }

    // region Dispatch and checksum

    /**
     * @return whether a service of this name (without ".php") exists
     */
    public boolean hasService(String name) {
        return services.containsKey(name);
    }

    /**
     * Checks the request's credentials and runs the service.
     *
     * @param name           service name without ".php"
     * @param checksumUrl    the relative service url DefaultRequest signs ("addtag.php[?params]")
     * @param userId         header User-Id ("" before registration)
     * @param checksum       header Checksum
     * @param nonce          header Nonce
     * @param timeStamp      header Time-Stamp
     * @param params         body and url parameters
     * @return the whole answer: {"response_code":3,"data":..}, 7 on failure, 13 on auth failure
     */
    public synchronized JsonObject handle(String name, String checksumUrl, String userId, String checksum,
                                          String nonce, String timeStamp, Map<String, String> params) {
        JsonObject answer = new JsonObject();
        UserRecord caller = null;
        String password;
        if (userId == null || userId.isEmpty()) {
            if (!REGISTRATION_SERVICES.contains(name)) {
                return log(name, "no User-Id for a service that needs one", responseCode(answer, 13));
            }
            password = "";
        } else {
            caller = users.get(parseLongOrNull(userId));
            if (caller == null) {
                return log(name, "unknown User-Id " + userId, responseCode(answer, 13));
            }
            password = caller.password;
        }
        String expected = checksum(checksumUrl, password, nonce, timeStamp);
        if (checksum == null || !expected.equals(checksum)) {
            return log(name, "wrong Checksum", responseCode(answer, 13));
        }
        try {
            JsonElement data = services.get(name).call(caller, params);
            answer.addProperty("response_code", 3);
            answer.add("data", data != null ? data : new JsonObject());
            return answer;
        } catch (ServiceFailure | RuntimeException e) {
            return log(name, "failure: " + e.getMessage(), responseCode(answer, 7));
        }
    }

    /**
     * The Checksum DefaultRequest sends: lowercase hex SHA-256 of
     * "service[?params]&password&nonce&APP_SECRET_KEY&timestamp" (UTF-8).
     */
    public static String checksum(String checksumUrl, String password, String nonce, String timeStamp) {
        String text = String.format("%s&%s&%s&%s&%s", checksumUrl, password, nonce, APP_SECRET_KEY, timeStamp);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject responseCode(JsonObject answer, int code) {
        answer.addProperty("response_code", code);
        return answer;
    }

    private static JsonObject log(String name, String message, JsonObject answer) {
        System.out.println("[stubserver]   " + name + ": " + message);
        return answer;
    }

    // endregion

    // region Hooks for tests and the log

    /**
     * @return the last registration code "mailed" to this address, or null
     */
    public synchronized String getMailedCode(String email) {
        return mailedCodes.get(email);
    }

    /**
     * Puts an admin message into a user's inbox (item_type admin_message, name = title,
     * extra_info = text).
     */
    public synchronized long addAdminMessage(long userId, String title, String text) {
        InboxRecord item = newInboxItem(userId, "admin_message", null);
        item.name = title;
        item.extraInfo = text;
        return item.id;
    }

    /**
     * Sets the version code getlatestappversion answers (11, the app's own, by default).
     */
    public synchronized void setLatestAppVersion(int versionCode) {
        latestAppVersion = versionCode;
    }

    public synchronized List<Report> getReports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<ContactMessage> getContactMessages() {
        return new ArrayList<>(contactMessages);
    }

    /**
     * @return {country, city} that updatemyuserprofile stored for the user (each null while unset)
     */
    public synchronized String[] getUserLocation(long userId) {
        UserRecord user = users.get(userId);
        return new String[]{user.country, user.city};
    }

    // endregion

    // region Registration

    private JsonElement requestEmailRegistration(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        String email = required(p, "email");
        emailCodes.put(email, mailCode(email, "email registration"));
        return new JsonObject();
    }

    /**
     * A right code attaches the email to the calling guest, or gives the credentials of the
     * profile that already has this email, or creates a new profile when there is no caller.
     */
    private JsonElement verifyEmailRegistration(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        String email = required(p, "email");
        String code = required(p, "code");
        JsonObject data = new JsonObject();
        if (!code.equals(emailCodes.get(email))) {
            data.addProperty("verified", false);
            return data;
        }
        emailCodes.remove(email);
        data.addProperty("verified", true);
        UserRecord existing = findUserByEmail(email);
        UserRecord user;
        if (existing != null) {
            user = existing;
        } else if (caller != null) {
            user = caller;
            user.email = email;
            setName(user, p.get("name"));
        } else {
            user = newUser(p);
            user.email = email;
            setName(user, p.get("name"));
        }
        user.registered = true;
        boolean newCredentials = user != caller;
        data.addProperty("new_credentials_required", newCredentials);
        if (newCredentials) {
            addCredentials(data, user);
        }
        return data;
    }

    /**
     * A Facebook id or email of an existing profile gets a mailed code ({"new_profile": false});
     * otherwise the calling guest, or a new profile, becomes that Facebook profile.
     */
    private JsonElement facebookRegistration(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        String facebookId = required(p, "fb_id");
        String email = optional(p, "email");
        JsonObject data = new JsonObject();
        UserRecord existing = findUserByFacebookId(facebookId);
        if (existing == null && !email.isEmpty()) {
            existing = findUserByEmail(email);
        }
        if (existing != null && existing != caller) {
            String address = existing.email != null ? existing.email : email;
            facebookCodes.put(facebookId, new String[]{mailCode(address, "facebook profile recovery"), String.valueOf(existing.id)});
            data.addProperty("new_profile", false);
            return data;
        }
        UserRecord user = caller != null ? caller : newUser(p);
        setFacebookDetails(user, facebookId, email, p);
        user.registered = true;
        data.addProperty("new_profile", true);
        addCredentials(data, user);
        return data;
    }

    private JsonElement recoverProfileWithFacebook(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        String facebookId = required(p, "fb_id");
        String code = required(p, "code");
        String[] pending = facebookCodes.get(facebookId);
        JsonObject data = new JsonObject();
        UserRecord user = pending != null && code.equals(pending[0]) ? users.get(Long.parseLong(pending[1])) : null;
        if (user == null) {
            data.addProperty("verified", false);
            return data;
        }
        facebookCodes.remove(facebookId);
        setFacebookDetails(user, facebookId, optional(p, "email"), p);
        user.registered = true;
        data.addProperty("verified", true);
        addCredentials(data, user);
        return data;
    }

    private JsonElement anonymousRegistration(UserRecord caller, Map<String, String> p) {
        UserRecord user = newUser(p);
        JsonObject data = new JsonObject();
        addCredentials(data, user);
        return data;
    }

    private UserRecord newUser(Map<String, String> p) {
        UserRecord user = new UserRecord();
        user.id = nextUserId++;
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder password = new StringBuilder();
        for (byte b : bytes) {
            password.append(String.format("%02x", b & 0xff));
        }
        user.password = password.toString();
        user.languageCode = p.get("language_code");
        users.put(user.id, user);
        if ("1".equals(p.get("add_def_tags"))) {
            for (String name : DEFAULT_TAGS) {
                newTag(user.id, name);
            }
        }
        System.out.println("[stubserver]   new user " + user.id);
        return user;
    }

    private void setFacebookDetails(UserRecord user, String facebookId, String email, Map<String, String> p) {
        user.facebookId = facebookId;
        if (user.email == null && !email.isEmpty()) {
            user.email = email;
        }
        setName(user, p.get("name"));
        if (p.containsKey("gender")) {
            user.gender = p.get("gender");
        }
        if (p.containsKey("location")) {
            user.location = p.get("location");
        }
    }

    private static void setName(UserRecord user, String name) {
        if (name != null && !name.isEmpty()) {
            user.name = name;
        }
    }

    private static void addCredentials(JsonObject data, UserRecord user) {
        data.addProperty("userId", String.valueOf(user.id));
        data.addProperty("password", user.password);
    }

    /**
     * "Mails" a new six-digit code: prints it to the log and keeps it for getMailedCode.
     */
    private String mailCode(String address, String purpose) {
        String code = String.format("%06d", random.nextInt(1000000));
        mailedCodes.put(address, code);
        System.out.println("[stubserver] MAIL to " + address + ": your " + purpose + " code is " + code);
        return code;
    }

    private UserRecord findUserByEmail(String email) {
        for (UserRecord user : users.values()) {
            if (email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    private UserRecord findUserByFacebookId(String facebookId) {
        for (UserRecord user : users.values()) {
            if (facebookId.equals(user.facebookId)) {
                return user;
            }
        }
        return null;
    }

    // endregion

    // region Profile and push token

    private JsonElement registerFirebaseToken(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        caller.firebaseToken = required(p, "token");
        return new JsonObject();
    }

    private JsonElement isRegisteredToFirebase(UserRecord caller, Map<String, String> p) {
        JsonObject data = new JsonObject();
        data.addProperty("registered", caller.firebaseToken != null);
        return data;
    }

    private JsonElement getMyUserProfile(UserRecord caller, Map<String, String> p) {
        return userJson(caller, caller);
    }

    private JsonElement updateMyUserProfile(UserRecord caller, Map<String, String> p) {
        setName(caller, p.get("name"));
        if (p.containsKey("about_me")) {
            caller.aboutMe = p.get("about_me");
        }
        if (p.containsKey("image_url")) {
            caller.imageUrl = p.get("image_url");
        }
        if (p.containsKey("country")) {
            caller.country = p.get("country");
        }
        if (p.containsKey("city")) {
            caller.city = p.get("city");
        }
        return new JsonObject();
    }

    private JsonElement getUserProfile(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        return userJson(user(requiredLong(p, "user_id")), caller);
    }

    private JsonElement followUser(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        return setMembership(caller.following, p, "is_following");
    }

    private JsonElement blockUser(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        return setMembership(caller.blocked, p, "should_block");
    }

    private JsonElement muteUser(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        return setMembership(caller.muted, p, "should_mute");
    }

    /**
     * Adds the user named by user_id to the caller's set when the flag is on, removes it when off.
     */
    private JsonElement setMembership(Set<Long> userIds, Map<String, String> p, String flagName) throws ServiceFailure {
        UserRecord user = user(requiredLong(p, "user_id"));
        if (flag(p, flagName)) {
            userIds.add(user.id);
        } else {
            userIds.remove(user.id);
        }
        return new JsonObject();
    }

    private JsonElement getMutedUsers(UserRecord caller, Map<String, String> p) {
        JsonArray ids = new JsonArray();
        for (Long id : caller.muted) {
            ids.add(String.valueOf(id));
        }
        JsonObject data = new JsonObject();
        data.add("user_ids", ids);
        return data;
    }

    private JsonElement contactUs(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        ContactMessage message = new ContactMessage(caller.id, required(p, "email"), optional(p, "title"), required(p, "message"));
        contactMessages.add(message);
        System.out.println("[stubserver]   contact message from " + message.email + ": " + message.title + " / " + message.message);
        return new JsonObject();
    }

    private JsonElement getLatestAppVersion(UserRecord caller, Map<String, String> p) {
        JsonObject data = new JsonObject();
        data.addProperty("version_code", latestAppVersion);
        return data;
    }

    // endregion

    // region Tags

    private JsonElement addTag(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        TagRecord tag = newTag(caller.id, required(p, "name"));
        JsonObject data = new JsonObject();
        data.addProperty("tag_id", tag.id);
        return data;
    }

    private JsonElement addSeveralTags(UserRecord caller, Map<String, String> p) {
        // tag_name_list[0], tag_name_list[1], ... taken in index order
        TreeMap<Integer, String> names = new TreeMap<>();
        for (Map.Entry<String, String> entry : p.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("tag_name_list[") && key.endsWith("]")) {
                Integer index = parseIntOrNull(key.substring("tag_name_list[".length(), key.length() - 1));
                if (index != null) {
                    names.put(index, entry.getValue());
                }
            }
        }
        for (String name : names.values()) {
            newTag(caller.id, name);
        }
        return new JsonObject();
    }

    private JsonElement deleteTag(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        TagRecord tag = ownTag(caller, requiredLong(p, "tag_id"));
        tags.remove(tag.id);
        for (OutfitRecord outfit : outfits.values()) {
            if (outfit.userId == caller.id) {
                outfit.tagIds.remove(tag.id);
            }
        }
        return new JsonObject();
    }

    private JsonElement updateTag(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        TagRecord tag = ownTag(caller, requiredLong(p, "tag_id"));
        tag.name = required(p, "tag_name");
        return new JsonObject();
    }

    private TagRecord newTag(long userId, String name) {
        TagRecord tag = new TagRecord();
        tag.id = nextTagId++;
        tag.userId = userId;
        tag.name = name;
        tags.put(tag.id, tag);
        return tag;
    }

    private TagRecord ownTag(UserRecord caller, long tagId) throws ServiceFailure {
        TagRecord tag = tags.get(tagId);
        if (tag == null || tag.userId != caller.id) {
            throw new ServiceFailure("no tag " + tagId + " of user " + caller.id);
        }
        return tag;
    }

    // endregion

    // region Outfits

    private JsonElement addOutfit(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        OutfitRecord outfit = new OutfitRecord();
        outfit.id = nextOutfitId++;
        outfit.userId = caller.id;
        outfit.url = required(p, "url");
        outfit.thumbnailUrl = optional(p, "thumbnail_url");
        outfit.description = optional(p, "description");
        outfit.access = (int) requiredLong(p, "access");
        outfit.timeCreated = System.currentTimeMillis();
        outfit.tagIds.addAll(ownTagIds(caller, optional(p, "tag_ids")));
        outfits.put(outfit.id, outfit);
        JsonObject data = new JsonObject();
        data.addProperty("outfit_id", outfit.id);
        return data;
    }

    /**
     * Available when the outfit exists and is the caller's own or public.
     */
    private JsonElement getOutfit(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        OutfitRecord outfit = outfits.get(requiredLong(p, "outfit_id"));
        JsonObject data = new JsonObject();
        boolean available = outfit != null && visibleTo(outfit, caller);
        data.addProperty("available", available);
        if (available) {
            data.add("outfit", outfitJson(outfit, caller));
        }
        return data;
    }

    private JsonElement getMyOutfitsAndTags(UserRecord caller, Map<String, String> p) {
        JsonArray tagArray = new JsonArray();
        for (TagRecord tag : tags.values()) {
            if (tag.userId == caller.id) {
                JsonObject json = new JsonObject();
                json.addProperty("tag_id", tag.id);
                json.addProperty("tag_name", tag.name);
                tagArray.add(json);
            }
        }
        JsonArray outfitArray = new JsonArray();
        for (OutfitRecord outfit : outfits.values()) {
            if (outfit.userId == caller.id) {
                outfitArray.add(outfitJson(outfit, caller));
            }
        }
        JsonObject data = new JsonObject();
        data.add("tags", tagArray);
        data.add("outfits", outfitArray);
        return data;
    }

    /**
     * Other users' public outfits, newest first, leaving out the ids sent.
     */
    private JsonElement getPublicPhotos(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        List<OutfitRecord> list = new ArrayList<>();
        for (OutfitRecord outfit : outfits.values()) {
            if (outfit.access == ACCESS_PUBLIC && outfit.userId != caller.id) {
                list.add(outfit);
            }
        }
        return outfitPage(list, caller, p);
    }

    /**
     * One user's public outfits, newest first, leaving out the ids sent.
     */
    private JsonElement getUserPublicPhotos(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        UserRecord user = user(requiredLong(p, "user_id"));
        List<OutfitRecord> list = new ArrayList<>();
        for (OutfitRecord outfit : outfits.values()) {
            if (outfit.access == ACCESS_PUBLIC && outfit.userId == user.id) {
                list.add(outfit);
            }
        }
        return outfitPage(list, caller, p);
    }

    private JsonElement outfitPage(List<OutfitRecord> list, UserRecord caller, Map<String, String> p) throws ServiceFailure {
        Set<Long> leaveOut = idSet(optional(p, "outfit_id_filter_list"));
        List<OutfitRecord> remaining = new ArrayList<>();
        for (OutfitRecord outfit : list) {
            if (!leaveOut.contains(outfit.id)) {
                remaining.add(outfit);
            }
        }
        Collections.sort(remaining, new Comparator<OutfitRecord>() {
            @Override
            public int compare(OutfitRecord a, OutfitRecord b) {
                int byTime = Long.compare(b.timeCreated, a.timeCreated);
                return byTime != 0 ? byTime : Long.compare(b.id, a.id);
            }
        });
        JsonArray array = new JsonArray();
        for (OutfitRecord outfit : remaining.subList(0, Math.min(OUTFITS_PAGE_SIZE, remaining.size()))) {
            array.add(outfitJson(outfit, caller));
        }
        JsonObject data = new JsonObject();
        data.addProperty("more_outfits", remaining.size() > OUTFITS_PAGE_SIZE);
        data.add("outfits", array);
        return data;
    }

    private JsonElement deleteOutfit(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        OutfitRecord outfit = ownOutfit(caller, requiredLong(p, "outfit_id"));
        outfits.remove(outfit.id);
        for (Iterator<CommentRecord> it = comments.values().iterator(); it.hasNext(); ) {
            if (it.next().outfitId == outfit.id) {
                it.remove();
            }
        }
        for (Iterator<InboxRecord> it = inboxItems.values().iterator(); it.hasNext(); ) {
            InboxRecord item = it.next();
            if (item.outfitId != null && item.outfitId == outfit.id) {
                it.remove();
            }
        }
        return new JsonObject();
    }

    private JsonElement updateOutfit(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        OutfitRecord outfit = ownOutfit(caller, requiredLong(p, "outfit_id"));
        if (p.containsKey("access")) {
            outfit.access = (int) requiredLong(p, "access");
        }
        if (p.containsKey("tag_ids")) {
            List<Long> tagIds = ownTagIds(caller, p.get("tag_ids"));
            outfit.tagIds.clear();
            outfit.tagIds.addAll(tagIds);
        }
        if (p.containsKey("description")) {
            outfit.description = p.get("description");
        }
        if (p.containsKey("last_worn")) {
            outfit.lastWorn = requiredLong(p, "last_worn");
        }
        return new JsonObject();
    }

    /**
     * A like from someone else puts a new_outfit_like item (amount = likes from others) into the
     * owner's inbox.
     */
    private JsonElement likeOutfit(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        OutfitRecord outfit = visibleOutfit(caller, requiredLong(p, "outfit_id"));
        boolean liked = flag(p, "liked");
        boolean changed = liked ? outfit.likedBy.add(caller.id) : outfit.likedBy.remove(caller.id);
        if (changed && outfit.userId != caller.id) {
            int likesFromOthers = outfit.likedBy.size() - (outfit.likedBy.contains(outfit.userId) ? 1 : 0);
            InboxRecord item = findInboxItem(outfit.userId, "new_outfit_like", outfit.id);
            if (liked) {
                if (item == null) {
                    item = newInboxItem(outfit.userId, "new_outfit_like", outfit.id);
                }
                item.amount = likesFromOthers;
                item.name = caller.name;
                item.imgUrlSecondary = outfit.thumbnailUrl;
                item.read = false;
                item.lastUpdate = System.currentTimeMillis() / 1000;
            } else if (item != null) {
                item.amount = likesFromOthers;
                if (likesFromOthers == 0) {
                    inboxItems.remove(item.id);
                }
            }
        }
        return new JsonObject();
    }

    private JsonElement reportOutfit(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        OutfitRecord outfit = visibleOutfit(caller, requiredLong(p, "outfit_id"));
        Report report = new Report(outfit.id, caller.id, optional(p, "reason"));
        reports.add(report);
        System.out.println("[stubserver]   outfit " + outfit.id + " reported by user " + caller.id + ": " + report.reason);
        return new JsonObject();
    }

    private JsonElement reportOutfitView(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        visibleOutfit(caller, requiredLong(p, "outfit_id")).views++;
        return new JsonObject();
    }

    private OutfitRecord ownOutfit(UserRecord caller, long outfitId) throws ServiceFailure {
        OutfitRecord outfit = outfits.get(outfitId);
        if (outfit == null || outfit.userId != caller.id) {
            throw new ServiceFailure("no outfit " + outfitId + " of user " + caller.id);
        }
        return outfit;
    }

    private OutfitRecord visibleOutfit(UserRecord caller, long outfitId) throws ServiceFailure {
        OutfitRecord outfit = outfits.get(outfitId);
        if (outfit == null || !visibleTo(outfit, caller)) {
            throw new ServiceFailure("no outfit " + outfitId + " visible to user " + caller.id);
        }
        return outfit;
    }

    private static boolean visibleTo(OutfitRecord outfit, UserRecord caller) {
        return outfit.access == ACCESS_PUBLIC || outfit.userId == caller.id;
    }

    /**
     * "4,9" -> the ids among them that are the caller's tags.
     */
    private List<Long> ownTagIds(UserRecord caller, String tagIds) throws ServiceFailure {
        List<Long> result = new ArrayList<>();
        for (Long id : idSet(tagIds)) {
            TagRecord tag = tags.get(id);
            if (tag != null && tag.userId == caller.id) {
                result.add(id);
            }
        }
        return result;
    }

    // endregion

    // region Comments

    /**
     * Comments of an outfit, newest first, leaving out the ids sent.
     */
    private JsonElement getOutfitComments(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        OutfitRecord outfit = visibleOutfit(caller, requiredLong(p, "outfit_id"));
        Set<Long> leaveOut = idSet(optional(p, "comment_id_filter_list"));
        List<CommentRecord> remaining = new ArrayList<>();
        for (CommentRecord comment : comments.values()) {
            if (comment.outfitId == outfit.id && !leaveOut.contains(comment.id)) {
                remaining.add(comment);
            }
        }
        Collections.reverse(remaining);
        JsonArray array = new JsonArray();
        for (CommentRecord comment : remaining.subList(0, Math.min(COMMENTS_PAGE_SIZE, remaining.size()))) {
            JsonObject json = new JsonObject();
            json.addProperty("comment_id", comment.id);
            json.addProperty("outfit_id", comment.outfitId);
            json.addProperty("time_added", comment.timeAdded);
            json.addProperty("likes", comment.likedBy.size());
            json.addProperty("did_like", comment.likedBy.contains(caller.id));
            json.addProperty("comment", comment.text);
            json.add("commenter", userJson(users.get(comment.userId), caller));
            array.add(json);
        }
        JsonObject data = new JsonObject();
        data.addProperty("more_comments", remaining.size() > COMMENTS_PAGE_SIZE);
        data.add("comments", array);
        return data;
    }

    /**
     * Refused with {"blocked": true} when the outfit's owner blocked the caller. A comment from
     * someone else updates the owner's new_outfit_comment item (amount = distinct commenters).
     */
    private JsonElement addOutfitComment(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        OutfitRecord outfit = visibleOutfit(caller, requiredLong(p, "outfit_id"));
        String text = required(p, "comment");
        JsonObject data = new JsonObject();
        if (users.get(outfit.userId).blocked.contains(caller.id)) {
            data.addProperty("blocked", true);
            return data;
        }
        CommentRecord comment = new CommentRecord();
        comment.id = nextCommentId++;
        comment.outfitId = outfit.id;
        comment.userId = caller.id;
        comment.text = text;
        comment.timeAdded = System.currentTimeMillis() / 1000;
        comments.put(comment.id, comment);

        if (outfit.userId != caller.id) {
            InboxRecord item = findInboxItem(outfit.userId, "new_outfit_comment", outfit.id);
            if (item == null) {
                item = newInboxItem(outfit.userId, "new_outfit_comment", outfit.id);
            }
            item.commenters.remove(caller.id);
            item.commenters.add(caller.id);
            item.amount = item.commenters.size();
            item.name = caller.name;
            item.imgUrlPrimary = caller.imageUrl;
            item.imgUrlSecondary = outfit.thumbnailUrl;
            item.read = false;
            item.lastUpdate = comment.timeAdded;
        }

        data.addProperty("blocked", false);
        data.addProperty("comment_id", comment.id);
        data.addProperty("commenter_user_id", caller.id);
        data.addProperty("commenter_name", caller.name);
        data.addProperty("commenter_image_url", caller.imageUrl);
        return data;
    }

    private JsonElement likeOutfitComment(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        CommentRecord comment = comment(requiredLong(p, "comment_id"));
        if (flag(p, "liked")) {
            comment.likedBy.add(caller.id);
        } else {
            comment.likedBy.remove(caller.id);
        }
        return new JsonObject();
    }

    /**
     * Allowed to the comment's author and to the outfit's owner.
     */
    private JsonElement deleteComment(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        CommentRecord comment = comment(requiredLong(p, "comment_id"));
        OutfitRecord outfit = outfits.get(comment.outfitId);
        if (comment.userId != caller.id && (outfit == null || outfit.userId != caller.id)) {
            throw new ServiceFailure("user " + caller.id + " may not delete comment " + comment.id);
        }
        comments.remove(comment.id);
        return new JsonObject();
    }

    private CommentRecord comment(long commentId) throws ServiceFailure {
        CommentRecord comment = comments.get(commentId);
        if (comment == null) {
            throw new ServiceFailure("no comment " + commentId);
        }
        return comment;
    }

    // endregion

    // region Inbox

    /**
     * The caller's items, last updated first, leaving out the ids sent.
     */
    private JsonElement getMyInboxItems(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        Set<Long> leaveOut = idSet(optional(p, "item_id_filter_list"));
        List<InboxRecord> remaining = new ArrayList<>();
        for (InboxRecord item : inboxItems.values()) {
            if (item.userId == caller.id && !leaveOut.contains(item.id)) {
                remaining.add(item);
            }
        }
        Collections.sort(remaining, new Comparator<InboxRecord>() {
            @Override
            public int compare(InboxRecord a, InboxRecord b) {
                int byTime = Long.compare(b.lastUpdate, a.lastUpdate);
                return byTime != 0 ? byTime : Long.compare(b.id, a.id);
            }
        });
        JsonArray array = new JsonArray();
        for (InboxRecord item : remaining.subList(0, Math.min(INBOX_PAGE_SIZE, remaining.size()))) {
            JsonObject json = new JsonObject();
            json.addProperty("id", item.id);
            json.addProperty("is_read", item.read);
            json.addProperty("item_type", item.itemType);
            json.addProperty("amount", item.amount);
            json.addProperty("name", item.name);
            json.addProperty("img_url_primary", item.imgUrlPrimary);
            json.addProperty("img_url_secondary", item.imgUrlSecondary);
            json.addProperty("last_update", item.lastUpdate);
            json.addProperty("outfit_id", item.outfitId);
            json.addProperty("extra_info", item.extraInfo);
            array.add(json);
        }
        JsonObject data = new JsonObject();
        data.addProperty("more_items", remaining.size() > INBOX_PAGE_SIZE);
        data.add("inbox_items", array);
        return data;
    }

    private JsonElement getUnreadInboxItemsCount(UserRecord caller, Map<String, String> p) {
        int count = 0;
        for (InboxRecord item : inboxItems.values()) {
            if (item.userId == caller.id && !item.read) {
                count++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", count);
        return data;
    }

    private JsonElement setInboxItemReadStatus(UserRecord caller, Map<String, String> p) throws ServiceFailure {
        long itemId = requiredLong(p, "item_id");
        InboxRecord item = inboxItems.get(itemId);
        if (item == null || item.userId != caller.id) {
            throw new ServiceFailure("no inbox item " + itemId + " of user " + caller.id);
        }
        item.read = flag(p, "is_read");
        return new JsonObject();
    }

    private InboxRecord newInboxItem(long userId, String itemType, Long outfitId) {
        InboxRecord item = new InboxRecord();
        item.id = nextInboxId++;
        item.userId = userId;
        item.itemType = itemType;
        item.outfitId = outfitId;
        item.lastUpdate = System.currentTimeMillis() / 1000;
        inboxItems.put(item.id, item);
        return item;
    }

    private InboxRecord findInboxItem(long userId, String itemType, long outfitId) {
        for (InboxRecord item : inboxItems.values()) {
            if (item.userId == userId && item.itemType.equals(itemType) && item.outfitId != null && item.outfitId == outfitId) {
                return item;
            }
        }
        return null;
    }

    // endregion

    // region JSON shapes

    /**
     * User as the app's User entity reads it; is_following as seen by the viewer.
     */
    private JsonObject userJson(UserRecord user, UserRecord viewer) {
        int publicPhotos = 0;
        for (OutfitRecord outfit : outfits.values()) {
            if (outfit.userId == user.id && outfit.access == ACCESS_PUBLIC) {
                publicPhotos++;
            }
        }
        int followers = 0;
        for (UserRecord other : users.values()) {
            if (other.following.contains(user.id)) {
                followers++;
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("user_id", String.valueOf(user.id));
        json.addProperty("name", user.name);
        json.addProperty("about_me", user.aboutMe);
        json.addProperty("image_url", user.imageUrl);
        json.addProperty("pub_photos_num", publicPhotos);
        json.addProperty("followers", followers);
        json.addProperty("is_following", viewer != null && viewer.following.contains(user.id));
        return json;
    }

    /**
     * OutfitPhoto as the app's entity reads it; tag_ids only for the owner, whose tags they are.
     */
    private JsonObject outfitJson(OutfitRecord outfit, UserRecord viewer) {
        int commentCount = 0;
        for (CommentRecord comment : comments.values()) {
            if (comment.outfitId == outfit.id) {
                commentCount++;
            }
        }
        StringBuilder tagIds = new StringBuilder();
        if (viewer != null && viewer.id == outfit.userId) {
            for (Long id : outfit.tagIds) {
                if (tagIds.length() > 0) {
                    tagIds.append(",");
                }
                tagIds.append(id);
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("outfit_id", outfit.id);
        json.addProperty("url", outfit.url);
        json.addProperty("thumbnail_url", outfit.thumbnailUrl);
        json.addProperty("description", outfit.description);
        json.addProperty("access", outfit.access);
        json.addProperty("last_worn", outfit.lastWorn);
        json.addProperty("likes", outfit.likedBy.size());
        json.addProperty("is_liked", viewer != null && outfit.likedBy.contains(viewer.id));
        json.addProperty("user_id", outfit.userId);
        json.addProperty("views", outfit.views);
        json.addProperty("comments", commentCount);
        json.addProperty("time_created", outfit.timeCreated);
        json.addProperty("tag_ids", tagIds.toString());
        return json;
    }

    // endregion

    // region Parameters

    private UserRecord user(long userId) throws ServiceFailure {
        UserRecord user = users.get(userId);
        if (user == null) {
            throw new ServiceFailure("no user " + userId);
        }
        return user;
    }

    private static String required(Map<String, String> p, String name) throws ServiceFailure {
        String value = p.get(name);
        if (value == null) {
            throw new ServiceFailure("missing parameter " + name);
        }
        return value;
    }

    private static String optional(Map<String, String> p, String name) {
        String value = p.get(name);
        return value != null ? value : "";
    }

    private static long requiredLong(Map<String, String> p, String name) throws ServiceFailure {
        Long value = parseLongOrNull(required(p, name));
        if (value == null) {
            throw new ServiceFailure("parameter " + name + " is not a number");
        }
        return value;
    }

    private static boolean flag(Map<String, String> p, String name) throws ServiceFailure {
        String value = required(p, name);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * "5,9" -> {5, 9}; "" -> {}.
     */
    private static Set<Long> idSet(String list) throws ServiceFailure {
        Set<Long> ids = new LinkedHashSet<>();
        for (String part : list.split(",")) {
            if (!part.trim().isEmpty()) {
                Long id = parseLongOrNull(part.trim());
                if (id == null) {
                    throw new ServiceFailure("not an id list: " + list);
                }
                ids.add(id);
            }
        }
        return ids;
    }

    private static Long parseLongOrNull(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer parseIntOrNull(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // endregion
}
