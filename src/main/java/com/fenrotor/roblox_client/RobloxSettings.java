/*
 * Builds every site address by appending a fixed path to BASE_URL, and supplies the User-Agent
 * both HTTP callers send. isInternalBuild follows BuildConfig.DEBUG, so debug builds count as
 * internal.
 */
package com.fenrotor.roblox_client;

/**
 * The site's addresses and the client's identity.
 */
public class RobloxSettings {
	public static final String BASE_URL = "https://www.games.example";

	public static String loginUrl() { return BASE_URL + "/mobileapi/login"; }
	public static String logoutUrl() { return BASE_URL + "/mobileapi/logout"; }
	public static String userInfoUrl() { return BASE_URL + "/mobileapi/userinfo"; }
	public static String signUpUrl() { return BASE_URL + "/mobileapi/signup"; }
	public static String versionUrl() { return BASE_URL + "/mobileapi/version"; }

	/**
	 * encodedText is appended as given, so callers must form-encode it first; the main screen test
	 * expects "sword & shield" as "sword+%26+shield".
	 */
	public static String searchGamesUrl(String encodedText) { return BASE_URL + "/games/?Keyword=" + encodedText; }
	public static String gamesUrl() { return BASE_URL + "/games"; }
	public static String buildersClubUrl() { return BASE_URL + "/upgrades/buildersclub"; }
	public static String catalogUrl() { return BASE_URL + "/catalog"; }
	public static String profileUrl() { return BASE_URL + "/user"; }
	public static String inventoryUrl() { return BASE_URL + "/my/inventory"; }
	public static String messagesUrl() { return BASE_URL + "/my/messages"; }

	public static String userAgent() { return "GameClient (Android)"; }

	public static boolean isInternalBuild() { return BuildConfig.DEBUG; }
}
