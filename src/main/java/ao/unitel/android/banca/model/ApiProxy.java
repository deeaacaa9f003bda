package ao.unitel.android.banca.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import ao.unitel.android.banca.utils.MyWebContentManager;

import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.util.List;

import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.http.WebContentManager;

/**
 *
 * Proxy class for the SAPO Mobile API. Concrete classes should extend this one for each
 * supported module and must implement the buildRequestUrl and fetchItems methods.
 *
 */
public abstract class ApiProxy<T extends ActiveRecord, C extends ApiProxy<T, C>> {

	private static final String TAG = "ApiProxy";

        /**
         * Both callbacks run on the main thread, from AsyncTask's onPreExecute and onPostExecute.
         * onResult may receive null.
         */
        public static interface AsyncGetListener<T extends ActiveRecord> {
                public void onPreExecute();
                public void onResult(T[] entities);
        }

	/**
	 * Does the same fetch, persist and timestamp steps as get(true, persist), but off the main
	 * thread. params[0] must be the request URL String, because it is cast for the timestamp key.
	 */
	protected class AsyncGetTask extends AsyncTask<Object, Void, T[]> {

		protected boolean mPersist = true;
                private AsyncGetListener<T> mCallback;

		public AsyncGetTask(boolean persist, AsyncGetListener<T> callback) {
			this.mPersist = persist;
                        mCallback = callback;
		}

                @Override
                protected void onPreExecute(){
                        if ( mCallback != null ) {
                                mCallback.onPreExecute();
                        }
                }

		@Override
		protected T[] doInBackground(Object... params) {
			T[] items = fetchItems(params);
			if (items != null && items.length > 0 && mPersist) {
				List<T> mutated = ActiveRecord.save(items);
				// The element type comes from the first item, which is why a non-empty array is
				// required. The result is sized to what save returned.
				items = createArray(mutated, (Class<T>) items[0].getClass());
			}
			if (items != null) {
				// A non-null but empty result still records the time and blocks refetching for the
				// interval; null does not.
				touchLastDownloadTime( ((String)params[0]) );
			}
			return items;
		}

		@Override
		protected void onPostExecute(T[] result) {
                        if ( mCallback != null ) {
                                mCallback.onResult(result);
                        }
		}

	}

	private static final String PRF_LAST_DOWNLOAD_PREFIX = "lastDownload_";

	private static final int DEFAULT_ITEM_LIMIT = 10;
	/**
	 * 5 × 60 × 1000 = 300000 ms.
	 */
	private static final int MIN_REDOWNLOAD_PERIOD = 300000; // 5 minutes

	private Context mContext;
	private SharedPreferences mSharedPrefs;
	private String mServiceEndpoint;

	private WebContentManager mWebContentMgr;
	private Integer mLimit;
	private String[] mFields;
	private String mSearch;

	/**
	 *
	 * This constructor should not be called directly.
	 *
	 * @param context A valid Context for Android API access.
	 * @param serviceEndpoint A valid String specifying what endpoint the API
	 * 	calls will target.
	 */
	public ApiProxy(Context context, String serviceEndpoint) {

		// Only the application context is kept, so no Activity outlives its screen through this
		// proxy.
		mContext = context.getApplicationContext();
		mServiceEndpoint = serviceEndpoint;
		mWebContentMgr = MyWebContentManager.getInstance(mContext, getClass().getSimpleName());
		// The default name is the concrete class name, so each subclass keeps its own download
		// timestamps.
		mSharedPrefs = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
		clear();

	}

	/**
	 *
	 * Override this method to change the default limit set on the first call to the server.
	 *
	 * @return The default limit of items per call.
	 */
	protected int getDefaultItemLimit() {
		return DEFAULT_ITEM_LIMIT;
	}

	/**
	 * Override this method to set the default field list to be sent on every API query.
	 *
	 * @return A String array of field names.
	 */
	protected abstract String [] getDefaultRequestedFields();

	/**
	 * Override this method to set the default minimum interval between downloading the same
	 * URL more than once.
	 *
	 * @return A valid value in milliseconds for the minimum interval between downloading
	 * 	the same URL more than once.
	 */
	protected int getMinRedownloadPeriod() {
		return MIN_REDOWNLOAD_PERIOD;
	}

