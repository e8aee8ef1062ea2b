/*
 * Sends every server call the app makes through one shared Volley request queue, held by a lazily
 * created singleton. Each public operation packs its arguments into a map of string form fields,
 * picks GET or POST and a server script name, then passes them to makeRequest. makeRequest wraps
 * the caller's listener in a DefaultRequest. Response text goes to ResponseHelper.handleResponse,
 * while Volley errors and JSON syntax errors both become onServerFailure. The first getInstance
 * call builds the queue from MyOutfits.getContext(), so that context must be ready before any
 * request is made.
 */
package com.zalvenor.myoutfits.volley;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.helpers.ResponseHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class RestManager {

	/**
	 * Callback contract for one request's outcome. This class only calls onServerFailure directly;
	 * ResponseHelper.handleResponse picks between the three outcomes for response text that
	 * parses.
	 */
	public interface ResponseHandlerListener {
		void onServerFailure();
		void onAuthFailure();
		void onSuccess(JsonElement jsonResponse);
	}

	/**
	 * Used as the log tag, and as the fallback request tag in addToRequestQueue.
	 */
	private static final String TAG = RestManager.class.getSimpleName();

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	/**
	 * Created on the first getInstance call and kept for the life of the process, so every caller
	 * shares one queue and one image loader.
	 */
	private static RestManager instance = null;
	private static final Object instanceSyncObj = new Object();

	/**
	 * The null check and the creation both run under instanceSyncObj, so two threads making their
	 * first call at once still produce a single RestManager and a single request queue.
	 */
	public static RestManager getInstance() {
		synchronized (instanceSyncObj) {
			if (instance == null) {
				instance = new RestManager();
			}
		}
		return instance;
	}

	/**
	 * Private so that getInstance is the only way in. Volley.newRequestQueue also starts the
	 * queue's dispatcher threads, so requests added later are sent without any further setup.
	 */
	private RestManager() {
		requestQueue = Volley.newRequestQueue(MyOutfits.getContext());
	}

	private RequestQueue getRequestQueue() {
		return requestQueue;
	}

	/**
	 * Queues a request the caller built itself, so it gets none of makeRequest's listener wrapping
	 * or header handling. A null or empty tag falls back to TAG, so untagged requests can still be
	 * cancelled together through RequestQueue.cancelAll.
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag) {

		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	/**
	 * Built on first use over the same request queue, so image downloads and API calls share its
	 * dispatcher threads. LruBitmapCache serves as the in-memory bitmap cache.
	 */
	public ImageLoader getImageLoader()	{
		if (imageLoader == null) {
			imageLoader = new ImageLoader(requestQueue, new LruBitmapCache());
		}
		return imageLoader;
	}

	// region DefaultRequest making privates

	private void makeRequest(int method, String service, Map<String, String> urlParams, Map<String, String> bodyParams,
							 boolean setDefaultHeaders, final ResponseHandlerListener responseListener, Map<String, String> customHeaders) {

		// DefaultRequest gets the script name plus the URL and body maps and turns them into the
		// actual HTTP request. The two anonymous listeners below map every outcome onto the
		// caller's ResponseHandlerListener.
		DefaultRequest request = new DefaultRequest(method, service, urlParams, bodyParams, setDefaultHeaders, new Response.Listener<String>() {
			@Override
			public void onResponse(String res) {
				// A JsonSyntaxException thrown while parsing becomes onServerFailure, so a
				// malformed body reaches the caller as an ordinary failure. Other exceptions are
				// not caught here.
				try {
					ResponseHelper.handleResponse(res, responseListener);
				} catch (JsonSyntaxException jsonEx) {
					Log.e(TAG, "makeRequest with following error ->");
					jsonEx.printStackTrace();
					responseListener.onServerFailure();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {

				// Volley sends network errors, timeouts and error HTTP statuses here. The message
				// may be null, and is then logged as "null". All of them give the caller the same
				// onServerFailure.
				Log.e(TAG, "VolleyError - " + volleyError.getMessage());
				responseListener.onServerFailure();
			}
		});

		// Extra headers are added before the request is queued, because once it is in the queue it
		// may be dispatched at any moment.
		if (customHeaders != null) {
			request.addHeaders(customHeaders);
		}

		Log.d(TAG, request.toString());

		requestQueue.add(request);
	}

	/**
	 * Overload that every public operation here uses: default headers on, no custom headers. The
	 * callers always pass null URL params, so all data travels in the body.
	 */
	private void makeRequest(int method, String service, Map<String, String> urlParams, Map<String, String> bodyParams,
							 final ResponseHandlerListener responseListener) {

		makeRequest(method, service, urlParams, bodyParams, true, responseListener, null);
	}

	// endregion

	// region User Management

	public void registerViaEmail(@NonNull final ResponseHandlerListener responseListener, String email)
	{
		// First step of email registration; only the address is sent.
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("email", email);

		makeRequest(Request.Method.POST, "requestemailregistration.php", null, bodyParams, responseListener);
	}

	public void verifyEmail(@NonNull final ResponseHandlerListener responseListener, String email, String name, String code)
	{
		// Sends the email again together with the name and the code that was received, completing
		// the email registration.
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("email", email);
		bodyParams.put("name", name);
		bodyParams.put("code", code);
		// getAllTags reads the local tag store on the calling thread before anything is queued.
		// With no local tags this sends "1", otherwise "0".
		bodyParams.put("add_def_tags", DbManager.getInstance().getTagRepo().getAllTags().isEmpty() ? "1" : "0"); // asks server to add default tags for new registration
		String iso3LanCode;
		// getISO3Language throws MissingResourceException when the locale has no three-letter
		// code, and the US locale's "eng" is used instead. A German default locale, for example,
		// sends "deu".
		try {
			iso3LanCode = Locale.getDefault().getISO3Language();
		}
		catch (MissingResourceException ex) {
			iso3LanCode = Locale.US.getISO3Language();
		}
		bodyParams.put("language_code", iso3LanCode);

		makeRequest(Request.Method.POST, "verifyemailregistration.php", null, bodyParams, responseListener);
	}

	public void registerWithFacebook(@NonNull final ResponseHandlerListener responseListener, String facebookId, String email, String name, String gender, String location)
	{
		// email and fb_id are always sent. The profile fields after them are optional.
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("email", email);
		bodyParams.put("fb_id", facebookId);
		// TextUtils.isEmpty treats null and "" the same, so a missing name, gender or location
		// leaves its key out entirely rather than sending an empty value.
		if(!TextUtils.isEmpty(name))
			bodyParams.put("name", name);
		if(!TextUtils.isEmpty(gender))
			bodyParams.put("gender", gender);
		if(!TextUtils.isEmpty(location))
			bodyParams.put("location", location);
		bodyParams.put("add_def_tags", DbManager.getInstance().getTagRepo().getAllTags().isEmpty() ? "1" : "0"); // asks server to add default tags for new registration
		String iso3LanCode;
		try {
			iso3LanCode = Locale.getDefault().getISO3Language();
		}
		catch (MissingResourceException ex) {
			iso3LanCode = Locale.US.getISO3Language();
		}
		bodyParams.put("language_code", iso3LanCode);

		makeRequest(Request.Method.POST, "facebookregistration.php", null, bodyParams, responseListener);
	}

	public void recoverProfileWithFacebook(@NonNull final ResponseHandlerListener responseListener, String facebookId, String email, String name, String gender, String location, String code)
	{
		// Like registerWithFacebook, but it also sends a code and leaves out add_def_tags and
		// language_code.
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("email", email);
		bodyParams.put("fb_id", facebookId);
		bodyParams.put("code", code);
		if(!TextUtils.isEmpty(name))
			bodyParams.put("name", name);
		if(!TextUtils.isEmpty(gender))
			bodyParams.put("gender", gender);
		if(!TextUtils.isEmpty(location))
			bodyParams.put("location", location);

		makeRequest(Request.Method.POST, "recoverprofilewithfacebook.php", null, bodyParams, responseListener);
	}

	public void anonymousRegistration(@NonNull final ResponseHandlerListener responseListener)
	{
		// Sends only the default-tags flag and the language, since an anonymous account has no
		// identity fields.
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("add_def_tags", DbManager.getInstance().getTagRepo().getAllTags().isEmpty() ? "1" : "0"); // asks server to add default tags for new registration
		String iso3LanCode;
		try {
			iso3LanCode = Locale.getDefault().getISO3Language();
		}
		catch (MissingResourceException ex) {
			iso3LanCode = Locale.US.getISO3Language();
		}
		bodyParams.put("language_code", iso3LanCode);

		makeRequest(Request.Method.POST, "anonymousregistration.php", null, bodyParams, responseListener);
	}

	public void registerFirebaseToken(@NonNull final ResponseHandlerListener responseListener, String token)
	{
		// The token is sent as given, even if null or empty.
		HashMap<String, String> bodyParams = new HashMap<>();

		bodyParams.put("token", token);

		makeRequest(Request.Method.POST, "registerfirebasetoken.php", null, bodyParams, responseListener);
	}

	public void isRegisteredToFirebase(@NonNull final ResponseHandlerListener responseListener)
	{
		// GET with no parameters. Any identity comes from the default headers that makeRequest
		// turns on.
		makeRequest(Request.Method.GET, "isregisteredtofirebase.php", null, null, responseListener);
	}

	public void getMyUserProfile(@NonNull final ResponseHandlerListener responseListener)
	{
		makeRequest(Request.Method.GET, "getmyuserprofile.php", null, null, responseListener);
	}

	/**
	 * Only non-empty fields are sent. An empty string therefore cannot clear a field: it leaves
	 * that key out, just as null does.
	 */
	public void updateMyUserProfile(@NonNull final ResponseHandlerListener responseListener, String name, String aboutMe,
								 String imageUrl, String country, String city)
	{
		HashMap<String, String> bodyParams = new HashMap<>();

		if(!TextUtils.isEmpty(name))
			bodyParams.put("name", name);
		if(!TextUtils.isEmpty(aboutMe))
			bodyParams.put("about_me", aboutMe);
		if(!TextUtils.isEmpty(imageUrl))
			bodyParams.put("image_url", imageUrl);
		if(!TextUtils.isEmpty(country))
			bodyParams.put("country", country);
		if(!TextUtils.isEmpty(city))
			bodyParams.put("city", city);

		makeRequest(Request.Method.POST, "updatemyuserprofile.php", null, bodyParams, responseListener);
	}

	// endregion

	// region Tag Management

	public void addTag(@NonNull final ResponseHandlerListener responseListener, String tagName)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("name", tagName);

		makeRequest(Request.Method.POST, "addtag.php", null, bodyParams, responseListener);
	}

	public void addSeveralTags(@NonNull final ResponseHandlerListener responseListener, List<Tag> tagNames)
	{
		HashMap<String, String> bodyParams = new HashMap<>();

		// Gives each tag its own indexed key. For the tags "work" and "gym" the body holds
		// tag_name_list[0]=work and tag_name_list[1]=gym. An empty list sends an empty body.
		int index = 0;
		for(Tag tag : tagNames)
			bodyParams.put("tag_name_list[" + (index++) + "]", tag.getTagName()); // one indexed key per tag, read as an array

		makeRequest(Request.Method.POST, "addseveraltags.php", null, bodyParams, responseListener);
	}

	// endregion

	// region Outfit Management

	public void addOutfit(@NonNull final ResponseHandlerListener responseListener, String desc, OutfitAccessType accessType,
						  String url, String thumbnailUrl, List<String> tagIdList)
	{
		// Unlike updateOutfit, every field here is sent unconditionally, so all of them are
		// expected to be present.
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("description", desc);
		// The access type goes over the wire as the number from its getValue, written as text.
		bodyParams.put("access", String.valueOf(accessType.getValue()));
		bodyParams.put("url", url);
		bodyParams.put("thumbnail_url", thumbnailUrl);
		// Tag ids are joined with commas: ["3","7"] becomes "3,7", and an empty list becomes "".
		bodyParams.put("tag_ids", TextUtils.join(",", tagIdList));

		makeRequest(Request.Method.POST, "addoutfit.php", null, bodyParams, responseListener);
	}

	public void getOutfit(@NonNull final ResponseHandlerListener responseListener, long outfitId)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("outfit_id", String.valueOf(outfitId));

		// Uses POST even though it only fetches, so that the id travels in the form body.
		makeRequest(Request.Method.POST, "getoutfit.php", null, bodyParams, responseListener);
	}

	public void getMyOutfitsAndTags(@NonNull final ResponseHandlerListener responseListener)
	{
		makeRequest(Request.Method.GET, "getmyoutfitsandtags.php", null, null, responseListener);
	}

	public void getPublicOutfits(@NonNull final ResponseHandlerListener responseListener, List<Long> outfitIdListToFilterBy)
	{
		HashMap<String, String> bodyParams = new HashMap<>();

		// The filter is sent only when the list has at least one id. [12, 15] becomes "12,15". A
		// null or empty list leaves outfit_id_filter_list out, so the request carries no id
		// filter.
		if(outfitIdListToFilterBy != null && !outfitIdListToFilterBy.isEmpty())
		{
			bodyParams.put("outfit_id_filter_list", TextUtils.join(",", outfitIdListToFilterBy));
		}

		makeRequest(Request.Method.POST, "getpublicphotos.php", null, bodyParams, responseListener);
	}

	public void getUserPublicOutfits(@NonNull final ResponseHandlerListener responseListener, List<Long> outfitIdListToFilterBy, String userId)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		// Here the user id is a String, while getUserDetails and followUser take it as a long.
		bodyParams.put("user_id", userId);

		if(outfitIdListToFilterBy != null && !outfitIdListToFilterBy.isEmpty())
		{
			bodyParams.put("outfit_id_filter_list", TextUtils.join(",", outfitIdListToFilterBy));
		}

		makeRequest(Request.Method.POST, "getuserpublicphotos.php", null, bodyParams, responseListener);
	}

	public void getCommentsForOutfit(@NonNull final ResponseHandlerListener responseListener, long outfitId, List<Long> commentIdListToFilterBy)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("outfit_id", String.valueOf(outfitId));

		// Same rule as the outfit filter: comment_id_filter_list is added only for a non-null,
		// non-empty list and joined with commas.
		if(commentIdListToFilterBy != null && !commentIdListToFilterBy.isEmpty())
		{
			bodyParams.put("comment_id_filter_list", TextUtils.join(",", commentIdListToFilterBy));
		}

		makeRequest(Request.Method.POST, "getoutfitcomments.php", null, bodyParams, responseListener);
	}

	public void addOutfitComment(@NonNull final ResponseHandlerListener responseListener, long outfitId, String comment)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("outfit_id", String.valueOf(outfitId));
		bodyParams.put("comment", comment);

		makeRequest(Request.Method.POST, "addoutfitcomment.php", null, bodyParams, responseListener);
	}

	public void likeOutfitComment(@NonNull final ResponseHandlerListener responseListener, long commentId, boolean liked)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("comment_id", String.valueOf(commentId));
		// Booleans are sent as "1" or "0", as in every toggle in this class.
		bodyParams.put("liked", liked ? "1" : "0");

		makeRequest(Request.Method.POST, "likeoutfitcomment.php", null, bodyParams, responseListener);
	}

	public void deleteComment(@NonNull final ResponseHandlerListener responseListener, long commentId)
	{
		HashMap<String, String> bodyParams = new HashMap<>();

		// Only the comment id is sent; the request names no outfit.
		bodyParams.put("comment_id", String.valueOf(commentId));

		makeRequest(Request.Method.POST, "deletecomment.php", null, bodyParams, responseListener);
	}

	public void blockUser(@NonNull final ResponseHandlerListener responseListener, String userId, boolean shouldBlock)
	{
		HashMap<String, String> bodyParams = new HashMap<>();

		bodyParams.put("user_id", userId);
		// should_block carries the direction of the change, so the same call both blocks and
		// unblocks.
		bodyParams.put("should_block", shouldBlock ? "1" : "0");

		makeRequest(Request.Method.POST, "blockuser.php", null, bodyParams, responseListener);
	}

	public void muteUser(@NonNull final ResponseHandlerListener responseListener, String userId, boolean shouldMute)
	{
		HashMap<String, String> bodyParams = new HashMap<>();

		bodyParams.put("user_id", userId);
		// Mirrors blockUser: "1" mutes the user and "0" unmutes them.
		bodyParams.put("should_mute", shouldMute ? "1" : "0");

		makeRequest(Request.Method.POST, "muteuser.php", null, bodyParams, responseListener);
	}

	public void getMutedUserList(@NonNull final ResponseHandlerListener responseListener)
	{
		makeRequest(Request.Method.GET, "getmutedusers.php", null, null, responseListener);
	}

	public void getInboxItems(@NonNull final ResponseHandlerListener responseListener, List<Long> itemIdListToFilterBy)
	{
		HashMap<String, String> bodyParams = new HashMap<>();

		// Sends item_id_filter_list only when the list is non-null and non-empty, joined with
		// commas like the outfit filters.
		if(itemIdListToFilterBy != null && !itemIdListToFilterBy.isEmpty())
		{
			bodyParams.put("item_id_filter_list", TextUtils.join(",", itemIdListToFilterBy));
		}

		makeRequest(Request.Method.POST, "getmyinboxitems.php", null, bodyParams, responseListener);
	}

	public void getNumberOfUnreadInboxItems(@NonNull final ResponseHandlerListener responseListener)
	{
		// POST with a null body map, unlike the other parameterless reads, which use GET.
		makeRequest(Request.Method.POST, "getunreadinboxitemscount.php", null, null, responseListener);
	}

	public void setInboxItemReadStatus(@NonNull final ResponseHandlerListener responseListener, long itemId, boolean isRead)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("item_id", String.valueOf(itemId));
		// Sets the read state explicitly with "1" or "0" rather than toggling it.
		bodyParams.put("is_read", isRead ? "1" : "0");

		makeRequest(Request.Method.POST, "setinboxitemreadstatus.php", null, bodyParams, responseListener);
	}

	public void getUserDetails(@NonNull final ResponseHandlerListener responseListener, long userId)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("user_id", String.valueOf(userId));

		makeRequest(Request.Method.POST, "getuserprofile.php", null, bodyParams, responseListener);
	}

	public void followUser(@NonNull final ResponseHandlerListener responseListener, long userId, boolean follow)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("user_id", String.valueOf(userId));
		// The key is is_following, while the Java parameter is named follow.
		bodyParams.put("is_following", follow ? "1" : "0");

		makeRequest(Request.Method.POST, "followuser.php", null, bodyParams, responseListener);
	}

	public void deleteTag(@NonNull final ResponseHandlerListener responseListener, long tagId)
	{
		HashMap<String, String> bodyParams = new HashMap<>();

		// Only the tag id is sent.
		bodyParams.put("tag_id", String.valueOf(tagId));

		makeRequest(Request.Method.POST, "deletetag.php", null, bodyParams, responseListener);
	}

	public void updateTag(@NonNull final ResponseHandlerListener responseListener, long tagId, String tagName)
	{
		HashMap<String, String> bodyParams = new HashMap<>();

		bodyParams.put("tag_id", String.valueOf(tagId));
		// The key is tag_name here, whereas addTag sends the same value under name.
		bodyParams.put("tag_name", tagName);

		makeRequest(Request.Method.POST, "updatetag.php", null, bodyParams, responseListener);
	}

	public void deleteOutfit(@NonNull final ResponseHandlerListener responseListener, long outfitId)
	{
		HashMap<String, String> bodyParams = new HashMap<>();

		bodyParams.put("outfit_id", String.valueOf(outfitId));

		makeRequest(Request.Method.POST, "deleteoutfit.php", null, bodyParams, responseListener);
	}

	public void updateOutfit(@NonNull final ResponseHandlerListener responseListener, long outfitId, String desc,
							 OutfitAccessType accessType, Long lastWorn, List<String> tagIdList)
	{
		// Partial update: outfit_id is always sent, and each other field is added only when it is
		// non-null. Unlike updateMyUserProfile, an empty description or an empty tag list is still
		// sent, as "" for tag_ids.
		HashMap<String, String> bodyParams = new HashMap<>();

		bodyParams.put("outfit_id", String.valueOf(outfitId));
		if(accessType != null)
			bodyParams.put("access", String.valueOf(accessType.getValue()));
		if(tagIdList != null)
			bodyParams.put("tag_ids", TextUtils.join(",", tagIdList));
		if(desc != null)
			bodyParams.put("description", desc);
		// The Long is sent in decimal, so 1500000000000 becomes "1500000000000".
		if(lastWorn != null)
			bodyParams.put("last_worn", String.valueOf(lastWorn));

		makeRequest(Request.Method.POST, "updateoutfit.php", null, bodyParams, responseListener);
	}

	public void likeOutfit(@NonNull final ResponseHandlerListener responseListener, long outfitId, boolean liked)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("outfit_id", String.valueOf(outfitId));
		bodyParams.put("liked", liked ? "1" : "0");

		makeRequest(Request.Method.POST, "likeoutfit.php", null, bodyParams, responseListener);
	}

	public void reportOutfit(@NonNull final ResponseHandlerListener responseListener, long outfitId, String reason)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("outfit_id", String.valueOf(outfitId));
		// The reason text is sent as given, even if null or empty.
		bodyParams.put("reason", reason);

		makeRequest(Request.Method.POST, "reportoutfit.php", null, bodyParams, responseListener);
	}

	public void reportOutfitView(@NonNull final ResponseHandlerListener responseListener, long outfitId)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		bodyParams.put("outfit_id", String.valueOf(outfitId));

		// Only the outfit id is sent. Each call queues a separate request.
		makeRequest(Request.Method.POST, "reportoutfitview.php", null, bodyParams, responseListener);
	}

	public void sendEmail(@NonNull final ResponseHandlerListener responseListener, String email, String title, String message)
	{
		HashMap<String, String> bodyParams = new HashMap<>();
		// The address, title and message are all sent to contactus.php unconditionally.
		bodyParams.put("email", email);
		bodyParams.put("title", title);
		bodyParams.put("message", message);

		makeRequest(Request.Method.POST, "contactus.php", null, bodyParams, responseListener);
	}

	public void getLatestAppVersion(@NonNull final ResponseHandlerListener responseListener)
	{
		// GET with no parameters. The caller compares the returned version through the onSuccess
		// JSON.
		makeRequest(Request.Method.GET, "getlatestappversion.php", null, null, responseListener);
	}

	// endregion
}
