// Stand-in for Forge's NetworkEvent: its Context is what a message handler gets (direction, sender, work queue).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final Executor workQueue;

        /** sender: the player who sent a PLAY_TO_SERVER message (null on the client); workQueue: the receiving side's main thread, or null to run work at once. */
        public Context(NetworkDirection direction, ServerPlayer sender, Executor workQueue) {
            this.direction = direction;
            this.sender = sender;
            this.workQueue = workQueue;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            Runnable task = () -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (RuntimeException | Error e) {
                    done.completeExceptionally(e);
                    throw e;
                }
            };
            if (workQueue == null) task.run();
            else workQueue.execute(task);
            return done;
        }

        /** Not kept: nothing reads it. */
        public void setPacketHandled(boolean handled) {
        }
    }
}
