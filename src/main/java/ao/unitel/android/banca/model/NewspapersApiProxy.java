/*
 * Builds request URLs for a newspaper listing service, downloads the JSON answer and turns it into
 * Publication records, which it can also save. Callers chain remoteIds, category, country, sort or
 * search, then call get or asyncGet. Both of these build the URL and copy the category first, then
 * call clear, so each request starts from empty settings. The URL then acts as the key for the
 * redownload check and for touchLastDownloadTime. The category travels with the URL into
 * fetchItems, where it sets each Publication's main subject.
 */
package ao.unitel.android.banca.model;

import android.content.Context;
import android.text.TextUtils;

import ao.unitel.android.banca.R;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pt.sapo.mobile.android.sapokit.common.Log;

public class NewspapersApiProxy extends ApiProxy<Publication, NewspapersApiProxy> {

	private static final String TAG = "NewspapersApiProxy";

	private static final int MIN_REDOWNLOAD_PERIOD = 3600 * 1000;
	private static final int MIN_REDOWNLOAD_PERIOD_WITCHING_HOUR = 600 * 1000;
	private static final int DEFAULT_LIMIT = 350;

	private String[] mRemoteIds;
	private String mCategory;
	private String mCountry;
	private List<String> mSort;

	private static final String[] REQUESTED_FIELDS = { "_id", "DateTime", "Title", "Periodicity", "Producer", "Stand", "RawImage", "Source" };

	public NewspapersApiProxy(Context context) {
		super(context, context.getString(R.string.news_service_endpoint));
	}

	@Override
	protected int getDefaultItemLimit() {
		return DEFAULT_LIMIT;
	}