	/**
	 * Override this method to set a special name for the SharedPreferences object that will be
	 * used. The default name is the class name.
	 *
	 * @return A valid preferences name String for a SharedPreferences object.
	 */
	protected String getPreferencesName() {
		return getClass().getName();
	}

	protected Context getContext() {
		return mContext;
	}

	protected String getServiceEndpoint() {
		return mServiceEndpoint;
	}

	protected WebContentManager getWebContentManager() {
		return mWebContentMgr;
	}

	protected int getLimit() {
		// A null limit means none was set for the next query.
		return this.mLimit == null ? getDefaultItemLimit() : this.mLimit.intValue();
	}

	protected String[] getFields() {
		return this.mFields == null ? getDefaultRequestedFields() : mFields;
	}

	protected String getSearchQuery() {
		return this.mSearch;
	}

	/**
	 *
	 * Core method. Creates the String URL that will be used for the API query.
	 *
	 * @return A valid String URL for the API query which will be called next.
	 */
	protected abstract String buildRequestUrl();

	/**
	 *
	 * Core method. Retrieves items given a valid String URL.
	 *
	 * @param params The first element is a String with a fully qualified API URL to be used to fetch the items.
	 * @return An object extending ActiveRecord contained in an array filled with items. Null if
	 * 	none were found or an error occurred.
	 */
	protected abstract T[] fetchItems(Object... params);

	/**
	 * Resets any underlying flags and values which would otherwise be applied to the next query.
	 * This method is automatically called with every query to prevent erroneous reuse of values.
	 *
	 * @return The same instance of the object that called this method.
	 */
	@SuppressWarnings("unchecked")
	public C clear() {
		this.mLimit = null;
		this.mFields = null;
		this.mSearch = null;
		return (C) this;
	}

	/**
	 * Builder pattern method, sets the max number of items to be fetched with the next query.
	 *
	 * @param limit An integer value, specifying the maximum number of desired items.
	 * 	Must be greater than zero; otherwise all query values are reset.
	 * @return The same instance of the object that called this method, if the limit was valid.
	 * 	Otherwise, null.
	 */
	@SuppressWarnings("unchecked")
	public C limit(int limit) {

		// A non-positive limit wipes fields and search too and returns null, so chaining after it
		// throws NullPointerException.
		if (limit <= 0) {
			clear();
			return null;
		}
		else {
			this.mLimit = limit;
			return (C) this;
		}

	}

	/**
	 * Builder pattern method, sets a field list to be fetched with the next query. Set to null
	 * to reset to the default list.
	 *
	 * @param fields A String array with the name of the fields which must be retrieved on
	 * 	the next query.
	 * @return The same instance of the object that called this method.
	 */
	public ApiProxy<T, C> fields(String... fields) {
		this.mFields = fields;
		return this;
	}

	/**
	 * Builder pattern method, searches the data set which will be retrieved by the next query.
	 *
	 * @param query A String that specifies the search criteria. It is URL-encoded before use.
	 * @return The same instance of the object that called this method.
	 */
	public ApiProxy<T, C> search(String query) {
		// The one-argument encode uses the platform default encoding. A null query throws
		// NullPointerException.
		this.mSearch = URLEncoder.encode(query);
		return this;
	}

	/**
	 * Builder pattern method. Gets items without storing them in the device Database.
	 *
	 * @return A valid list with the items the query returned or null.
	 */
	public T[] get() {
		return get(false);
	}

	/**
	 * Builder pattern method. Gets items and optionally stores them in the device Database.
	 *
	 * @param persist Boolean value specifying whether the item returned by the query should be
         *      persisted to the Database.
	 * @return A valid list with the items the query returned or null.
	 */
	public T[] get(boolean persist) {
		// Never forced, so the minimum interval always applies.
		return get(false, persist);
	}

