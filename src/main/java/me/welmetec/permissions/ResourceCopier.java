package me.welmetec.permissions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import me.welmetec.permissions.core.BungeePlugin;

public final class ResourceCopier {

    private ResourceCopier() {
    }

    /**
     * Writes the stream to the file, replacing it, and closes the stream.
     */
    public static void copy(InputStream in, File file) {
        try (InputStream stream = in) {
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            BungeePlugin.LOGGER.log(Level.WARNING, "Falha ao copiar " + file.getName() + ": ", ex);
        }
    }
}
