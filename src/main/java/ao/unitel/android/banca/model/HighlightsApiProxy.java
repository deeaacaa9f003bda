package ao.unitel.android.banca.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.model.Highlight.HighlightsType;
import ao.unitel.android.banca.model.News.ArchiveType;
import ao.unitel.android.banca.model.News.NewsType;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Builds highlights list requests for the news service, downloads and saves the results, then
 * fetches the linked news items not yet stored. Setters return this for chaining.
 */
public class HighlightsApiProxy extends ApiProxy<Highlight, HighlightsApiProxy> {
	private static final String TAG = "HighlightsApiProxy";
	private static final int DEFAULT_NORMAL_HIGHLIGHTS_LIMIT = 5;
	private static final int DEFAULT_ARCHIVE_HIGHLIGHTS_LIMIT = 100;
	private static final int LOWER_DATE_IDX = 0;
	private static final int HIGHER_DATE_IDX = 1;

	private static final String HIGHLIGHTS_REQUESTED_FIELDS[] = { "_id",
			"DateTime",
			"Pretitle",
			"Title",
			"Description",
			"Producer",
			"Set",
			"Photos",
			"LinkedContent",
			"Videos",
			"History", "RelatedArticles", "isHistory" };

	private String mSetName;
	private Highlight.HighlightsType highlightsType;
	private News.ArchiveType archiveType;
	private News.NewsType newsType;
	private int categoryIndex;
	private String hackSetName;
	private String mNamedRequest;

	private int mSkip;

	public HighlightsApiProxy(Context ctx, int categoryIndex) {
		super(ctx, ctx.getString(R.string.news_service_endpoint));

		this.categoryIndex = categoryIndex;

	}

	/**
	 * Archive pages request 100 items, every other type 5. highlightsType must be set first,
	 * because a switch on null throws.
	 */
	@Override
	protected int getDefaultItemLimit() {
		int limit = DEFAULT_NORMAL_HIGHLIGHTS_LIMIT;
		switch (highlightsType) {
		case ARCHIVE:
			limit = DEFAULT_ARCHIVE_HIGHLIGHTS_LIMIT;
			break;
		}
		return limit;
	}

	@Override
	protected String[] getDefaultRequestedFields() {
		return HIGHLIGHTS_REQUESTED_FIELDS;
	}

	@Override
	public HighlightsApiProxy clear() {
		mSetName = null;

		mSkip = 0;

		return super.clear();
	}

	/**
	 * Offset into the result list. 0 marks the first page, which for ARCHIVE and MOST_VIEWED makes
	 * a successful download replace the stored items of that archive type.
	 */
	public HighlightsApiProxy skip(int skip) {
		mSkip = skip;
		return this;
	}

	public HighlightsApiProxy type(HighlightsType highlightsType) {
		this.highlightsType = highlightsType;
		return this;
	}

	public HighlightsApiProxy newsType(NewsType nt) {
		this.newsType = nt;
		return this;
	}

	public HighlightsApiProxy archiveType(ArchiveType at) {
		this.archiveType = at;
		return this;
	}

	/**
	 * The encoded name is what get() and the task use to delete the old set. The raw name is
	 * stored on hacked highlights.
	 */
	public HighlightsApiProxy set(String setName) {
		mSetName = URLEncoder.encode(setName);
		hackSetName = setName;
		return this;
	}

	public HighlightsApiProxy namedRequest(String requestName) {
		mNamedRequest = requestName;
		return this;
	}

