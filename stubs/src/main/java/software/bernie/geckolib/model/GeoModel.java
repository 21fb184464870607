// Stand-in for GeckoLib's GeoModel: names an animatable's model/texture/animation files; bones come from a .geo.json on the classpath if present.
package software.bernie.geckolib.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new ConcurrentHashMap<>();
    private BakedGeoModel currentModel = BakedGeoModel.empty();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** Bones of assets/<ns>/<path> (Bedrock geometry JSON); an empty model when the file is absent. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = BAKED.computeIfAbsent(location, GeoModel::load);
        currentModel = model;
        return model;
    }

    /** A bone of the model last fetched with getBakedModel. */
    public Optional<GeoBone> getBone(String name) {
        return currentModel.getBone(name);
    }

    private static BakedGeoModel load(ResourceLocation location) {
        String path = "/assets/" + location.m_135827_() + "/" + location.m_135815_();
        try (InputStream in = GeoModel.class.getResourceAsStream(path)) {
            if (in == null) return BakedGeoModel.empty();
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, GeoBone> byName = new LinkedHashMap<>();
            List<GeoBone> top = new ArrayList<>();
            for (JsonElement geo : root.getAsJsonArray("minecraft:geometry")) {
                if (!geo.getAsJsonObject().has("bones")) continue;
                for (JsonElement e : geo.getAsJsonObject().getAsJsonArray("bones")) {
                    JsonObject b = e.getAsJsonObject();
                    GeoBone parent = b.has("parent") ? byName.get(b.get("parent").getAsString()) : null;
                    float[] pivot = {0, 0, 0};
                    if (b.has("pivot")) for (int i = 0; i < 3; i++) pivot[i] = b.getAsJsonArray("pivot").get(i).getAsFloat();
                    GeoBone bone = new GeoBone(parent, b.get("name").getAsString(), pivot[0], pivot[1], pivot[2]);
                    if (b.has("rotation")) {
                        var r = b.getAsJsonArray("rotation");
                        bone.setRotation((float) Math.toRadians(r.get(0).getAsFloat()), (float) Math.toRadians(r.get(1).getAsFloat()),
                                (float) Math.toRadians(r.get(2).getAsFloat()));
                    }
                    byName.put(bone.getName(), bone);
                    if (parent == null) top.add(bone);
                }
            }
            return new BakedGeoModel(top);
        } catch (Exception e) {
            throw new IllegalStateException("Could not read GeckoLib model " + location, e);
        }
    }
}
