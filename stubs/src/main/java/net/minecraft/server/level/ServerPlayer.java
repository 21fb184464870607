// Stand-in for Minecraft's ServerPlayer: a Player on the server with its server, connection and op level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    @Override public MinecraftServer m_20194_() { return f_8924_; }
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    public boolean m_9232_() { return disconnected; }
    public void setDisconnected(boolean disconnected) { this.disconnected = disconnected; }

    /** The op level kept by the server's player list. */
    @Override public int getPermissionLevel() { return f_8924_.m_6846_().getPermissionLevel(m_20148_()); }
    @Override public void setPermissionLevel(int level) { f_8924_.m_6846_().setOp(m_20148_(), level); }

    public CommandSourceStack m_20203_() { return CommandSourceStack.forPlayer(this); }
}