	@Override
	public String buildRequestUrl() {
		StringBuilder urlBuilder = new StringBuilder();
		if (highlightsType == HighlightsType.ARCHIVE) {

			String dates[] = getDates();

			urlBuilder.append("&filter=");
			if (!TextUtils.isEmpty(dates[LOWER_DATE_IDX])) {
				// The ";" that joins the two conditions is written only with the lower bound, so
				// ARCHIVE_PREVIOUS sends a single condition. Decoded, ARCHIVE_TODAY sends
				// History.ActivePeriod.StartDate>="T";History.ActivePeriod.StartDate<"T+1".
				urlBuilder.append(Uri.encode("History.ActivePeriod.StartDate>=")).append(Uri.encode("\"" + dates[LOWER_DATE_IDX] + "\";"));
			}
			urlBuilder.append(Uri.encode("History.ActivePeriod.StartDate<")).append(Uri.encode("\"" + dates[HIGHER_DATE_IDX] + "\""));
		}

		if (mNamedRequest != null) urlBuilder.append("&namedrequest=").append(Uri.encode(mNamedRequest));
		// Field names are joined with commas and not encoded further.
		urlBuilder.append("&fields=").append(TextUtils.join(",", getFields()));
		urlBuilder.append("&limit=").append(getLimit());
		urlBuilder.append("&skip=").append(mSkip);

		// The query string is formatted into the news_service_highlights_list resource and
		// appended to the endpoint.
		String request = getContext().getString(R.string.news_service_highlights_list, urlBuilder.toString());

		String url = new StringBuilder(getServiceEndpoint()).append(request).toString();
		return url;

	}

	/**
	 * Maps the JSON array from the URL in params[0] to the Highlight subclass chosen by
	 * highlightsType, in response order. Returns null when the body parses to null or when
	 * anything throws. The UnsupportedOperationException for an unknown type is caught here as
	 * well, so it also yields null.
	 */
	@Override
	protected Highlight[] fetchItems(Object... params) {
		Highlight[] items = null;
		String url = (String) params[0];

		try {
			String response = getWebContentManager().downloadUrl(url);
			Gson gson = new Gson();
			ao.unitel.android.banca.model.HighlightsApiResponse responseArr[] = gson.fromJson(response, ao.unitel.android.banca.model.HighlightsApiResponse[].class);
			if (responseArr == null) {
				return null;
			}
			items = new Highlight[responseArr.length];

			int idx = 0;
			for (ao.unitel.android.banca.model.HighlightsApiResponse apiHighlight : responseArr) {
				Highlight highlight;
				// Instantiate the local highlight instance according to the
				// highlights type given.
				switch (highlightsType) {
				case NORMAL_GENERAL:
					highlight = new HighlightNormalGeneral();
					break;
				case NORMAL:
					highlight = new HighlightNormal();
					break;
				case MOST_VIEWED:
					highlight = new HighlightMostViewed();
					break;
				case ARCHIVE:
					highlight = new HighlightArchive();
					break;
				default:
					throw new UnsupportedOperationException("Unknown highlightsType=" + highlightsType);
				}

				highlight.setRemoteId(apiHighlight._id);
				highlight.setPretitle(apiHighlight.Pretitle);
				highlight.setTitle(apiHighlight.Title);
				highlight.setDescription(apiHighlight.Description);
				highlight.setArchiveType(archiveType.name());
				/*
				 * Hacked articles carry no set membership of their own, so they
				 * are put into the requested set at their position in the
				 * response.
				 */
				if (TextUtils.isEmpty(apiHighlight._HackedArticleBy)) {
					highlight.setHacked(false);
					if (apiHighlight.Set != null) {
						highlight.setSetName(apiHighlight.Set.Name);
						highlight.setSetItemPosition(apiHighlight.Set.ItemPosition);
					}
				} else {
					highlight.setHacked(true);
					highlight.setSetName(hackSetName);
					// idx is the item's 0-based index in this response, so mSkip is not added to a
					// hacked item's position.
					highlight.setSetItemPosition(idx);
				}
				if (apiHighlight.Producer != null) {
					highlight.setProducerName(apiHighlight.Producer.Name);
					highlight.setProducerUrl(apiHighlight.Producer.URL);
				}

				if (apiHighlight.Photos != null && apiHighlight.Photos.length > 0) {
					// Only the first photo is kept.
					highlight.setPhotoUrl(apiHighlight.Photos[0].URL);
					highlight.setPhotoContentType(apiHighlight.Photos[0].ContentType);
				}

				if (apiHighlight.LinkedContent != null) {
					highlight.setLinkedContentId(apiHighlight.LinkedContent.ID);
					// The date comes from the linked content; without LinkedContent it stays
					// unset.
					highlight.setDateTime(apiHighlight.LinkedContent.DateTime);
				}
				highlight.setHighlightsType(highlightsType.name());

				items[idx++] = highlight;

			}
			return items;
		} catch (JsonParseException e) {

		} catch (Exception e) {

		}
		return null;
	}

