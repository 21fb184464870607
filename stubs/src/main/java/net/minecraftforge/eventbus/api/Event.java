// Stand-in for Forge's Event: base of all bus events, with cancellation; a result may be set, and nothing here acts on it.
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result {
        DENY
    }

    private boolean canceled;

    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Cancelable.class)) return true;
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (cancel && !isCancelable()) {
            throw new UnsupportedOperationException("Cannot cancel " + getClass().getName());
        }
        canceled = cancel;
    }

    /** The game acts on a result only where it draws what this world does not (e.g. name tags). */
    public void setResult(Result value) {
    }
}
