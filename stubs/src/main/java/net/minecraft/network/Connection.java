// Stand-in for Minecraft's Connection between the client and the integrated server.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/**
 * What one side sends waits in a queue until the other side handles it on its main thread.
 */
public class Connection {
    private final Deque<Runnable> serverbound = new ArrayDeque<>();
    private final Deque<Runnable> clientbound = new ArrayDeque<>();
    private final ClientGamePacketListener clientListener;

    public Connection(ClientGamePacketListener clientListener) {
        this.clientListener = clientListener;
    }

    public ClientGamePacketListener clientListener() {
        return clientListener;
    }

    public void sendToServer(Runnable handling) {
        serverbound.add(handling);
    }

    public void sendToClient(Runnable handling) {
        clientbound.add(handling);
    }

    public void send(Packet<ClientGamePacketListener> packet) {
        sendToClient(() -> packet.handle(clientListener));
    }

    /**
     * Handles everything sent, and whatever that sends in turn, until both queues are empty.
     */
    public void flush() {
        while (!serverbound.isEmpty() || !clientbound.isEmpty()) {
            while (!serverbound.isEmpty()) {
                serverbound.poll().run();
            }
            while (!clientbound.isEmpty()) {
                clientbound.poll().run();
            }
        }
    }
}
