/*
 * Fetches server status and app settings for the running app version and returns them as one
 * ServerInformation. fetchInformation posts the version name, and the static
 * ServerInformation.parse turns the reply into an object, filling each optional field only when
 * its key is present. Parsing has one side effect: when "ad_mediation" is present, its four
 * weights go to the app's AdMediation class before the result is built. Every failure path returns
 * an object with success false rather than throwing.
 */
package com.evnera.a.loader;

import android.content.Context;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.model.server.ServerStatus;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ServerInfoLoader extends CachingLoader {

	/**
	 * Static nested, so parse can build it without a loader; fields stay null, false or "" for
	 * keys the reply omits.
	 */
	public static class ServerInformation {
		/**
		 * Holds four integer weights, all 0 until parse overwrites them from the reply.
		 */
		public static class AdMediation {
			public Integer nend;
			public Integer imobile;
			public Integer nendBanner;
			public Integer imobileBanner;

			public AdMediation()
			{
				nend = 0;
				imobile = 0;
				nendBanner = 0;
				imobileBanner = 0;
			}

		};

		public boolean success;
		public ServerStatus status;
		public String startAt;
		public String endAt;
		public String latestVersion;
		public String message;
		public String url;
		public boolean availableVideoCall;
		public String invitationBannerMessage;
		public String inviteeRewardMessage;
		public Integer starNum;
		public AdMediation adMediation;

		public ServerInformation(boolean success, ServerStatus status, String startAt, String endAt, String latestVersion, String message, String url, boolean availableVideoCall,
		                         String invitationBannerMessage, String inviteeRewardMessage, Integer starNum, AdMediation adMediation) {
			this.success = success;
			this.status = status;
			this.startAt = startAt;
			this.endAt = endAt;
			this.latestVersion = latestVersion;
			this.message = message;
			this.url = url;
			this.availableVideoCall = availableVideoCall;
			this.invitationBannerMessage = invitationBannerMessage;
			this.inviteeRewardMessage = inviteeRewardMessage;
			this.starNum = starNum;
			this.adMediation = adMediation;
		}

		public static ServerInformation parse(String result) {
			try {
				JSONObject json = new JSONObject(result);
				boolean success = json.getBoolean("result");
				// A false "result" stops parsing early; this path sets starNum to 0, while the
				// exception paths leave it null.
				if (!success) {
					return new ServerInformation(false, null, null, null, null, null, null, false, "", "", 0, null);
				}

				ServerStatus status = null;
				// Each outer key is optional: an absent key keeps the default declared just above
				// it, but a present key of the wrong type throws and fails the whole parse.
				if (json.has("status")) {
					status = ServerStatus.fromCode(json.getInt("status"));
				}
				String startAt = null;
				if (json.has("start_at")) {
					startAt = json.getString("start_at");
				}
				String endAt = null;
				if (json.has("end_at")) {
					endAt = json.getString("end_at");
				}
				String latestVersion = null;
				if (json.has("latest_version")) {
					latestVersion = json.getString("latest_version");
				}
				String message = null;
				if (json.has("message")) {
					message = json.getString("message");
				}
				String url = null;
				if (json.has("url")) {
					url = json.getString("url");
				}
				boolean availableVideoCall = false;
				if (json.has("available_video_call")) {
					availableVideoCall = json.getBoolean("available_video_call");
				}
				String invitationBannerMessage = "";
				if (json.has("invitation_banner_message")) {
					invitationBannerMessage = json.getString("invitation_banner_message");
				}
				String inviteeRewardMessage = "";
				// The JSON key and the field name differ; the value read here is
				// "can_get_invitee_reward_message".
				if (json.has("can_get_invitee_reward_message")) {
					inviteeRewardMessage = json.getString("can_get_invitee_reward_message");
				}
				Integer starNum = null;
				if (json.has("star_num")) {
					starNum = json.getInt("star_num");
				}
				AdMediation adMediation = null;
				// Unlike the outer keys, all four inner keys are required once "ad_mediation"
				// exists; a missing one throws and the whole result fails.
				if (json.has("ad_mediation")) {
					adMediation = new ServerInformation.AdMediation();
					JSONObject adObject = json.getJSONObject("ad_mediation");
					adMediation.imobile = adObject.getInt("imobile");
					adMediation.nend = adObject.getInt("nend");
					adMediation.imobileBanner = adObject.getInt("imobile_banner");
					adMediation.nendBanner = adObject.getInt("nend_banner");

					// Called only after all four weights were read, so a partial ad_mediation
					// object never reaches saveMediationWeights.
					com.evnera.ads.AdMediation.saveMediationWeights(adMediation.nend, adMediation.imobile, adMediation.nendBanner, adMediation.imobileBanner);
				}
				return new ServerInformation(true, status, startAt, endAt, latestVersion, message, url, availableVideoCall, invitationBannerMessage, inviteeRewardMessage, starNum, adMediation);
			} catch (Exception e) {
				return new ServerInformation(false, null, null, null, null, null, null, false, "", "", null, null);
			}
		}
	}

	private String versionName;

	public ServerInfoLoader(Context context, String versionName) {
		super(context);
		this.versionName = versionName;
	}

	public ServerInformation fetchInformation() {
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			if (versionName != null) {
				params.add(new BasicNameValuePair("app_version", versionName));
			} else {
				// Caught below, so a null version name yields a failed result and sends nothing.
				throw new InvalidParameterException("versionName is null.");
			}

			String result = ApiClient.postParams("server/informations_android", params, getContext());
			// An empty reply fails without reaching parse, so no mediation weights are saved.
			if (TextUtils.isEmpty(result)) {
				return new ServerInformation(false, null, null, null, null, null, null, false, "", "", null, null);
			}

			return ServerInformation.parse(result);
		}
		catch (Exception e) {
			return new ServerInformation(false, null, null, null, null, null, null, false, "", "", null, null);
		}
	}

	@Override
	public ServerInformation loadInBackground() {
		return fetchInformation();
	}
}
