// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player), its permission and replies.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player.m_20194_(), player, player.getPermissionLevel());
    }

    public MinecraftServer m_81377_() { return server; }
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer player ? player : null; }

    /** Replies to the source; with {@code broadcastToAdmins} other ops (level 2+) also get it. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        if (entity instanceof ServerPlayer player) player.m_213846_(text);
        // Ops get the bare text with no game-rule check; Minecraft sends a grey italic notice
        // naming the source.
        if (broadcastToAdmins && server != null) {
            for (ServerPlayer op : server.m_6846_().m_11314_()) {
                if (op != entity && op.m_20310_(2)) op.m_213846_(text);
            }
        }
    }

    public void m_81352_(Component message) {
        // Sent unstyled; Minecraft shows failures in red.
        if (entity instanceof ServerPlayer player) player.m_213846_(message);
    }
}
