/*
 * Stand-in for the CSIP client library's csip.utils.JSONUtils (not served by any registry).
 * Only the member this project calls.
 */
package csip.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONUtils {

    /**
     * @return the array's objects keyed by their "name", in array order.
     */
    public static Map<String, JSONObject> preprocess(JSONArray arr) throws JSONException {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            map.put(obj.getString("name"), obj);
        }
        return map;
    }
}
