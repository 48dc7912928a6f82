/*
 * Shows one channel poll as a list that mixes answer rows with ad banners, and records the user's
 * vote. Setup starts in onViewCreated: initialize builds the request helper, its listener and an
 * AdManager from values kept in LocalStorage, and then a poll fetch begins. When the helper
 * delivers the poll, onSurveyRefresh refills the shared surveyItems list and calls refreshSurvey.
 * refreshSurvey asks the AdManager for ads, and every ad outcome ends in loadData, which fills the
 * question, image and adapter from LocalStorage keys. A tapped answer is stored under a key built
 * from the poll id and sent to the server, and onSurveyVoted fetches the poll again.
 */
package com.belroto.partneratarikafa.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belroto.core.adlib.AdManager;
import com.belroto.core.adlib.model.Banner300x250;
import com.belroto.core.adlib.model.GoogleBanner300x250;
import com.belroto.core.adlib.model.GoogleBanner320x100;
import com.belroto.core.adlib.model.GoogleBanner320x50;
import com.belroto.core.adlib.model.Interstitial;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.PartnerApplication;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.activities.MainActivity;
import com.belroto.partneratarikafa.adapters.SurveyAdapter;
import com.belroto.partneratarikafa.models.SurveyItem;
import com.belroto.partneratarikafa.utils.Theme;
import com.belroto.partneratarikafa.utils.Utils;
import com.belroto.partneratarikafa.utils.ads.AdGoogleInterstitialLoader;
import com.belroto.partneratarikafa.utils.image.GlideHelper;
import com.belroto.partneratarikafa.utils.network.RequestHelper;
import com.belroto.partneratarikafa.utils.network.RequestHelperListener;
import com.belroto.partneratarikafa.utils.recyclerview.VerticalSpaceItemDecoration;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import org.acra.ACRA;

public class SurveyFragment extends Fragment
{
	TextView txtViewQuestion, txtSuccessMessage, txtSurveyInfo;
	RecyclerView recyclerViewSurvey;

	RequestHelper requestHelper;

	SurveyAdapter surveyAdapter;
	/**
	 * Several parts share this list: the poll callback, the ad callback and the adapter. It holds
	 * the answer rows from the server plus any banners that refreshSurvey adds. The adapter is
	 * handed this same list object, so any change shows once notifyDataSetChanged runs.
	 */
	ArrayList<Object> surveyItems = new ArrayList<>();

	SwipeRefreshLayout swipeRefreshLayout;

	LocalStorage localStorage;
	OkHttpClient client;
	RequestHelperListener requestHelperListener;
	Utils utils;
	AdManager adManager;

	RelativeLayout layoutTopOne, loadingLayout;
	ImageView surveyImageView, votedSurveyImage;

	/**
	 * This is set only while the fragment is attached to an Activity. The network, ad and vote
	 * callbacks check it for null before touching views, because answers can arrive after
	 * onDetach.
	 */
	Activity myActivity;
	/**
	 * Holds the row index of the last tapped answer, which is used only to build the analytics
	 * event name.
	 */
	int position;