	@Override
	public Highlight[] get(boolean forceGet, boolean saveResult) {
		Highlight results[] = null;
		// build request
		String url = buildRequestUrl();
		// Copied before clear() nulls mSetName; it picks which set's old highlights are deleted
		// below.
		String setName = mSetName;
		// clear() resets the skip too, so the page is kept for the checks below
		int skip = mSkip;

		if (forceGet || shouldDownload(url)) {
			// clear() resets both mSkip and mSetName, so it runs after both are copied.
			clear();

			results = fetchItems(url);

			// in case the first page of the most viewed or archive items has
			// been obtained; a failed download keeps the stored one
			if (results != null && highlightsType == HighlightsType.ARCHIVE && skip == 0) {
				// clear newly obtained archive news
				NewsArchive.deleteAll(archiveType);
				// clear new archive highlights
				HighlightArchive.deleteAll(archiveType);

				// clear latest download time History
				deleteLastDownloadTimes(url);

			} else if (results != null && highlightsType == HighlightsType.MOST_VIEWED && skip == 0) {
				// clear newly obtained most viewed news
				NewsMostSeen.deleteAll(archiveType);
				// clear most viewed highlights
				HighlightMostViewed.deleteAll(archiveType);
				// clear latest download time History
				deleteLastDownloadTimes(url);

			}

			// Old NORMAL and NORMAL_GENERAL highlights are deleted only when a non-empty response
			// is being saved, so a failed or empty download keeps the stored set.
			if (results != null && results.length > 0 && saveResult) {
				// clear old normal or normal general highlights before saving
				// new highlights and news
				if (highlightsType == HighlightsType.NORMAL || highlightsType == HighlightsType.NORMAL_GENERAL) Highlight.deleteAllHighlightsAndNewsFromHighlights(setName, categoryIndex, highlightsType, archiveType);
				List<Highlight> persistedHighlights = Highlight.save(results);
				// create array of result ids
				List<String> resultIds = new LinkedList<String>();
				for (Highlight r : persistedHighlights) {
					if (r.getLinkedContentId() != null) {
						resultIds.add(r.getLinkedContentId());
					}
				}

				results = persistedHighlights.toArray(new Highlight[persistedHighlights.size()]);
				String[] ids = resultIds.toArray(new String[resultIds.size()]);
				NewsApiProxy apiProxy = new NewsApiProxy(getContext(), categoryIndex);
				apiProxy.type(newsType).isFromHighlight(true);
				// check locally which news are missing and obtain ONLY those.
				String[] missingRemoteIds = null;

				switch (highlightsType) {
				case NORMAL_GENERAL:
					missingRemoteIds = NewsNormalGeneral.findMissingRemoteIds(NewsType.NORMAL_GENERAL, ids);
					break;
				case NORMAL:
					missingRemoteIds = NewsNormal.findMissingRemoteIds(NewsType.NORMAL, ids);
					break;
				case MOST_VIEWED:
					missingRemoteIds = NewsMostSeen.findMissingRemoteIds(NewsType.MOST_VIEWED, ids);
					HashMap<String, Integer> idxMap = new HashMap<String, Integer>();

					for (Highlight r : persistedHighlights) {
						// Keyed by linked content id; the news proxy uses it to store each
						// backfilled item at its highlight's set position.
						idxMap.put(r.getLinkedContentId(), r.getSetItemPosition());
					}
					// To set position to the saved news we must inform this
					// backfill mechanism to use it
					apiProxy.itemPositions(idxMap);
					break;
				case ARCHIVE:
					missingRemoteIds = NewsArchive.findMissingRemoteIds(NewsType.ARCHIVE, ids);
					break;
				default:
					throw new UnsupportedOperationException("Unknown HighlightsType=" + highlightsType);
				}

				// The backfill follows the caller's forceGet. The download time is then touched
				// only for non-empty results, so an empty or failed response can be retried before
				// the minimum interval.
				apiProxy.archiveType(archiveType).remoteIds(missingRemoteIds).get(forceGet, saveResult);

			}

			// update last download time for results not null and not empty
			if (results != null && results.length > 0) touchLastDownloadTime(url);

		} else {
			Log.i(TAG, "asyncGet(" + forceGet + ", " + saveResult + ") - Repeated download before minimum interval. Will skip.");
			clear();
		}
		return results;
	}

