// Stand-in for Minecraft's MultiPlayerGameMode: client-side player actions, forwarded to a handler the host plugs in.
package net.minecraft.client.multiplayer;

import java.util.function.BiFunction;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    /** Host: performs "use the item in this hand" (vanilla sends it to the server); null answers PASS. */
    public BiFunction<Player, InteractionHand, InteractionResult> useItemHandler;

    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        return useItemHandler == null ? InteractionResult.PASS : useItemHandler.apply(player, hand);
    }
}
