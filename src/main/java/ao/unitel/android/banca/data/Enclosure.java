/*
 * Holds an RSS enclosure's URL, MIME type and byte length as final fields; the length arrives
 * already converted to a long.
 */
package ao.unitel.android.banca.data;

/**
 * The attributes of an RSS &lt;enclosure&gt;.
 */
public class Enclosure {

	public final String url, type;
	public final long length;

	public Enclosure(String url, long length, String type) {
		this.url = url;
		this.length = length;
		this.type = type;
	}
}
