// Stand-in for Jade's IPluginConfig: plugin settings handed to providers (none are read here).
package snownee.jade.api.config;

public interface IPluginConfig {
}
