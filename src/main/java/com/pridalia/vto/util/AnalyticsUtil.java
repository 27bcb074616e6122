/*
 * Declares the analytics event constants and a static logEvent method that accepts one of them,
 * both nested in one holder class.
 */
package com.pridalia.vto.util;

public class AnalyticsUtil {
	public enum AnalyticsEvent {
		RECORDING_START,
		ONBOARDING_QR_CODE_CONTINUE_BTN_TAPPED,
		RECORDING_APPROVE,
		ONBOARDING_QR_CODE_MEASUREMENT_ERROR_SKIP_BTN_TAPPED,
		ONBOARDING_QR_CODE_RETRY_BTN_TAPPED,
		ONBOARDING_APPROVAL_RETRY_BTN_TAPPED,
		ONBOARDING_QR_CODE_MEASUREMENT_ERROR
	}

	public static class AnalyticsProvider {
		public static void logEvent(AnalyticsEvent event)
		{
			//stub
		}
	}
}
