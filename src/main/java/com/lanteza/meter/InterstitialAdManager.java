/*
 * Tracks whether interstitial ad handling is finished for an activity and, once it is, announces
 * that through EventHub. The constructor settles adReady. onAdRequest goes through showAd, which,
 * when no ad entries remain, marks the manager ready and lets requestAd post the done notification
 * one second later.
 */
package com.lanteza.meter;

import android.app.Activity;

import java.util.ArrayList;

final class InterstitialAdManager extends WeakActivityController
{
	private boolean adReady;
	private boolean adRequested;
	private ArrayList adList;
	private AsyncRunner adHelper;

	InterstitialAdManager(final Activity activity, final LaunchState launch)
	{
		super(activity, launch);
		// It is ready at once when showsAds is false, or when a launch URI or ad host is present.
		boolean needsAd = AppState.showsAds() == false;
		if(needsAd == false)
		{
			if(MeterApplication.getLaunchUri() != null || MeterApplication.getAdHost() != null)
			{
				needsAd = true;
			}
		}
		this.adReady = needsAd;
		if(this.adReady == false)
		{
			// Otherwise entries are collected, and a list that Utils.isEmpty reports as empty also
			// makes it ready.
			this.adList = collectEntries();
			if(Utils.isEmpty(this.adList) == true)
			{
				this.adReady = true;
			}
		}

	}

	private void showAd()
	{
		if(Utils.isNotEmpty(this.adList))
		{
			// The request is logged and tracked only on the first call per instance.
			if(!(this.adRequested))
			{
				ApplicationLog.logLine("AdManagerInterstitial adRequest");
				Analytics.trackEvent("ad-request");
				this.adRequested = true;
			}
			android.support.v4.media.session.UnimplementedTypeCast.cast(this.adList.get(0));
			new InterstitialListener()
			{
			};
			throw null;
		}

		if(Utils.isEmpty(this.adList) == true)
		{
			this.adReady = true;
		}
		requestAd();
	}

	// Publishes the done notification after a one second delay
	private void requestAd()
	{
		if(this.adReady)
		{
			// The runner is created on first use and then reused; nothing is posted while adReady
			// is false.
			if(this.adHelper == null)
			{
				this.adHelper = new AsyncRunner();
			}
			this.adHelper.postAfter(1.0, new AsyncRunner.DoneCallback()
			{

				@Override
				void onResult(final Object result)
				{
					EventHub.publish("AdInterstitialDoneNotification");
				}
			});
		}
	}

	void onAdRequest()
	{
		showAd();
	}

	boolean isAdReady()
	{
		return this.adReady;
	}
}