	FrameLayout mainLayout;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof Activity)
		{
			// If the context is not an Activity, myActivity stays null, so initialize builds only
			// the listener and no fetch starts.
			myActivity = (Activity) context;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so that callbacks arriving later see null and skip their UI work.
		myActivity = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		myActivity = null;
	}

	/**
	 * The scroll is posted to the UI thread, so callers may run on any thread. initView must have
	 * run first, because recyclerViewSurvey is assigned only there.
	 */
	public void scrollToTop()
	{
		if (myActivity != null)
		{
			myActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					recyclerViewSurvey.smoothScrollToPosition(0);
				}
			});
		}
	}

	/**
	 * A new helper listener is built on every call, but storage, client, utils and the helper are
	 * taken once each because of the null checks. The AdManager is rebuilt on each call with an
	 * activity.
	 */
	public void initialize()
	{
		requestHelperListener = new RequestHelperListener()
		{

			@Override
			public void onSurveyRefresh(final ArrayList<Object> surveyList)
			{
				if (myActivity != null)
				{
					myActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								// The list is cleared before the new poll is added, so neither the
								// old answers nor an earlier banner remain.
								surveyItems.clear();
							}
							catch (Exception e)
							{
								// A failure is sent to ACRA only when the crash-reporting setting
								// is exactly "all". An empty setting skips the report.
								if (!localStorage.getString("settings.crashReporting.url", "").equals(""))
								{
									if (localStorage.getString("settings.crashReporting.url", "").equals("all"))
									{
										ACRA.getErrorReporter().handleException(e);
									}
								}
							}

							// The adapter holds this same list, so refreshSurvey can redraw
							// without swapping data.
							surveyItems.addAll(surveyList);
							refreshSurvey();
						}
					});
				}
			}

			@Override
			public void onSurveyVoted()
			{

				// After a vote the poll is fetched again, and the result comes back through
				// onSurveyRefresh.
				requestHelper.fetchChannelPoll();
			}
		};

		if (myActivity != null)
		{
			if (localStorage == null)
			{
				localStorage = ((PartnerApplication) myActivity.getApplicationContext()).getLocalStorage();
			}
			if (client == null)
			{
				client = ((PartnerApplication) myActivity.getApplicationContext()).getClient();
			}
			if (utils == null)
			{
				utils = ((PartnerApplication) myActivity.getApplicationContext()).getUtils();
			}
			if (requestHelper == null)
			{
				requestHelper = new RequestHelper(myActivity, client, utils, localStorage);
				requestHelper.setListener(requestHelperListener);
			}

			// An empty VNET_AD gives the manager empty host and ad values. Otherwise both stored
			// values are passed, and the two inner branches end up passing the same host string.
			if (localStorage.getString("VNET_AD", "").equals(""))
			{
				adManager = new AdManager("", "", myActivity, client, myActivity, localStorage, ((PartnerApplication) myActivity.getApplicationContext()).getCookies(), ((PartnerApplication) myActivity.getApplicationContext()).getAdZoneIds());
			}
			else
			{
				if (localStorage.getString("VNET_HOST", "").equals("home"))
				{
					adManager = new AdManager("home", localStorage.getString("VNET_AD", ""), myActivity, client, myActivity, localStorage, ((PartnerApplication) myActivity.getApplicationContext()).getCookies(), ((PartnerApplication) myActivity.getApplicationContext()).getAdZoneIds());
				}
				else
				{
					adManager = new AdManager(localStorage.getString("VNET_HOST", ""), localStorage.getString("VNET_AD", ""), myActivity, client, myActivity, localStorage, ((PartnerApplication) myActivity.getApplicationContext()).getCookies(), ((PartnerApplication) myActivity.getApplicationContext()).getAdZoneIds());
				}

			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.layout_fragment_survey, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		initView(view);
	}

	private void initView(View view)
	{
		// initialize runs first so that localStorage, utils and requestHelper exist before the
		// refresh listener and the first fetch use them.
		initialize();


		loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingLayout);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		mainLayout = (FrameLayout) view.findViewById(R.id.mainLayout);
		txtViewQuestion = (TextView) view.findViewById(R.id.txtViewQuestion);
		layoutTopOne = (RelativeLayout) view.findViewById(R.id.layoutTopOne);
		recyclerViewSurvey = (RecyclerView) view.findViewById(R.id.recyclerViewSurvey);
		// loadData's height formula adds the same 10 for each gap between rows.
		recyclerViewSurvey.addItemDecoration(new VerticalSpaceItemDecoration(10));

		txtSuccessMessage = (TextView) view.findViewById(R.id.txtSurveySuccessMessage);
		surveyImageView = (ImageView) view.findViewById(R.id.ivSurveyImage);
		votedSurveyImage = (ImageView) view.findViewById(R.id.votedSurveyImage);
		txtSurveyInfo = (TextView) view.findViewById(R.id.txtSurveyInfo);
		if (myActivity != null)
		{
			// The font is loaded only when an activity is attached, since the assets come from it.
			Typeface typeface = Typeface.createFromAsset(myActivity.getAssets(), "fonts/Roboto-Regular.ttf");
			txtViewQuestion.setTypeface(typeface);
		}
		swipeRefreshLayout.setColorSchemeColors(Theme.DARK_VIBRANT_BACKGROUND);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				if (myActivity != null)
				{
					myActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (swipeRefreshLayout != null)
							{
								// The spinner is switched on here and switched off at the end of
								// refreshSurvey once the poll answer has arrived.
								swipeRefreshLayout.setRefreshing(true);
							}
							utils.getGemius().sendGemiusSecondTrack();
							utils.getGoogleAnalytics().sendEventAnalytics("swipe_refresh", "poll");
							requestHelper.fetchChannelPoll();
						}
					});
				}
			}
		});


		// localStorage is null only if no activity was attached during initialize, and in that
		// case no fetch starts.
		if (localStorage != null)
		{
			requestHelper.fetchChannelPoll();
		}
	}


	/**
	 * Registers an ad listener and then starts the ad request with checkVast. Banners, failure and
	 * error each end in loadData, so the poll text and list are drawn only after the ad step
	 * answers. If myActivity is null, checkVast is not called and loadData does not run.
	 */
	public void refreshSurvey()
	{
		adManager.setRequestListener(new AdManager.Listener()
		{
			@Override
			public void onResponse(ArrayList<Object> objects)
			{
				if (myActivity != null)
				{
					myActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The fragment may have left its activity since the answer was posted.
							if (myActivity == null) return;
							if (objects.size() > 0)
							{
								for (int i = 0; i < objects.size(); i++)
								{
									if (objects.get(i) instanceof Banner300x250)
									{
										Banner300x250 banner = (Banner300x250) objects.get(i);
										// Existing banners are removed before the new one is
										// added, so the new banner takes the place of an earlier
										// one at the end of the list.
										removeCurrentBanner();
										surveyItems.add(banner);
										if (surveyAdapter != null)
										{
											surveyAdapter.notifyDataSetChanged();
										}
									}

									if (objects.get(i) instanceof GoogleBanner300x250)
									{
										GoogleBanner300x250 banner = (GoogleBanner300x250) objects.get(i);
										removeCurrentBanner();
										surveyItems.add(banner);
										if (surveyAdapter != null)
										{
											surveyAdapter.notifyDataSetChanged();
										}
									}

									if (objects.get(i) instanceof Interstitial)
									{
										// An interstitial is loaded when none is held yet. If one
										// is already held, it is shown, except during the first
										// launch or just after a login. In the login case the flag
										// is reset and this single show is skipped.
										if (AdGoogleInterstitialLoader.getmInterstitialAd() == null)
										{
											final Interstitial interstitial = (Interstitial) objects.get(i);

											myActivity.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													AdGoogleInterstitialLoader.requestAndLoad(myActivity, interstitial);
												}
											});
										}
										else
										{
											myActivity.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													if (!MainActivity.isFirstLaunch)
													{
														try
														{
															if (MainActivity.isLogin)
															{
																MainActivity.isLogin = false;
															}
															else
															{
																AdGoogleInterstitialLoader.show(myActivity);
															}
														}
														catch (Exception e)
														{
															e.printStackTrace();
														}

													}

												}
											});
										}
									}

								}
								// The loop finishes before loadData runs, so the banners are
								// already in the list when the adapter is set up or notified.
								loadData();

							}
							else
							{
								loadData();
							}
						}
					});
				}
			}

			@Override
			public void onFailure()
			{
				if (myActivity != null)
				{
					myActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							loadData();
						}
					});
				}
			}

			@Override
			public void onError()
			{
				if (myActivity != null)
				{
					myActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							loadData();
						}
					});
				}
			}

			@Override
			public void adDataLoad(long loadTime)
			{

			}
		});
		if (myActivity != null)
		{
			// Requests poll ads for this channel. The answers go to the listener set just above,
			// so that listener has to be registered before this call.
			adManager.checkVast("", "poll", "poll", null, 1, myActivity.getResources().getString(R.string.channel_id), getResources().getString(R.string.ad_api_version));
		}

		// Only the exact string "true" sends the show-results event.
		if (localStorage.getString("settings.poll.showVotes", "false").equals("true") == true)
		{
			utils.getGoogleAnalytics().sendEventAnalytics("poll", "show_results");
		}

		// A stored vote for the current poll id means the user has already answered. On that case
		// the result panel fades in after a 500 ms delay.
		if (!localStorage.getString("survey_voted_" + localStorage.getString("settings.poll.id", ""), "").equals(""))
		{
			if (layoutTopOne.getVisibility() != View.VISIBLE)
			{

				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						layoutTopOne.setVisibility(View.VISIBLE);
						layoutTopOne.startAnimation(MainActivity.in);
					}
				}, 500);
			}
		}

		// The spinner stops here, before the ad answer and loadData have finished.
		swipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * Fills the poll views from LocalStorage. It chooses one of two modes by whether an image was
	 * stored for the vote on this poll. Without an image, the answer list is shown and a tap casts
	 * a vote. With one, the list is hidden and that image is shown instead.
	 */
	public void loadData()
	{

		txtViewQuestion.setText(localStorage.getString("settings.poll.question", ""));

		// If the stored votes value is "37", the line reads "<time> - 37 Oy". If no votes value is
		// stored, it falls back to "0".
		txtSurveyInfo.setText(localStorage.getString("settings.poll.time", "") + " - " + localStorage.getString("settings.poll.votes", "0") + " Oy");

		// The key is built from the poll id, so id 42 reads survey_voted_42. A non-empty value
		// hides the question, and the success panel is shown only when a success message exists.
		if (!localStorage.getString("survey_voted_" + localStorage.getString("settings.poll.id", ""), "").equals(""))
		{

			if (!localStorage.getString("settings.poll.successMessage", "").equals(""))
			{
				txtSuccessMessage.setText(localStorage.getString("settings.poll.successMessage", ""));

				if (layoutTopOne.getVisibility() != View.VISIBLE)
				{
					layoutTopOne.setVisibility(View.VISIBLE);
					layoutTopOne.startAnimation(MainActivity.in);
				}
			}
			else
			{
				layoutTopOne.setVisibility(View.GONE);
			}
			txtViewQuestion.setVisibility(View.GONE);
		}

		if (!localStorage.getString("settings.poll.image", "").equals("") && myActivity != null)
		{
			// The corner is 2dp: density 3.0 gives (int) 6.0 = 6 px, and density 1.5 gives 3 px.
			int cornerRadius = (int) (2 * getResources().getDisplayMetrics().density);
			GlideHelper.loadImage(myActivity,
					GlideHelper.SourceType.URL,
					GlideHelper.Transformation.ROUNDED,
					surveyImageView,
					new RequestListener()
					{
						@Override
						public boolean onException(Exception e, Object model, Target target, boolean isFirstResource)
						{
							// A failed load hides the image, and returning false lets Glide carry
							// on with its default handling.
							surveyImageView.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource)
						{
							// On success the height switches to wrap the loaded image.
							surveyImageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
							surveyImageView.requestLayout();
							return false;
						}
					},
					localStorage.getString("settings.poll.image", ""), cornerRadius);
		}
		else
		{
			surveyImageView.setVisibility(View.GONE);
		}


		// The adapter is built once and keeps the surveyItems object, so later refreshes only need
		// notifyDataSetChanged.
		if (surveyAdapter == null && myActivity != null)
		{
			surveyAdapter = new SurveyAdapter(myActivity,
					R.layout.layout_item_survey_list,
					surveyItems,
					utils,
					localStorage);
		}

		// An empty voted-image key for this poll selects the list mode.
		if (localStorage.getString("survey_voted_image_" + localStorage.getString("settings.poll.id", ""), "").equals(""))
		{
			surveyAdapter.setListener(new SurveyAdapter.Listener()
			{

				@Override
				public void onClickedSurvey(final String id, final int position)
				{
					// The choice is stored locally before it is sent, so loadData and
					// refreshSurvey treat the poll as voted even before the server answers.
					SurveyFragment.this.position = position;
					if (myActivity != null)
					{
						myActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The first-vote marker is kept per answer id. Tapping row 2 for
								// an id gives first_vote_2, and any later tap of that id gives
								// change_vote_2.
								if (localStorage.getString("survey_voted_first_" + id, "").equals(""))
								{
									utils.getGoogleAnalytics().sendEventAnalytics("poll", "first_vote_" + SurveyFragment.this.position);
									localStorage.save("survey_voted_first_" + id, "1");
								}
								else
								{
									utils.getGoogleAnalytics().sendEventAnalytics("poll", "change_vote_" + SurveyFragment.this.position);
								}

								localStorage.save("survey_voted_" + localStorage.getString("settings.poll.id", ""), id);

								requestHelper.saveSurveyVote(localStorage.getString("settings.poll.id", ""), id);

								txtViewQuestion.setVisibility(View.GONE);

								if (!localStorage.getString("settings.poll.successMessage", "").equals(""))
								{
									txtSuccessMessage.setText(localStorage.getString("settings.poll.successMessage", ""));

									if (layoutTopOne.getVisibility() != View.VISIBLE)
									{
										layoutTopOne.setVisibility(View.VISIBLE);
										layoutTopOne.startAnimation(MainActivity.in);
									}
								}
								else
								{
									layoutTopOne.setVisibility(View.GONE);
								}

								// If the chosen answer has its own image, the list is swapped for
								// that image. A load failure brings the list back.
								SurveyItem surveyItem = surveyAdapter.getItemById(id);

								if (surveyItem != null)
								{
									if (!surveyItem.getImage().equals(""))
									{
										swipeRefreshLayout.setVisibility(View.GONE);
										votedSurveyImage.setVisibility(View.VISIBLE);

										GlideHelper.loadImage(getContext(),
												GlideHelper.SourceType.URL,
												GlideHelper.Transformation.NONE,
												votedSurveyImage,
												new RequestListener()
												{
													@Override
													public boolean onException(Exception e, Object model, Target target, boolean isFirstResource)
													{
														votedSurveyImage.setVisibility(View.GONE);
														swipeRefreshLayout.setVisibility(View.VISIBLE);
														return false;
													}

													@Override
													public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource)
													{
														votedSurveyImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
														votedSurveyImage.requestLayout();
														return false;
													}
												},
												surveyItem.getImage());
									}
								}
							}
						});
					}
				}

				@Override
				public void onAdFailed(final int position)
				{
					if (myActivity != null)
					{
						myActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									if (surveyItems.get(position) instanceof GoogleBanner300x250 ||
											surveyItems.get(position) instanceof GoogleBanner320x50 ||
											surveyItems.get(position) instanceof GoogleBanner320x100)
									{
										surveyItems.remove(position);
										surveyAdapter.notifyDataSetChanged();
									}
									else if (surveyItems.get(position) instanceof Item.AdBanner)
									{
										if (((Item.AdBanner) surveyItems.get(position)).isGoogleAd)
										{
											surveyItems.remove(position);
											surveyAdapter.notifyDataSetChanged();
										}
									}
								}
								catch (Exception e)
								{
									if (!localStorage.getString("settings.crashReporting.url", "").equals(""))
									{
										if (localStorage.getString("settings.crashReporting.url", "").equals("all"))
										{
											ACRA.getErrorReporter().handleException(e);
										}
									}
								}

							}
						});
					}
				}
			});

			if (surveyItems != null)
			{
				// The layout manager and adapter are set again on each loadData in list mode.
				LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
				recyclerViewSurvey.setLayoutManager(linearLayoutManager);
				recyclerViewSurvey.setAdapter(surveyAdapter);
				surveyAdapter.notifyDataSetChanged();

				// Fit the list to its items: 50dp per row plus 10px spacing between rows
				swipeRefreshLayout.getLayoutParams().height = ((int) ((surveyItems.size() * 50) * getResources().getDisplayMetrics().density)) + ((10 * Math.max(surveyItems.size() - 1, 0)));
				// With 4 items at density 2.0, the height is (int)(200 * 2.0) + 10 * 3 = 430 px.
				// Math.max keeps an empty list at 0 instead of -10, and banners count as items
				// too.
				swipeRefreshLayout.requestLayout();
			}
		}
		else
		{
			// In voted-image mode the list is hidden and the image stored for this poll's vote is
			// shown. If it fails to load, the list is shown again.
			swipeRefreshLayout.setVisibility(View.GONE);
			votedSurveyImage.setVisibility(View.VISIBLE);

			GlideHelper.loadImage(getContext(),
					GlideHelper.SourceType.URL,
					GlideHelper.Transformation.NONE,
					votedSurveyImage,
					new RequestListener()
					{
						@Override
						public boolean onException(Exception e, Object model, Target target, boolean isFirstResource)
						{
							swipeRefreshLayout.setVisibility(View.VISIBLE);
							votedSurveyImage.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource)
						{
							votedSurveyImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
							votedSurveyImage.requestLayout();
							return false;
						}
					},
					localStorage.getString("survey_voted_image_" + localStorage.getString("settings.poll.id", ""), ""));

		}
	}

	/**
	 * Removes Banner300x250 and GoogleBanner300x250 entries in place. It does not notify the
	 * adapter, and the caller does that after adding the replacement.
	 */
	public void removeCurrentBanner()
	{
		if (surveyItems != null)
		{
			for (int i = 0; i < surveyItems.size(); i++)
			{
				if (surveyItems.get(i) instanceof Banner300x250 || surveyItems.get(i) instanceof GoogleBanner300x250)
				{
					surveyItems.remove(i);
				}
			}
		}
	}

}
