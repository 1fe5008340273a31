/*
 * Maps each web page the app can show to a relative page path, a flag saying whether it needs a
 * session, and an Android string resource id used as its title. Callers get either the bare path
 * through getUrl or the path prefixed by Utils.getLanguageCodeUrl through getLangUrl. The
 * constants hold no other state.
 */
package com.dralevia.faxi.model;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.Utils;

public enum Endpoint {

	/**
	 * Titles are not unique: News and NewsCorp share R.string.mNews, and each legal or consent
	 * page exists both as a suffix-less path and as a .php path, so a title alone does not
	 * identify one page.
	 */
	JoinGroup("selgroup.php", true, R.string.mJoin_a_group), Messages("message.php", true, R.string.mMessages),
	Faq("faq.php", false, R.string.mHelp_to_get_started), News("blog.php", false, R.string.mNews),
	NewsCorp("news-mobile", false, R.string.mNews),
	CookiePolicy("cookiepolicy.php", false, R.string.CookiePolicy),
	PrivacyPolicy("faxiprivacy.php", false, R.string.PrivacyPolicy),
	TermsConditions("faxiterms.php", false, R.string.TermsCondition),
	TermsConditionsMobile("terms-and-conditions-mobile", false, R.string.TermsCondition),
	PrivacyPolicyMobile("privacy-policy-mobile", false, R.string.PrivacyPolicy),
	PersonalDataProcessingMobile("personal-data-mobile", false, R.string.consent_personal_data),
	DataSharingIncentivesMobile("incentive-consent", false, R.string.data_sharing_incentives),
	DataForMarketingMobile("marketing-consent", false, R.string.data_for_marketing),
	SafeDriverScoreMobile("safe-drivers-score-consent", false, R.string.consent_safe_drivers_score),
	TermsConditionsMobileNew("terms-and-conditions-mobile.php", false, R.string.TermsCondition),
	PrivacyPolicyMobileNew("privacy-policy-app.php", false, R.string.PrivacyPolicy),
	PersonalDataProcessingMobileNew("personal-data-mobile.php", false, R.string.consent_personal_data),
	DataSharingIncentivesMobileNew("incentive-consent.php", false, R.string.data_sharing_incentives),
	DataForMarketingMobileNew("marketing-consent.php", false, R.string.data_for_marketing),
	SafeDriverScoreMobileNew("safe-drivers-score-consent.php", false, R.string.consent_safe_drivers_score),
	ContactUs("contactus.php", false, R.string.ContactUs),
	UserSettings("settings.php", true, R.string.mUser_profile), GroupSettings("dashboard.php", true, R.string.mGroup_account),
	CreateAGroup("groupreg.php", false, R.string.mCreate_a_group), Journeys("journey.php", true, R.string.mJourney_history),
	Transaction("transaction.php", true, R.string.mRecent_transactions),
	Account("account.php", true, R.string.mDigital_wallet),
	Alerts("alerts.php", true, R.string.mDaily_reminders),
	Map("map.php", true, R.string.mDiscoveryMap);

	private String url;
	private int title;
	private boolean needSession;

	/**
	 * Arguments run path, session flag, title, which is not the order the fields are declared in,
	 * so each new constant must follow this argument order.
	 */
	Endpoint(String url, boolean needSession, int title) {
		this.url = url;
		this.needSession = needSession;
		this.title = title;
	}

	/**
	 * Plain concatenation with no separator added, so the prefix must already end where the path
	 * begins, for example a prefix ending in a slash plus faq.php; the prefix is fetched on every
	 * call rather than stored in the constant.
	 */
	public String getLangUrl() {
		return Utils.getLanguageCodeUrl() + url;
	}

	public String getUrl() {
		return url;
	}

	public boolean isNeedSession() {
		return needSession;
	}

	public int getTitle() {
		return title;
	}
}
