// Starts the stand-ins of the outside servers, the OpenID provider and the KLP policy service, on
// the localhost ports that the example configuration names.
package standin;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class StandIns {

    private StandIns() {
    }

    public static void main(final String[] args) throws Exception {
        final Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            config.load(reader);
        }
        final OpenIdProvider provider = new OpenIdProvider(Integer.parseInt(config.getProperty("provider.port")));
        final KlpService klp = new KlpService(Integer.parseInt(config.getProperty("klp.port")), Path.of(config.getProperty("klp.dataFile")),
                config.getProperty("klp.user"), config.getProperty("klp.password"));
        System.out.println("OpenID provider stand-in: " + provider.issuer() + ", KLP service stand-in: http://localhost:" + klp.port() + "/klp");
    }
}