	@Override
	public boolean asyncGet(boolean forceGet, boolean saveResult, AsyncGetListener<Highlight> callback) {
		boolean ret = true;
		// build request
		String url = buildRequestUrl();
		String setName = mSetName;
		// clear() resets the skip too, so the page is kept for the checks below
		int skip = mSkip;
		// clear all but the name of a subset to be used after a successful
		// request
		clear();

		if (forceGet || shouldDownload(url)) {
			// The task receives the URL, the copied set name and the page's skip as params 0 to 2;
			// saving and backfill run in its background step.
			AsyncGetTask task = new AsyncGetTask(saveResult, callback);

			task.execute(url, setName, skip);
		} else {
			Log.i(TAG, "asyncGet(" + forceGet + ", " + saveResult + ") - Repeated download before minimum interval. Will skip.");
			ret = false;
		}

		return ret;
	}

	private class AsyncGetTask extends ApiProxy<Highlight, HighlightsApiProxy>.AsyncGetTask {

		public AsyncGetTask(boolean persistResults, AsyncGetListener<Highlight> callback) {
			super(persistResults, callback);
		}

		@Override
		protected Highlight[] doInBackground(Object... urlArray) {
			Highlight[] results = fetchItems(urlArray);

			// in case the first page of the same set has been obtained; a failed
			// download keeps the stored one
			if (results != null && highlightsType == HighlightsType.ARCHIVE && (Integer) urlArray[2] == 0) {
				// clear newly obtained archive news
				NewsArchive.deleteAll(archiveType);
				// clear new archive highlights
				HighlightArchive.deleteAll(archiveType);

				// clear latest download time History
				deleteLastDownloadTimes((String) urlArray[0]);

			} else if (results != null && highlightsType == HighlightsType.MOST_VIEWED && (Integer) urlArray[2] == 0) {
				// clear newly obtained most viewed news
				NewsMostSeen.deleteAll(archiveType);
				// clear most viewed highlights
				HighlightMostViewed.deleteAll(archiveType);
				// clear latest download time History
				deleteLastDownloadTimes((String) urlArray[0]);

			}
			// Unlike get(), any non-null result is processed, and the download time below is
			// touched even for an empty array.
			if (results != null && mPersist) {
				// clear old normal or normal general highlights before saving
				// new highlights and news
				String setName;
				if (highlightsType == HighlightsType.NORMAL || highlightsType == HighlightsType.NORMAL_GENERAL) {
					setName = (String) urlArray[1];
					Highlight.deleteAllHighlightsAndNewsFromHighlights(setName, categoryIndex, highlightsType, archiveType);
				}

				List<Highlight> persistedHighlights = Highlight.save(results);

				// create array of result ids
				List<String> resultIds = new LinkedList<String>();
				// Keyed by linked content id, so each backfilled news item finds the highlight
				// that points to it.
				HashMap<String, Highlight> mapResult = new HashMap<String, Highlight>();

				for (Highlight r : persistedHighlights) {
					if (r.getLinkedContentId() != null) {
						resultIds.add(r.getLinkedContentId());

						mapResult.put(r.getLinkedContentId(), r);
					}
				}

				results = persistedHighlights.toArray(new Highlight[persistedHighlights.size()]);
				String[] ids = resultIds.toArray(new String[resultIds.size()]);

				NewsApiProxy apiProxy = new NewsApiProxy(getContext(), NewsApiProxy.FAKE_CATEGORY_FOR_LINKED_NEWS);
				// check locally which news are missing and obtain ONLY those.
				String[] missingRemoteIds = null;

				switch (highlightsType) {
				case NORMAL_GENERAL:
					missingRemoteIds = NewsNormalGeneral.findMissingRemoteIds(NewsType.NORMAL_GENERAL, ids);
					break;
				case NORMAL:
					missingRemoteIds = NewsNormal.findMissingRemoteIds(NewsType.NORMAL, ids);
					break;
				case MOST_VIEWED:
					missingRemoteIds = NewsMostSeen.findMissingRemoteIds(NewsType.MOST_VIEWED, ids);
					HashMap<String, Integer> idxMap = new HashMap<String, Integer>();

					for (Highlight r : persistedHighlights) {
						// Keyed by linked content id; the news proxy uses it to store each
						// backfilled item at its highlight's set position.
						idxMap.put(r.getLinkedContentId(), r.getSetItemPosition());
					}
					// To set position to the saved news we must inform this
					// backfill mechanism to use it
					apiProxy.itemPositions(idxMap);
					break;
				case ARCHIVE:
					missingRemoteIds = NewsArchive.findMissingRemoteIds(NewsType.ARCHIVE, ids);
					break;
				default:
					// Unlike get(), an unknown type falls back to the NORMAL lookup instead of
					// throwing.
					missingRemoteIds = NewsNormal.findMissingRemoteIds(NewsType.NORMAL, ids);
					break;
				}
				News[] newsArray = null;
				if (missingRemoteIds != null && missingRemoteIds.length > 0) {
					// backfill forces a download request
					newsArray = apiProxy.type(newsType).isFromHighlight(true).archiveType(archiveType).remoteIds(missingRemoteIds).get(true,
							mPersist);
				}

				// copy the photo url of the fetched news into highlights that
				// have none
				if (highlightsType == HighlightsType.NORMAL || highlightsType == HighlightsType.NORMAL_GENERAL) {
					if (newsArray != null) {
						String newsPhotoUrl;
						for (News n : newsArray) {
							Highlight h = mapResult.get(n.getRemoteId());
							if (h.getPhotoUrl() == null) {
								if ((newsPhotoUrl = n.getPhotoUrl()) != null) {

									h.setPhotoUrl(n.getPhotoUrl());
									h.save();
								}
							}

						}
					}
				}
			}

			// update last download time for results not null
			if (results != null) touchLastDownloadTime((String) urlArray[0]);

			return results;
		}

	}

