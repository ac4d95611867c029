// Stand-in for the loader's (Forge for 1.12.2) Loader: the config folder and the loaded mods, both set by the host.
package net.minecraftforge.fml.common;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Loader {

    private static final Loader INSTANCE = new Loader();

    private final Set<String> loadedMods = new HashSet<String>();
    private File configDir;

    public static Loader instance() {
        return INSTANCE;
    }

    public static boolean isModLoaded(String modId) {
        return INSTANCE.loadedMods.contains(modId);
    }

    /**
     * Null until setConfigDir, unlike Forge, which sets it.
     */
    public File getConfigDir() {
        return configDir;
    }

    public void setConfigDir(File configDir) {
        this.configDir = configDir;
    }

    public void setLoadedMods(String... modIds) {
        loadedMods.clear();
        loadedMods.addAll(Arrays.asList(modIds));
    }
}