	/**
	 * Builder pattern method. Gets items and optionally stores them in the device Database.
         *
	 * @param forceGet Boolean value specifying whether the minimum repeat interval time may be ignored.
	 * @param persist Boolean value specifying whether the item returned by the query should be
         *      persisted to the Database.
	 * @return A valid list with the items the query returned or null.
	 */
	@SuppressWarnings("unchecked")
	public T[] get(boolean forceGet, boolean persist) {
		// The URL is built before clear(), so builder values apply to exactly one query and are
		// reset even when the download is skipped.
		String requestUrl = buildRequestUrl();
		clear();
		T[] items = null;
		// A skipped download returns null, indistinguishable from a failed fetch.
		if (!forceGet && !shouldDownload(requestUrl)) {
			Log.i(TAG, "get(" + forceGet + ", " + persist + ") - Repeated download before minimum interval. Will skip.");
		} else {
			items = fetchItems(requestUrl);
			if (items != null && items.length > 0 && persist) {
				List<T> mutated = ActiveRecord.save(items);
				items = createArray(mutated, (Class<T>) items[0].getClass());
			}
			if (items != null) {
				touchLastDownloadTime(requestUrl);
			}
		}
		return items;
	}

	/**
	 * Builder pattern method. Gets one item.
	 *
	 * @return The first item the query returned or null.
	 */
	public T getOne() {
		// Goes through get(), so nothing is persisted and null comes back when skipped.
		limit(1);
		T[] items = get();
		return (items != null && items.length > 0 ? items[0] : null);
	}

	public void asyncGet(Activity activity,boolean persist,AsyncGetListener<T> callback){
		asyncGet(activity,false,persist,callback);
	}


	/**
	 * Builder pattern method. Asynchronously gets items. The download only occurs if the minimum time interval
	 * between downloads has already passed, unless it is forced.
         *
	 * @param activity Unused.
	 * @param forceGet Boolean value specifying whether the minimum repeat interval time may be ignored.
	 * @param persist A boolean value specifying whether the items should be saved or not.
	 * @param callback An AsyncGetListener object to get informed of the task execution status. Optional. Can be null.
	 * @return True if the task was launched, false if not launched because minimum redownload time has not passed yet.
	 */
	public boolean asyncGet(Activity activity, boolean forceGet, boolean persist, AsyncGetListener<T> callback) {
		return asyncGet(forceGet, persist, callback);
	}

	/**
	 * Builder pattern method. Asynchronously gets items. The download only occurs if the minimum time interval
	 * between downloads has already passed, unless it is forced.
         *
	 * @param forceGet Boolean value specifying whether the minimum repeat interval time may be ignored.
	 * @param persist A boolean value specifying whether the items should be saved or not.
	 * @param callback An AsyncGetListener object to get informed of the task execution status. Optional. Can be null.
	 * @return True if the task was launched, false if not launched because minimum redownload time has not passed yet.
	 */
	@SuppressWarnings("unchecked")
	public boolean asyncGet(boolean forceGet, boolean persist, AsyncGetListener<T> callback) {
		String requestUrl = buildRequestUrl();
		clear();
		// The timestamp is only written when the task finishes. Calls made while a task is still
		// running pass this check again.
		if (!forceGet && !shouldDownload(requestUrl)) {
			Log.i(TAG, "asyncGet(" + forceGet + ", " + persist + ") - Repeated download before minimum interval. Will skip.");
			return false;
		} else {
			ApiProxy<T, C>.AsyncGetTask asyncGet = new AsyncGetTask(persist, callback);
			asyncGet.execute(requestUrl);
			return true;
	        }
	}

	protected boolean shouldDownload(String requestUrl) {
            // The key is the exact URL, so a different limit, field list or search counts as a
            // separate download.
            String prefName = PRF_LAST_DOWNLOAD_PREFIX + requestUrl;
            long lastUpdate = mSharedPrefs.getLong(prefName, 0);
            // A missing key reads as 0, so the first download is always allowed. Example: last
            // 1,000,000 and period 300,000 allow a download once the clock passes 1,300,000.
            return (lastUpdate + getMinRedownloadPeriod()) < System.currentTimeMillis();
        }

	protected void touchLastDownloadTime(String requestUrl) {
		String prefName = PRF_LAST_DOWNLOAD_PREFIX + requestUrl;
		this.mSharedPrefs.edit().putLong(prefName, System.currentTimeMillis()).commit();
	}

	protected void deleteLastDownloadTimes(String requestUrl) {
		this.mSharedPrefs.edit().clear().commit();
	}

	@SuppressWarnings("unchecked")
	private T[] createArray(List<T> list, Class<T> of) {
		// Generic arrays cannot be created directly. toArray fills the passed array when its
		// length matches the list size.
		T[] array = (T[]) Array.newInstance(of, list.size());
		return list.toArray(array);
	}
}
