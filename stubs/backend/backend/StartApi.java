/*
 * Part of the backend stand-in (see Backend): the start path, a_get_info.php. Its settings are
 * the stand-in's own plain values, public so that a test can change them (backend.start.mqbu = 0).
 */
package backend;

import org.json.JSONException;
import org.json.JSONObject;

public class StartApi {

    // Settings answered under the JSON key of the same name (camel case, "_2" dropped).
    public int showNV = 0, showNP = 0, showIFirst = 5, showIEvery = 8, showREvery = 12, showRtsEvery = 0, showRS = 1;
    public int getNoq = 7, nvf = 0, nvb = 0, ng = 0, bng = 0, nc = 0, bc = 0, sm = 1, mqbu = 1, sa = 1, mtba = 20;
    public int shwad = 1;
    public String rtsMessage = "Rate the app to see the results", gnt = "", sn = "", sna8 = "";
    public boolean showZodiacSigns = true, showAiInComments = false, showAiInUpload = false;
    public String aiButtonTextInComments = "Check AI answer", aiButtonTextInUpload = "";
    /** The seeded app (index into Store.apps) shown as the sponsor banner, or -1 for no banner. */
    public int sponsorApp = 0;

    static StartApi register(Backend b) {
        StartApi api = new StartApi();
        b.on("a_get_info.php", call -> api.info(call, b.baseUrl()));
        return api;
    }

    private JSONObject info(Backend.Call call, String baseUrl) throws JSONException {
        Store.User user = call.store.userFor(call.str("user_id"));
        JSONObject country = call.store.country(user.countryId);
        return banner(call.store, baseUrl).put("result", 1)
                .put("show_n_v", showNV).put("show_n_p", showNP).put("show_i_first", showIFirst)
                .put("show_i_every", showIEvery).put("show_r_every", showREvery).put("show_rts_every", showRtsEvery)
                .put("rts_message", rtsMessage).put("show_r_s", showRS).put("get_noq", getNoq).put("nvf", nvf)
                .put("nvb", nvb).put("ng", ng).put("bng", bng).put("nc", nc).put("bc", bc).put("sm", sm).put("mqbu", mqbu)
                .put("gnt", gnt).put("sn_2", sn).put("sna8_2", sna8).put("sa_2", sa).put("mtba", mtba).put("shwad", shwad)
                .put("show_zodiac_signs", showZodiacSigns).put("show_ai_in_comments", showAiInComments)
                .put("ai_button_text_in_comments", aiButtonTextInComments).put("show_ai_in_upload", showAiInUpload)
                .put("ai_button_text_in_upload", aiButtonTextInUpload)
                .put("username", user.username).put("user_ai", user.ai).put("show_country", user.showCountry ? 1 : 0)
                .put("country_id", country == null ? "" : user.countryId)
                .put("country_name", country == null ? "" : country.getString("country_name"))
                .put("country_url", country == null ? "" : baseUrl + country.getString("country_url"));
    }

    /** The sponsor banner's image_url, title, text, url and package_name (all "" without one). */
    JSONObject banner(Store store, String baseUrl) throws JSONException {
        JSONObject app = sponsorApp >= 0 && sponsorApp < store.apps.size() ? store.apps.get(sponsorApp) : null;
        return new JSONObject().put("image_url", app == null ? "" : baseUrl + app.getString("image_url"))
                .put("title", app == null ? "" : app.getString("name"))
                .put("text", app == null ? "" : app.getString("description"))
                .put("url", app == null ? "" : "market://details?id=" + app.getString("package_name"))
                .put("package_name", app == null ? "" : app.getString("package_name"));
    }
}
