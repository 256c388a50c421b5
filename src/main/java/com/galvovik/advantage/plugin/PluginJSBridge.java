package com.galvovik.advantage.plugin;

/**
 * Base class of the JavaScript interfaces of the plugins. The core adds each plugin's bridge to
 * its web view under the plugin's jsiName; the subclasses forward the calls to the parent plugin.
 */
public abstract class PluginJSBridge {

    /**
     * The plugin this bridge belongs to.
     */
    protected Plugin parentPlugin;
}
