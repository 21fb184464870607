// Stand-in for Forge's ModelEvent: RegisterAdditional takes extra model ids to load (nothing loads models here, so none is kept).
package net.minecraftforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class ModelEvent extends Event {
    public static class RegisterAdditional extends ModelEvent {
        public void register(ResourceLocation model) {
        }
    }
}
