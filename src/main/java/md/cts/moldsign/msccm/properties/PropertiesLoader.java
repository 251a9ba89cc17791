package md.cts.moldsign.msccm.properties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the settings files that lie in the working directory.
 */
public final class PropertiesLoader {

    private static final Logger logger = LoggerFactory.getLogger(PropertiesLoader.class);

    private PropertiesLoader() {
    }

    /** The settings of name.properties, empty when the file is missing or unreadable. */
    public static Properties getProperties(String name) {
        final Properties properties = new Properties();
        final Path path = Path.of(name + ".properties");
        if (Files.isRegularFile(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                properties.load(in);
            } catch (IOException ex) {
                logger.warn("Cannot read {}", path, ex);
            }
        }
        return properties;
    }
}
