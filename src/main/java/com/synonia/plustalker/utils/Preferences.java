/*
 * Holds string constants: response status markers, subscription SKU suffixes, and the
 * SharedPreferences keys that Seossions reads and writes. The fields are public static but not
 * final, so any code can reassign a key at runtime.
 */
package com.synonia.plustalker.utils;

public class Preferences
{
	//Json successfull data keys
	public static String HTTP_RESPONSE_SUCCESS = "SUCCESS";
	public static String HTTP_RESPONSE_FAILED = "FAILED";

	public static String PREMIUM_SKU_WEEKLY = ".weekly";
	public static String PREMIUM_SKU_MOUTHLY = ".mouthly";
	public static String PREMIUM_SKU_YEARLY = ".yearly";


	//Setting Storage Cornstant
	public static String PREF_SEOSSION = "seossion_is";

	public static String PREF_CSRF = "csrftoken";
	public static String PREF_USERID = "user_id";
	public static String PREF_USERNAME = "username";

	public static String PREF_ISVIP = "is_vip_user";
	public static String PREF_SAVED = "saved_datas";
	public static String PREF_USER_STORIE = "user_story";

	public static String PREF_FIRST_LOAD = "if_firstload";
	public static String PREF_RELOADING = "is_reloading";


	public static String PREF_PROFILE_PIC = "profile_pic_url";
	public static String PREF_FULLNAME = "fullname";

	public static String PREF_MEDIAS_COUNT = "user_medias_count";
	public static String PREF_FOLLOWING_COUNT = "following_count";
	public static String PREF_FOLLOWERS_COUNT = "followers_count";

	public static String PREF_LIKE_COUNT = "user_medias_like_count";
	public static String PREF_COMMENT_COUNT = "user_medias_comment_count";

	public static String PREF_IS_GET_POST = "if_getspost";
	public static String PREF_LAST_RELOAD_TIME = "last_reloadtime";
	public static String PREF_FIRST_RELOAD_TIME = "first_reloadtime";


	/**
	 * MyService checks this flag on every tick and clears it when no candidate is left to
	 * unfollow.
	 */
	public static String PREF_AUTO_UNF_ENABLED = "auto_unfollow_enabled";
	/**
	 * MyService reads this value as the timer period in milliseconds; a stored 0 falls back to
	 * 36000.
	 */
	public static String PREF_AUTO_UNFOLLOW_HOUR= "auto_unfollow_per_hour";
	/**
	 * This and the next two keys are running counts of attempts, successes and failures that
	 * MyService raises and shows in its notification.
	 */
	public static String PREF_AUTO_UNFOLLOW_REQ = "auto_unfollow_req";
	public static String PREF_AUTO_UNFOLLOW_SUC_REQ = "auto_unfollow_success_req";
	public static String PREF_AUTO_UNFOLLOW_FAIL_REQ = "auto_unfollow_fail_req";
}
