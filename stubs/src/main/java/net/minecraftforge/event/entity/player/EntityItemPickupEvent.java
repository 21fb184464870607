// Stand-in for Forge's EntityItemPickupEvent: a player touches an item entity; cancelling stops the pickup.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityItemPickupEvent extends PlayerEvent {
    public EntityItemPickupEvent(Player player) {
        super(player);
    }
}