	private String getCalendarDate(Calendar calendar) {
		// Uses the default time zone, so day boundaries follow the device's clock and zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(calendar.getTime());
	}

	/**
	 * Returns the [lower, higher) bounds as yyyy-MM-dd in device time, with the upper bound
	 * exclusive. With T as today: TODAY gives T to T+1, YESTERDAY gives T-1 to T, TWO_DAYS_AGO
	 * gives T-2 to T-1, and PREVIOUS has no lower bound and ends before T-2. The four ranges never
	 * overlap.
	 */
	private String[] getDates() {
		String[] dates = new String[2];

		// get data based on client time
		Calendar calendar = Calendar.getInstance();

		switch (archiveType) {
		case ARCHIVE_TODAY:

			// assign START date to today's date
			dates[LOWER_DATE_IDX] = getCalendarDate(calendar);

			// increment day for end date
			calendar.add(Calendar.DATE, 1);

			// assign END date
			dates[HIGHER_DATE_IDX] = getCalendarDate(calendar);

			break;
		case ARCHIVE_YESTERDAY:

			// assign END date to today's date, since the END date
			// refers to what was effectively AFTER yesterday
			dates[HIGHER_DATE_IDX] = getCalendarDate(calendar);

			// decrement day for start date
			calendar.add(Calendar.DATE, -1);

			// assign START date
			dates[LOWER_DATE_IDX] = getCalendarDate(calendar);

			break;
		case ARCHIVE_TWO_DAYS_AGO:

			// decrement day for end date
			calendar.add(Calendar.DATE, -1);

			// assign END date to yesterday's date
			dates[HIGHER_DATE_IDX] = getCalendarDate(calendar);

			// decrement day again for start date
			calendar.add(Calendar.DATE, -1);

			// get start date
			dates[LOWER_DATE_IDX] = getCalendarDate(calendar);

			break;
		case ARCHIVE_PREVIOUS:

			// decrement two days for end date
			calendar.add(Calendar.DATE, -2);

			// assign END date to the date two days ago
			dates[HIGHER_DATE_IDX] = getCalendarDate(calendar);

			// there's no lower date set (i.e. we want all news
			// before the end date)
			dates[LOWER_DATE_IDX] = null;

			break;
		}
		return dates;
	}

}
