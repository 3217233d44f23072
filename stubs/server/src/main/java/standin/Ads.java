/*
 * The stand-in's ad config and trial check. The ad config (ads.json) is kept per ad unit: the
 * waterfall of networks with priorities, cap limits and placement fields, and the unit's own
 * cap; a tablet may get another unit cap, and a source (full-content slot, ?source=) may leave
 * networks out. The trial check stands in for a licence server: it refuses every trial, for
 * every device and product.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

class Ads {
    private final StandInServer server;
    private final JsonObject seed;

    Ads(StandInServer server, JsonObject seed) {
        this.server = server;
        this.seed = seed;
        server.get("/v1(/.+)/android/(\\d+)/(phone|tablet)", this::config);
        server.get("/api/android/check_trial/([^/]+)/([^/]+)\\.ads", this::checkTrial);
    }

    private MockResponse config(RecordedRequest request, Matcher path) {
        String unit = path.group(1);
        JsonObject units = seed.getAsJsonObject("units");
        if (!units.has(unit)) {
            JsonObject none = new JsonObject();
            none.add("networks", new JsonArray());
            return server.json(none).setResponseCode(404);
        }
        JsonObject config = units.getAsJsonObject(unit).deepCopy();
        JsonObject tablet = StandInServer.obj(StandInServer.obj(seed, "tablet"), unit);
        if ("tablet".equals(path.group(3)) && tablet != null) {
            for (Map.Entry<String, JsonElement> field : tablet.entrySet()) {
                config.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        String source = StandInServer.query(request, "source");
        JsonObject excludes = StandInServer.obj(seed, "sourceExcludes");
        if (source != null && excludes != null && excludes.has(source)) {
            JsonArray excluded = excludes.getAsJsonArray(source);
            for (Iterator<JsonElement> it = config.getAsJsonArray("networks").iterator(); it.hasNext(); ) {
                if (excluded.contains(it.next().getAsJsonObject().get("name"))) {
                    it.remove();
                }
            }
        }
        return server.json(config);
    }

    /** check_trial/{deviceId}/{product}.ads: no trial, ever. */
    private MockResponse checkTrial(RecordedRequest request, Matcher path) {
        JsonObject answer = new JsonObject();
        answer.addProperty("isInTrial", false);
        return server.json(answer);
    }
}
