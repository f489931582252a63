/*
 * Builds the binding from a profile expression and a priorities file in a temporary directory
 * checked every 20 ms, then processes a session holding the requested scope and per-scope profile
 * attributes. The tests check the profile bound to the session and the note, that edits to the
 * file are picked up, also after a failed reload, how selectProfileId orders candidates, and that
 * init fails without its inputs.
 */
package ch.zalvofen.cossa;

import ch.nevis.esauth.BadConfigurationException;
import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.sess.Session;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The scope-to-profile binding through init and process.
 */
class KLPScopeToProfileBindingTest {

    @TempDir
    Path dir;

    private KLPScopeToProfileBinding binding(final Path priorities) throws BadConfigurationException {
        final Properties cfg = new Properties();
        // Process sets the attributes this expression names for scopes basic and premium; openid
        // has none.
        cfg.setProperty("profileExpression", "oauth2.scope.${notes:scope}.klp_profile");
        cfg.setProperty("prioritiesSource", priorities.toString());
        // A 20 ms check keeps the tests short; the sleeps below are longer than one interval.
        cfg.setProperty("modificationCheckFrequencyMs", "20");
        final KLPScopeToProfileBinding binding = new KLPScopeToProfileBinding();
        binding.setName("ProfileBinding");
        binding.init(cfg);
        return binding;
    }

    private static AuthResponse process(final KLPScopeToProfileBinding binding) throws Exception {
        final Session session = new Session();
        // Three scopes; only basic and premium have a profile attribute.
        session.setAttribute("oauth2.authorization_request.scope", "openid basic premium");
        session.setAttribute("oauth2.scope.basic.klp_profile", "basic");
        session.setAttribute("oauth2.scope.premium.klp_profile", "premium");
        final AuthRequest request = new AuthRequest(Map.of(), null, null, session);
        final AuthResponse response = new AuthResponse(request);
        binding.process(request, response);
        return response;
    }

    /**
     * The profile that the binding binds, once it is the expected one or two seconds have passed.
     */
    private static String boundWithin(final KLPScopeToProfileBinding binding, final String expected) throws Exception {
        String bound = null;
        // Up to 100 tries 20 ms apart, about two seconds, stopping as soon as the expected profile
        // is bound.
        for (int i = 0; i < 100 && !expected.equals(bound); i++) {
            Thread.sleep(20);
            bound = process(binding).getRequest().getSessionAttribute("oauth2.client.metadata.klp_profile");
        }
        return bound;
    }

    @Test
    void highestPriorityProfileOfTheScopesIsBoundAndAnEditOfThePrioritiesIsPickedUp() throws Exception {
        final Path priorities = Files.writeString(dir.resolve("priorities.txt"), "premium, basic\n");
        final KLPScopeToProfileBinding binding = binding(priorities);

        final AuthResponse response = process(binding);
        // "premium, basic" ranks premium first, so it wins over basic.
        assertEquals("premium", response.getRequest().getSessionAttribute("oauth2.client.metadata.klp_profile"));
        assertEquals("premium", response.getNote("klp_profile"));
        assertEquals("cossa", response.getRequest().getSessionAttribute("oauth2.client.metadata.klp_application"));

        // Waits past a check so the rewrite comes after the first load.
        Thread.sleep(50);
        Files.writeString(priorities, "basic\npremium\n");
        assertEquals("basic", boundWithin(binding, "basic"));
    }

    @Test
    void anEditAfterAFailedReloadIsPickedUp() throws Exception {
        final Path priorities = Files.writeString(dir.resolve("priorities.txt"), "premium, basic\n");
        final KLPScopeToProfileBinding binding = binding(priorities);

        Thread.sleep(50);
        // Replacing the file with a directory makes a reload fail; after 200 ms, about ten checks,
        // a regular file must again be read.
        Files.delete(priorities);
        Files.createDirectory(priorities);
        Thread.sleep(200);
        Files.delete(priorities);
        Files.writeString(priorities, "basic\n");
        assertEquals("basic", boundWithin(binding, "basic"));
    }

    @Test
    void listedProfileWinsOverUnlistedOnesAndWithoutAnyTheLastWins() throws Exception {
        final KLPScopeToProfileBinding binding = binding(Files.writeString(dir.resolve("p.txt"), "premium basic"));

        // A listed profile beats unlisted ones whatever their order; with none listed, the last
        // one wins ("y"); an empty list gives null.
        assertEquals("premium", binding.selectProfileId(List.of("x", "basic", "premium")));
        assertEquals("basic", binding.selectProfileId(List.of("basic", "x")));
        assertEquals("y", binding.selectProfileId(List.of("x", "y")));
        assertEquals(null, binding.selectProfileId(List.of()));
    }

    @Test
    void missingProfileExpressionOrPrioritiesFileStopsInit() {
        final KLPScopeToProfileBinding binding = new KLPScopeToProfileBinding();
        final Properties cfg = new Properties();
        // Without profileExpression init must throw, as it must for a priorities file that does
        // not exist.
        cfg.setProperty("prioritiesSource", dir.resolve("p.txt").toString());
        assertThrows(BadConfigurationException.class, () -> binding.init(cfg));
        assertThrows(BadConfigurationException.class, () -> binding(dir.resolve("missing.txt")));
    }
}
