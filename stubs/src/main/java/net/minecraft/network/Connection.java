// Stand-in for Minecraft's Connection: a Netty handler bound to a channel (an EmbeddedChannel in tests).
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private Channel channel;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext context) {
        this.channel = context.channel();
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        this.channel = context.channel();
        super.channelActive(context);
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    /**
     * Ignores the reason; Minecraft's Connection keeps it as its disconnection details.
     */
    public void disconnect(Component reason) {
        if (channel != null && channel.isOpen()) {
            channel.close().awaitUninterruptibly();
        }
    }

}
