/*
 * Draws a translucent filled box and an opaque outline around each shown zone, once per frame at
 * the after-particles render stage. Shown zones live in one static map from controller position to
 * six radii. Toggle adds or removes an entry, update overwrites the radii of an entry already
 * present, and logging out empties the map. Each box starts at the key block's centre and extends
 * by its own radius in each direction, so it can be lopsided.
 */
package com.pribetor.hdws.client.zone;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pribetor.hdws.zone.ZoneStorageConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Ritar zonernas AABB i världen när zonen visas: halvgenomskinlig fyllnad
 * plus omriss. Synligheten växlas per zon.
 */
@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
public final class ZoneWorldRenderer {
    private ZoneWorldRenderer() {}

    /** Synliga zoner + deras sex radier (upp, ner, öst, väst, syd, nord). */
    private static final Map<BlockPos, double[]> VISIBLE = new HashMap<>();

    public static boolean isShown(BlockPos controller) { return VISIBLE.containsKey(controller); }

    /** Växla synlighet (med zonens radie). Returnerar nya tillståndet. */
    public static boolean toggle(BlockPos controller, double[] radii) {
        // A non-null removal means the zone was shown, so this call hides it and returns false;
        // otherwise the radii are cloned so later edits to the caller's array don't move the drawn
        // box.
        if (VISIBLE.remove(controller) != null) return false;
        VISIBLE.put(controller.m_7949_(), radii.clone());
        return true;
    }

    /** Uppdatera radien för en zon som redan visas. */
    public static void update(BlockPos controller, double[] radii) {
        double[] r = VISIBLE.get(controller);
        // Copies in place so the map keeps the same array object; radii must hold at least as many
        // entries as the stored array, and a zone that isn't shown is ignored.
        if (r != null) System.arraycopy(radii, 0, r, 0, r.length);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Emptied on logout so zones from one session aren't drawn after joining another.
        VISIBLE.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages; without this filter the boxes would be drawn more
        // than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while f_91074_ or f_91073_ is null or no zone is shown.
        if (mc.f_91074_ == null || mc.f_91073_ == null || VISIBLE.isEmpty()) return;

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();

        for (Map.Entry<BlockPos, double[]> e : VISIBLE.entrySet()) {
            Vec3 c = Vec3.m_82512_(e.getKey()); // blockets centrum
            double[] r = e.getValue();
            // Box spans the centre by each direction's radius. With centre x = cx, east 2 and
            // west 3, x runs from cx-3 to cx+2.
            AABB box = new AABB(
                    c.f_82479_ - r[ZoneStorageConfig.R_WEST], c.f_82480_ - r[ZoneStorageConfig.R_DOWN], c.f_82481_ - r[ZoneStorageConfig.R_NORTH],
                    c.f_82479_ + r[ZoneStorageConfig.R_EAST], c.f_82480_ + r[ZoneStorageConfig.R_UP], c.f_82481_ + r[ZoneStorageConfig.R_SOUTH]);

            pose.m_85836_();
            // Shifting by the negative camera position makes the world-space box camera-relative;
            // the matching pop after the draws restores the pose for the next zone.
            pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

            // Ifyllnad + omriss.
            VertexConsumer fill = mc.m_91269_().m_110104_().m_6299_(RenderType.m_269166_());
            // The fill colour 0, 1, 0.5 with alpha 0.18 stays see-through, while the outline below
            // uses full alpha.
            drawBoxFaces(pose.m_85850_().m_252922_(), fill, box, 0.0f, 1.0f, 0.5f, 0.18f);
            VertexConsumer lines = mc.m_91269_().m_110104_().m_6299_(RenderType.m_110504_());
            LevelRenderer.m_109646_(pose, lines, box, 0.0f, 1.0f, 0.55f, 1.0f);

            pose.m_85849_();
        }
        // Runs once after the loop for each render type used inside it, so all zones are submitted
        // together.
        mc.m_91269_().m_110104_().m_109912_(RenderType.m_269166_());
        mc.m_91269_().m_110104_().m_109912_(RenderType.m_110504_());
    }

    /** Ritar de 6 fyllda sidorna av en AABB (varje sida dubbelsidigt för synlighet inifrån). */
    private static void drawBoxFaces(Matrix4f mat, VertexConsumer buf, AABB b, float r, float g, float bl, float a) {
        double x0 = b.f_82288_, y0 = b.f_82289_, z0 = b.f_82290_;
        double x1 = b.f_82291_, y1 = b.f_82292_, z1 = b.f_82293_;
        // botten / topp
        quadBoth(mat, buf, x0,y0,z0, x1,y0,z0, x1,y0,z1, x0,y0,z1, r,g,bl,a);
        quadBoth(mat, buf, x0,y1,z0, x1,y1,z0, x1,y1,z1, x0,y1,z1, r,g,bl,a);
        // norr / söder (z)
        quadBoth(mat, buf, x0,y0,z0, x1,y0,z0, x1,y1,z0, x0,y1,z0, r,g,bl,a);
        quadBoth(mat, buf, x0,y0,z1, x1,y0,z1, x1,y1,z1, x0,y1,z1, r,g,bl,a);
        // väst / öst (x)
        quadBoth(mat, buf, x0,y0,z0, x0,y0,z1, x0,y1,z1, x0,y1,z0, r,g,bl,a);
        quadBoth(mat, buf, x1,y0,z0, x1,y0,z1, x1,y1,z1, x1,y1,z0, r,g,bl,a);
    }

    /** En kvad i båda vindningsriktningarna → synlig från båda sidor. */
    private static void quadBoth(Matrix4f mat, VertexConsumer buf,
            double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, double dx, double dy, double dz,
            float r, float g, float b, float a) {
        // The second call lists the corners as d, c, b, a, which reverses the winding; each zone
        // therefore costs 6 faces × 2 × 4 = 48 fill vertices.
        quad(mat, buf, ax,ay,az, bx,by,bz, cx,cy,cz, dx,dy,dz, r,g,b,a);
        quad(mat, buf, dx,dy,dz, cx,cy,cz, bx,by,bz, ax,ay,az, r,g,b,a);
    }

    private static void quad(Matrix4f mat, VertexConsumer buf,
            double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, double dx, double dy, double dz,
            float r, float g, float b, float a) {
        // Each corner is narrowed to float, transformed by mat and given the same colour, so each
        // call emits four vertices.
        buf.m_252986_(mat, (float) ax, (float) ay, (float) az).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(mat, (float) bx, (float) by, (float) bz).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(mat, (float) cx, (float) cy, (float) cz).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(mat, (float) dx, (float) dy, (float) dz).m_85950_(r, g, b, a).m_5752_();
    }
}