	@Override
	protected int getMinRedownloadPeriod() {
		// Uses the device's local hour. From 23:00 to 03:59 the wait is ten minutes, and one hour
		// otherwise: at hour 2 this returns 600000 ms, and at hour 4 it returns 3600000 ms.
		int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hourOfDay >= 23 || hourOfDay < 4) {
			return MIN_REDOWNLOAD_PERIOD_WITCHING_HOUR;
		} else {
			return MIN_REDOWNLOAD_PERIOD;
		}
	}

	@Override
	protected String[] getDefaultRequestedFields() {
		return REQUESTED_FIELDS;
	}

	@Override
	public NewspapersApiProxy clear() {
		mRemoteIds = null;
		mCategory = null;
		mCountry = null;
		// The list is rebuilt rather than nulled, so after each clear sort starts from an empty
		// list; 3 is only an initial capacity.
		mSort = new ArrayList<String>(3);
		return super.clear();
	}

	public NewspapersApiProxy remoteIds(String... remoteId) {
		mRemoteIds = remoteId;
		return this;
	}

	public NewspapersApiProxy category(String category) {
		// Lowercased with a fixed locale so that the same category gives the same URL and the same
		// stored main subject whatever the device language.
		this.mCategory = category.toLowerCase(Locale.US);
		return this;
	}

	public NewspapersApiProxy country(String country) {
		this.mCountry = country;
		return this;
	}

	public NewspapersApiProxy sort(String field, boolean descending) {
		// %20 is an encoded space, so sort("DateTime", true) adds DateTime%20desc; buildRequestUrl
		// joins several of these with commas.
		this.mSort.add(field + (descending ? "%20desc" : "%20asc"));
		return this;
	}

	@Override
	public NewspapersApiProxy search(String searchQuery) {
		// Dropping the category means fetchItems gives the results the SEARCH subject.
		mCategory = null;
		mCountry = null;

		return (NewspapersApiProxy) super.search(searchQuery);
	}

	@Override
	protected String buildRequestUrl() {
		// With the default limit, category x, no ids and no sort this gives
		// limit=350&fields=_id,DateTime,Title,Periodicity,Producer,Stand,RawImage,Source&namedrequest=x.
		StringBuilder serviceParams = new StringBuilder();

		serviceParams.append("limit=").append(getLimit());
		serviceParams.append("&fields=").append(TextUtils.join(",", getFields()));

		final String searchQuery = getSearchQuery();
		// A search sends only q; the named request and the id filter are skipped even if they were
		// set.
		if (searchQuery != null) {
			appendSearchQuery(serviceParams, searchQuery);
		} else {
			// A request by remote ids alone names no request.
			if (mCategory != null) serviceParams.append("&namedrequest=" + mCategory);

			// Apply required filters
			appendRequestFilters(serviceParams);
		}

		// Apply optional sort order
		if (mSort != null && mSort.size() > 0) {
			serviceParams.append("&sort=").append(TextUtils.join(",", mSort));
		}

		final int operationResourceId;
		// A non-null query selects the search operation, even an empty one that added no q;
		// otherwise a category selects the stand listing, and with neither the plain list is used.
		if (getSearchQuery() != null) {
			operationResourceId = R.string.news_service_newspapers_search_op;
		} else if (mCategory != null) {
			operationResourceId = R.string.news_service_newspapers_listonstand_op;
		} else {
			operationResourceId = R.string.news_service_newspapers_list_op;
		}

		// The parameter string is the format argument of the chosen string resource, and the
		// result is appended to the endpoint.
		final String operation = getContext().getString(operationResourceId, serviceParams.toString());

		final StringBuilder url = new StringBuilder(getServiceEndpoint());
		return url.append(operation).toString();
	}

	public StringBuilder appendRequestFilters(StringBuilder serviceParams) {
		final StringBuilder filterBuilder = new StringBuilder();

		if (mRemoteIds != null && mRemoteIds.length > 0) {
			// Ids a and b give _id%20in%20[%22a%22%20%22b%22];, which decodes to _id in ["a"
			// "b"];. A null or empty array adds no filter.
			filterBuilder.append("_id%20in%20[%22").append(TextUtils.join("%22%20%22", mRemoteIds)).append("%22];");
		}

		if (filterBuilder.length() > 0) {
			serviceParams.append("&filter=").append(filterBuilder);
		}

		return serviceParams;
	}

	public StringBuilder appendSearchQuery(StringBuilder serviceParams, String searchQuery) {
		if (searchQuery != null && searchQuery.length() > 0) {
			serviceParams.append("&q=").append(searchQuery);
		}

		return serviceParams;
	}

	@Override
	protected Publication[] fetchItems(Object... params) {
		// params come in the order that get and asyncGet pass them: the request URL, then the
		// category or null.
		final String requestUrl = (String) params[0];
		final String category = (String) params[1];

		try {
			String response = getWebContentManager().downloadUrl(requestUrl);

			Gson gson = new Gson();

			NewspapersApiResponse[] result = gson.fromJson(response, NewspapersApiResponse[].class);

			if (result == null) {
				return null;
			}

			final Publication[] resultPublications = new Publication[result.length];
			int i = 0;
			int order = 0;
			for (NewspapersApiResponse remoteNews : result) {
				final Publication pub = new Publication();
				pub.setRemoteId(remoteNews._id);
				pub.setName(remoteNews.Title);
				pub.setPublishDate(remoteNews.DateTime);
				// The recommended order is the item's position in the answer, counting from 0, so
				// the service's order is kept.
				pub.setRecommendedOrder(order);

				if (remoteNews.Periodicity != null) {
					pub.setPublishPeriod(remoteNews.Periodicity.Days);
				}
				if (remoteNews.Producer != null) {
					pub.setSiteUrl(remoteNews.Producer.URL);
				}
				if (remoteNews.RawImage != null) {
					pub.setImageUrl(remoteNews.RawImage.URL);
				}
				if (remoteNews.Source != null) {
					pub.setSourceItemId(remoteNews.Source.ItemID);
				}

				// A null category means a search or an id-only request.
				if (category != null) {
					pub.setMainSubject(category);
				} else {
					pub.setMainSubject("SEARCH");
				}

				resultPublications[i++] = pub;
				order++;
			}

			return resultPublications;
		} catch (JsonParseException e) {
			Log.i(TAG, "fetchItems() - Unreadable answer from " + requestUrl + ": " + e);
		} catch (Exception e) {
			Log.i(TAG, "fetchItems() - Request " + requestUrl + " failed: " + e);
		}

		return null;
	}

	@Override
	public Publication[] get(boolean forceGet, boolean persist) {
		// Read before clear wipes the settings they come from.
		final String requestUrl = buildRequestUrl();
		final String category = mCategory;

		clear();

		Publication[] publications = null;

		// Unless forced, shouldDownload on this exact URL decides; a skipped or failed request
		// returns null.
		if (forceGet || shouldDownload(requestUrl)) {
			publications = fetchItems(requestUrl, category);

			if (publications != null && publications.length > 0 && persist) {
				// Only a non-empty result is saved. The saved records then go to
				// deletePublicationsDifferentThan with the category; results without a category
				// skip that call.
				final List<Publication> persistedPublications = Publication.save(publications);
				publications = persistedPublications.toArray(new Publication[persistedPublications.size()]);

				if (category != null) {
					Publication.deletePublicationsDifferentThan(category, publications);
				}
			}

			if (publications != null) {
				// Any non-null result, an empty one included, updates the download time; a failed
				// request does not.
				touchLastDownloadTime(requestUrl);
			}
		} else {
			Log.i(TAG, String.format("get(%b, %b) - Repeated download before minimum interval. Will skip.", forceGet, persist));
		}

		return publications;
	}

	@Override
	public boolean asyncGet(boolean forceGet, boolean persist, AsyncGetListener<Publication> listener) {
		final String requestUrl = buildRequestUrl();
		final String category = mCategory;

		clear();

		boolean success = false;

		if (forceGet || shouldDownload(requestUrl)) {
			final AsyncGetTask asyncGetTask = new AsyncGetTask(persist, listener);
			asyncGetTask.execute(requestUrl, category);
			// true means a task was started, not that the download succeeded.
			success = true;
		} else {
			Log.i(TAG, String.format("asyncGet(%b, %b) - Repeated download before minimum interval. Will skip.", forceGet, persist));
		}

		return success;
	}

	private class AsyncGetTask extends ApiProxy<Publication, NewspapersApiProxy>.AsyncGetTask {

		public AsyncGetTask(boolean persist, AsyncGetListener<Publication> callback) {
			super(persist, callback);
		}

		@Override
		protected Publication[] doInBackground(Object... params) {

			// Repeats the save and timestamp steps of get, taking persist from mPersist and the
			// URL and category from params.
			Publication[] publications = fetchItems(params);

			if (publications != null && publications.length > 0 && mPersist) {
				final List<Publication> persistedPublications = Publication.save(publications);
				publications = persistedPublications.toArray(new Publication[persistedPublications.size()]);

				final String category = (String) params[1];
				if (category != null) {
					Publication.deletePublicationsDifferentThan(category, publications);
				}
			}

			if (publications != null) {
				touchLastDownloadTime((String) params[0]);
			}

			return publications;
		}
	}
}
