/*
 * Contract for a highlight record: paired getters and setters over its stored fields plus two date
 * formatters. Dates come in as text through setDateTime and leave as a Long, a Date or formatted
 * strings.
 */
package ao.unitel.android.banca.model;

import java.util.Date;

public interface HighlightInterface {

	String getRemoteId();

	void setRemoteId(String remoteId);

	Long getDateTime();

	Date getDateTimeAsDate();

	/**
	 * The shown implementations parse the text and keep the old value if parsing fails.
	 */
	void setDateTime(String dateTime);

	String getTitle();

	void setTitle(String title);

	String getDescription();

	void setDescription(String description);

	String getPretitle();

	void setPretitle(String pretitle);

	String getProducerName();

	void setProducerName(String producerName);

	String getProducerUrl();

	void setProducerUrl(String producerUrl);

	String getPhotoUrl();

	void setPhotoUrl(String photoUrl);

	String getPhotoContentType();

	void setPhotoContentType(String photoContentType);

	String getSetName();

	void setSetName(String setName);

	Integer getSetItemPosition();

	void setSetItemPosition(Integer setItemPosition);

	String getLinkedContentId();

	void setLinkedContentId(String linkedContentId);

	String getHighlightsType();

	void setHighlightsType(String highlightsType);

	String getArchiveType();

	void setArchiveType(String archiveType);

	Boolean getHacked();

	void setHacked(Boolean hacked);

	String getPrettyDateTime();

	String getFullPrettyDateTime();
}
