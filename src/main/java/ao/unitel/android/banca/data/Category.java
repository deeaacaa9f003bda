/*
 * Holds one parsed RSS category as two final strings, fixed once by the constructor.
 */
package ao.unitel.android.banca.data;

/**
 * An RSS &lt;category&gt;: its text and its domain attribute.
 */
public class Category {

	public final String domain;
	public final String name;

	public Category(String domain, String name) {
		this.domain = domain;
		this.name = name;
	}
}
