// Stand-in for Jade's IWailaPlugin: Jade calls register on both sides and registerClient on the client.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
