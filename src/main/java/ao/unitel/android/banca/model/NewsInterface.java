package ao.unitel.android.banca.model;

import java.util.Date;

/**
 * Interface for generic access to news data fields.
 * 
 */
public interface NewsInterface {

	/** @return the remoteId */
	String getRemoteId();

	/** @param remoteId the remoteId to set */
	void setRemoteId(String remoteId);

	/** @return the dateTime */
	Long getDateTime();
	
	/** @return the dateTime as a Date */
	Date getDateTimeAsDate();
	
	/** @return the formatted datetime */
	String getPrettyDateTime();
	
	/** @return the full formatted datetime */
	String getFullPrettyDateTime();
	
	/** @param dateTime the dateTime to set */
	void setDateTime(String dateTime);

	/** @return the title */
	String getTitle();

	/** @param title the title to set */
	void setTitle(String title);

	/** @return the url */
	String getUrl();
	
	/** @param url the url to set */
	void setUrl(String url);

	/** @return the lead */
	String getLead();

	/** @param lead the lead to set */
	void setLead(String lead);

	/** @return the body */
	String getBody();

	/** @param body the body to set */
	void setBody(String body);
	
	/** @return the details */
	String getDetails(boolean useUserFriendlyDates);

	/** @return the producerName */
	String getProducerName();

	/** @param producerName the producerName to set */
	void setProducerName(String producerName);

	/** @return the producerUrl */
	String getProducerUrl();

	/** @param producerUrl the producerUrl to set */
	void setProducerUrl(String producerUrl);

	/** @return the photoUrl */
	String getPhotoUrl();

	/** @param photoUrl the photoUrl to set */
	void setPhotoUrl(String photoUrl);

	/** @return the photoContentType */
	String getPhotoContentType();

	/** @param photoContentType the photoContentType to set */
	void setPhotoContentType(String photoContentType);

	/** @return categories */
	String[] getCategories();

	/** @param categories the categories to set */
	void setCategories(String[] categories);

	/** @return related articles ids  */
	String[] getRelatedArticlesIds();

	/** @param relatedArticlesIds the related articles ids to set */
	void setRelatedArticlesIds(String[] relatedArticlesIds);
	
	/** @return the newsType */
	String getNewsType();

	/** @param newsType the newsType to set */
	void setNewsType(String newsType);

	/** @return the archiveType */
	String getArchiveType();

	/** @param archiveType the archiveType to set */
	void setArchiveType(String archiveType);

	/** @return the itemPosition */
	int getItemPosition();

	/** @param itemPosition the itemPosition to set */
	void setItemPosition(int itemPosition);

	/** @return the isFromHighlight */
	Boolean getIsFromHighlight();

	/** @param isFromHighlight the isFromHighlight to set */
	void setIsFromHighlight(Boolean isFromHighlight);

	/** @return the categoryIndex */
	Integer getCategoryIndex();

	/** @param categoryIndex the categoryIndex to set */
	void setCategoryIndex(Integer categoryIndex);
}
