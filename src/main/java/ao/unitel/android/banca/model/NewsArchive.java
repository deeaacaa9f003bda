/*
 * Record for the NewsArchive table. Each getter and setter is synchronized on the instance, and
 * each setter calls setDirty(true) after storing its value. setDateTime is the only setter that
 * converts: it parses text in UTC to epoch milliseconds, which News uses for display and for
 * age-based deletes. archiveType holds an ArchiveType name; deleteAll matches it exactly, and News
 * category queries match it by substring.
 */
package ao.unitel.android.banca.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.db.Ignore;

public class NewsArchive extends News {

    @Ignore private static final String TAG = "NewsArchive";

    protected String remoteId;
    protected Long dateTime;
    protected String title;
    protected String url;
    protected String lead;
    protected String body;
    protected String producerName;
    protected String producerUrl;
    protected String photoUrl;
    protected String photoContentType;
    // Array of String
    protected String[] categories;
    // Array of String
    protected String[] relatedArticlesIds;
    
    // Extra stuff
    protected String newsType;
    /**
     * Holds the name of an ArchiveType constant, as written by NewsApiProxy from
     * archiveType.name().
     */
    protected String archiveType;
    /**
     * Position assigned at fetch time, either from the proxy's map or from the index in the
     * answer.
     */
    protected Integer itemPosition;
    
    protected Boolean isFromHighlight;
    protected Integer categoryIndex;

    public synchronized String getRemoteId() {
        return remoteId;
    }

    public synchronized void setRemoteId(String remoteId) {
        this.remoteId = remoteId;

        setDirty(true);
    }

    public synchronized Long getDateTime() {
        return dateTime;
    }
    
    public synchronized Date getDateTimeAsDate() {
        // Null when no date was stored or the text did not parse; callers check for it.
        return dateTime == null ? null : new Date(dateTime);
    }

    /**
     * Accepts only text like yyyy-MM-dd'T'HH:mm:ss.SSS'Z', read as UTC, such as a time ending in
     * ':30.000Z'. Text without milliseconds does not parse.
     */
    public synchronized void setDateTime(String dateTime) {
        SimpleDateFormat dF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dF.setTimeZone(TimeZone.getTimeZone("UTC"));
        // On a parse error, both the old value and the dirty flag are left unchanged, so a failed
        // date looks like no change.
        try {
            Date d = dF.parse(dateTime);
            this.dateTime = d.getTime();
            
            setDirty(true);
        }
        catch(ParseException e) {
        }        
    }

    public synchronized String getTitle() {
        return title;
    }

    public synchronized void setTitle(String title) {
        this.title = title;

        setDirty(true);
    }

    public synchronized String getUrl() {
        return url;
    }

    public synchronized void setUrl(String url) {
        this.url = url;

        setDirty(true);
    }

    public synchronized String getLead() {
        return lead;
    }

    public synchronized void setLead(String lead) {
        this.lead = lead;

        setDirty(true);
    }

    public synchronized String getBody() {
        return body;
    }

    public synchronized void setBody(String body) {
        this.body = body;

        setDirty(true);
    }

    public synchronized String getProducerName() {
        return producerName;
    }

    public synchronized void setProducerName(String producerName) {
        this.producerName = producerName;

        setDirty(true);
    }

    public synchronized String getProducerUrl() {
        return producerUrl;
    }

    public synchronized void setProducerUrl(String producerUrl) {
        this.producerUrl = producerUrl;

        setDirty(true);
    }

    public synchronized String getPhotoUrl() {
        return photoUrl;
    }

    public synchronized void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;

        setDirty(true);
    }

    public synchronized String getPhotoContentType() {
        return photoContentType;
    }

    public synchronized void setPhotoContentType(String photoContentType) {
        this.photoContentType = photoContentType;

        setDirty(true);
    }

    public synchronized String[] getCategories() {
        return categories;
    }

    /**
     * The array is kept by reference. News queries match single keys against the stored categories
     * column with GLOB.
     */
    public synchronized void setCategories(String[] categories) {
        this.categories = categories;

        setDirty(true);
    }

    public synchronized String[] getRelatedArticlesIds() {
        return relatedArticlesIds;
    }

    public synchronized void setRelatedArticlesIds(String[] relatedArticlesIds) {
        this.relatedArticlesIds = relatedArticlesIds;

        setDirty(true);
    }

    public synchronized String getNewsType() {
        return newsType;
    }

    public synchronized void setNewsType(String newsType) {
        this.newsType = newsType;

        setDirty(true);
    }
    
    public synchronized String getArchiveType() {
        return archiveType;
    }

    public synchronized void setArchiveType(String archiveType) {
        this.archiveType = archiveType;

        setDirty(true);
    }

    public synchronized int getItemPosition() {
        return itemPosition;
    }

    public synchronized void setItemPosition(int itemPosition) {
        this.itemPosition = itemPosition;

        setDirty(true);
    }

    public synchronized Boolean getIsFromHighlight() {
        return isFromHighlight;
    }

    public synchronized void setIsFromHighlight(Boolean isFromHighlight) {
        this.isFromHighlight  = isFromHighlight;

        setDirty(true);
    }

    public synchronized Integer getCategoryIndex() {
        return categoryIndex;
    }

    public synchronized void setCategoryIndex(Integer categoryIndex) {
        this.categoryIndex  = categoryIndex;

        setDirty(true);
    }
    

    /**
     * GLOB without wildcards compares the whole value, so ARCHIVE_TODAY deletes only rows stored
     * with exactly that name. Returns what ActiveRecord.delete returns.
     */
    public static int deleteAll(ArchiveType archiveType) {
        return ActiveRecord.delete(NewsArchive.class, "archiveType GLOB '" + archiveType.name() + "'");
    }
}
