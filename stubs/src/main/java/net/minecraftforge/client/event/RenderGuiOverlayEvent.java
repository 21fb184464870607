// Stand-in for Forge's RenderGuiOverlayEvent: around each HUD overlay; cancelling Pre skips that overlay.
package net.minecraftforge.client.event;

import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Forge's also carries GuiGraphics, window and partial tick; this stub only the overlay.
 */
public class RenderGuiOverlayEvent extends Event {
    private final NamedGuiOverlay overlay;

    public RenderGuiOverlayEvent(NamedGuiOverlay overlay) {
        this.overlay = overlay;
    }

    public NamedGuiOverlay getOverlay() {
        return overlay;
    }

    @Cancelable
    public static class Pre extends RenderGuiOverlayEvent {
        public Pre(NamedGuiOverlay overlay) {
            super(overlay);
        }
    }

    public static class Post extends RenderGuiOverlayEvent {
        public Post(NamedGuiOverlay overlay) {
            super(overlay);
        }
    }
}
