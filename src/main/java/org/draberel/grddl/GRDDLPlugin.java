package org.draberel.grddl;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class GRDDLPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "org.draberel.grddl";

	// The shared instance
	private static GRDDLPlugin plugin;
	
	/**
	 * The constructor
	 */
	public GRDDLPlugin() {
		plugin = this;
	}

	/**
	 * Returns the shared instance
	 */
	public static GRDDLPlugin getDefault() {
		return plugin;
	}
	
    private ImageRegistry registry;

    public Image getImage(String key) {
        // Makes sure the descriptor is registered before the image is looked up
        getImageDescriptor(key);
        return registry.get(key);
    }

    /**
     * Creates the registry on first use and caches one descriptor per key; key "x" is read from
     * "icons/x.gif" inside this plug-in.
     */
    public ImageDescriptor getImageDescriptor(String key) {
        if (registry == null) {
            registry = new ImageRegistry();
        }
        ImageDescriptor desc = registry.getDescriptor(key);
        if (desc == null) {
            String icon = "icons/" + key + ".gif";
            desc = AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, icon);
            registry.put(key, desc);
        }
        return desc;
    }
	
	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
}
