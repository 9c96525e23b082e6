// Stand-in for Forge's IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * Registers the static @SubscribeEvent methods of a class, or the instance methods of an object.
     */
    void register(Object target);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /**
     * Returns true when the event was cancelled.
     */
    boolean post(Event event);
}
