/*
 * Holds one immutable name, fixed when the Plugin is built.
 */
package y9;

/** Names the integration that reports events; ReportCallback.onReport receives the name. */
public class Plugin {

    public final String name;

    public Plugin(String name) {
        this.name = name;
    }
}
