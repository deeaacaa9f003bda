/*
 * Holds the attributes of an RSS cloud as final fields; the constructor takes the port already as
 * an int, so callers convert the attribute text before building one.
 */
package ao.unitel.android.banca.data;

/**
 * The attributes of an RSS &lt;cloud&gt;.
 */
public class Cloud {

	public final String domain, path, registerProcedure, protocol;
	public final int port;

	public Cloud(String domain, int port, String path, String registerProcedure, String protocol) {
		this.domain = domain;
		this.port = port;
		this.path = path;
		this.registerProcedure = registerProcedure;
		this.protocol = protocol;
	}
}
