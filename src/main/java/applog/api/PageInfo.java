/*
 * Describes a page by its path, its title and a JSONObject of extra data.
 */
package applog.api;

import org.json.JSONObject;

public interface PageInfo {

    JSONObject getData();

    String path();

    String title();

}
