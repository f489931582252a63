package ch.zalvofen.cossa;

import ch.nevis.esauth.BadConfigurationException;
import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.engine.AuthState;
import ch.nevis.esauth.auth.engine.AuthStateException;
import ch.nevis.esauth.auth.engine.AuthUtil;
import ch.nevis.esauth.auth.engine.PropagationScope;
import ch.nevis.esauth.util.BasicUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *Selects a klp_profile for the requested scopes.
 *<br><br>
 *
 *For each requested scope, the ``profileExpression`` is evaluated and the resulting session attribute is looked up;
 *the profile IDs found this way are collected. A prioritized list of profile IDs, read from the ``prioritiesSource`` file,
 *helps to select one final profile ID, which is propagated as ``klp_profile`` and put to the
 *``oauth2.client.metadata.klp_profile`` session property.
 *
 *Parameters:
 *<ul>
 *<li>profileExpression (mandatory): references the session attribute holding the profile ID of a scope, this string supports variables.</li>
 *<li>requestedScopes: a space separated list of requested scopes, this string supports variables, default is: ``${session:oauth2.authorization_request.scope}``</li>
 *<li>prioritiesSource (mandatory): prioritized profile IDs (absolute path, or relative to the directory containing ``ch.nevis.esauth.config``).</li>
 *<li>modificationCheckFrequencyMs: reload frequency for the file containing profile IDs in milliseconds, default is 3000 milliseconds.</li>
 *<li>propagationScope: propagation scope, default is notes.</li>
 *</ul>
 */
public class KLPScopeToProfileBinding extends AuthState {

    private String profileExpression;
    private String requestedScopesSrc;
    private ReloadingPrioritiesMap prioritiesMapReloadingObject;
    private PropagationScope scope;

    private static final Logger LOG = LogManager.getLogger(KLPScopeToProfileBinding.class.getName());

    /**
     * A file-backed value reread when the file's modification time is newer than the last load.
     * The file is examined at most once per frequencyCheck milliseconds.
     */
    private static abstract class ReloadingObject {
        protected long lastCheck;
        protected long lastLoad;
        protected File source = null;
        protected final long frequencyCheck;

        ReloadingObject(File source, long frequencyCheck) {
            this.source = source;
            this.lastCheck = System.currentTimeMillis();
            // Zero, so any existing file counts as newer on the first check.
            this.lastLoad = 0L;
            this.frequencyCheck = frequencyCheck;
        }

        /**
         * Checks, at most once per check interval, whether the referenced file has a newer modification date than the last load.
         */
        protected synchronized boolean needsReload() {
            boolean res = false;
            long now = System.currentTimeMillis();
            long age = now - lastCheck;
            // Strictly greater: with the default 3000 ms, a call 3000 ms after the last check
            // skips the file; one at 3001 ms reads its date.
            if (age > frequencyCheck) {
                long lastMod = source.lastModified();
                res = (lastLoad < lastMod);
                lastCheck = now;
            }
            return res;
        }

        protected abstract void reallyLoad() throws IOException;

        /**
         * Reloads dataObject if outdated.
         * Call before retrieving value, to ensure a value based on current file is returned.
         *
         * @throws IOException if any file access error occurs
         */
        public synchronized void reload() throws IOException {
            // Check and load share this lock, so concurrent callers cannot load the same change
            // twice.
            if (needsReload()) {
                reallyLoad();
            }
        }
    }

    /**
     * Dynamic list of prioritized profile IDs.
     *
     * If the file has changed on disk, the content will get reloaded from disk.
     */
    private static class ReloadingPrioritiesMap extends ReloadingObject {
        /**
         * Replaced as a whole on each load, never modified in place. An entry's index is its
         * priority, and 0 is the highest.
         */
        private volatile Vector<String> prioritizedProfileIds = null;

        ReloadingPrioritiesMap(File source, long frequencyCheck) throws IOException {
            super(source, frequencyCheck);
            init();
        }

        private void init() throws IOException {
            reallyLoad();
        }

        /**
         * Reads IDs from source file, and creates a new vector.
         *
         * @throws IOException if any file access error occurs.
         */
        @Override
        protected void reallyLoad() throws IOException {
            final boolean debugEnabled = LOG.isDebugEnabled();

            Vector<String> profileIds = new Vector<>(100);

            // Taken before reading, so a write during the read leaves the file newer than lastLoad
            // and triggers another load.
            lastLoad = System.currentTimeMillis();

            // read all lines from the file ...
            List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);

            // ... and fill the priorities vector
            for (String line : lines) {
                // split by any whitespace or comma
                for (String part : line.split("[\\s,]+")) {
                    // A line "gold, silver bronze" yields three entries in that order.
                    profileIds.add(part);
                }
            }

            // replace the priorities vector; any Vector already returned will stay unchanged
            prioritizedProfileIds = profileIds;

            if (debugEnabled) {
                LOG.debug("Updated prioritized profile IDs: " + prioritizedProfileIds);
            }
        }

        public Vector<String> getPrioritizedProfileIDs() {
            return prioritizedProfileIds;
        }
    }

    /*
     * thread to reload profileIds in given delay interval, and updates the map immediately if anything was changed
     */
    private void startScheduledThreadToReloadProfileIds(long delayMs) {
        // Reloading runs on its own thread, independent of requests; process only reads the
        // current vector.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(
                new Runnable() {
                    public void run() {
                        try {
                            prioritiesMapReloadingObject.reload();
                        } catch (IOException e) {
                            // Not rethrown: a thrown exception would suppress all further runs
                            // of this task, so the next run retries.
                            LOG.info("Error on try to relaod ProfileId prioritizing list", e);
                        }
                    }
                }, delayMs, delayMs, TimeUnit.MILLISECONDS
        );
    }

    /**
     * Init, includes loading the profile IDs in priority order from the ``prioritiesSource`` file.
     */
    @Override
    public void init(final Properties cfg) throws BadConfigurationException {

        this.profileExpression = cfg.getProperty("profileExpression");
        if (profileExpression == null) {
            // Without profileExpression no scope can be mapped, so init fails.
            throw new BadConfigurationException("Mandatory param 'profileExpression' not configured");
        }

        this.requestedScopesSrc = cfg.getProperty("requestedScopes", "${session:oauth2.authorization_request.scope}");

        this.scope = PropagationScope.retrieve(cfg, PropagationScope.NOTES);

        // read profile IDs from prioritized profile IDs file

        String prioritiesSrc = getMandatoryAttribute(cfg, "prioritiesSource");

        // try different interpretations how to find the file: first, as absolute path
        File source = new File(prioritiesSrc);

        // if not found, try relative to the directory containing ch.nevis.esauth.config
        if (!source.exists()) {
            // Falls back to a config-relative path; the error names the path tried last.
            source = getRelativeSourceFile(prioritiesSrc);
            if (!source.exists()) {
                throw new BadConfigurationException("File '" + source.getAbsolutePath() + "' could not be found.");
            }
        }

        if (!source.canRead()) {
            throw new BadConfigurationException("Cannot read file '" + source.getAbsolutePath() + "'. Please check permissions.");
        }

        // This single value sets both the minimum interval between file checks and the scheduler
        // period.
        Long frequencyCheck = BasicUtil.getLongProperty(cfg, "modificationCheckFrequencyMs", 3000L);

        try {
            // The constructor already loads the file once; an IO failure at init becomes a
            // configuration error.
            this.prioritiesMapReloadingObject = new ReloadingPrioritiesMap(source, frequencyCheck);
            this.prioritiesMapReloadingObject.reallyLoad();
        } catch (IOException e) {
            throw new BadConfigurationException(e);
        }

        startScheduledThreadToReloadProfileIds(frequencyCheck);

        // dump configuration
        if (LOG.isInfoEnabled()) {
            LOG.info(getName() + " initialized with config parameters: ");
            LOG.info(StringUtils.rightPad("profileExpression", 38) + "= " + profileExpression);
            LOG.info(StringUtils.rightPad("requestedScopes", 38) + "= " + requestedScopesSrc);
            LOG.info(StringUtils.rightPad("propagationScope", 38) + "= " + scope);
            LOG.info(StringUtils.rightPad("prioritiesSource", 38) + "= " + prioritiesSrc);
            LOG.info(StringUtils.rightPad("modificationCheckFrequencyMs", 38) + "= " + frequencyCheck);
        }
    }

    /*
     * Relative to ch.nevis.esauth.config
     */
    private File getRelativeSourceFile(String prioritiesSrc) {
        String rootDirName = System.getProperty("ch.nevis.esauth.config");
        // Resolves against the parent directory of the config path. With the property unset, a
        // null parent makes prioritiesSrc relative to the working directory.
        return new File(rootDirName == null ? null : new File(rootDirName).getParent(), prioritiesSrc);
    }

    public void process(final AuthRequest request, final AuthResponse response) throws AuthStateException {
        final boolean debugEnabled = LOG.isDebugEnabled();

        LOG.error(response.getNote("scope"));

        // get list of requested scopes
        String requestedScopesString = AuthUtil.substituteVariables(request, response, requestedScopesSrc);
        // Scopes are separated by single spaces: "openid email" gives two scopes.
        List<String> requestedScopes = Arrays.asList(requestedScopesString.split(" "));

        // get list of user's profile IDs that are assigned to given scopes
        List<String> profileIds = getProfileIdsForScope(requestedScopes, request, response);

        // select one profile ID to be applied / used
        final String selectedProfileId = selectProfileId(profileIds);

        if (debugEnabled) {
            LOG.debug("Propagating selected profile ID '" + selectedProfileId + "' to '" + scope.getName() + ":klp_profile'");
        }

        // Propagated even when null, whereas the session attribute below is set only for a
        // non-empty ID.
        this.scope.propagate("klp_profile", selectedProfileId, request, response);

        if (StringUtils.isNotEmpty(selectedProfileId)) {
            response.setSessionAttribute(Constants.SESSION_ATTRIBUTE_KLP_PROFILE, selectedProfileId);
        }
        // Defaults the application only when the attribute is absent or empty, so an existing
        // value wins.
        if (StringUtils.isEmpty(request.getSessionAttribute("oauth2.client.metadata.klp_application"))) {
            response.setSessionAttribute("oauth2.client.metadata.klp_application", "cossa");
        }
    }

    /**
     * Retrieves and extracts the profile ID values from the specified ``requestedScopes``.
     *
     * @param req current authentication request
     * @param res current authentication response
     * @return list of profile IDs
     */
    public List<String> getProfileIdsForScope(final List<String> scopes, final AuthRequest req, final AuthResponse res) {

        List<String> profileIds = new ArrayList<>(scopes.size());

        LOG.debug("getProfileIdsForScope", "scopes = " + scopes);

        // generate final profile expression and evaluates it
        for (String lScope : scopes) {

            // Exposes the current scope as note "scope", so the substituted expression differs
            // per scope. The note is removed after the loop.
            res.setNote("scope", lScope);

            String profileExpr = AuthUtil.substituteVariables(req, res, profileExpression);
            String profileId = req.getSessionAttribute(profileExpr);
            // Scopes without a matching attribute are skipped, so the result can be shorter
            // than scopes. Order follows scopes, and duplicates are kept.
            if (profileId != null) {
                profileIds.add(profileId);
            } else {
                LOG.info("Could not find profile ID for scope '" + lScope + "'");
            }
        }
        res.getNotes().remove("scope");
        return profileIds;

    }


    /**
     * Selects the "best" profile from the specified ``userProfileIds``, based on the
     * profile IDs priorities list as defined in the ``prioritiesSource`` file.
     *
     * @param userProfileIds the list of profile IDs to choose from
     * @return selected profile ID (i.e. name), or null if none found
     */
    public String selectProfileId(List<String> userProfileIds) {

        String profileIdMaxPrio = null;
        final boolean debugEnabled = LOG.isDebugEnabled();

        // log the given profile IDs only if debug is enabled
        if (debugEnabled) {
            LOG.debug("selectProfileId", "userProfileIds = " + userProfileIds);
        }

        // find maximum priority within given profile IDs
        Vector<String> prioritizedProfileIds = prioritiesMapReloadingObject.getPrioritizedProfileIDs();
        // -1 means that nothing is chosen yet, or that the chosen profile is not listed.
        int maxPrio = -1;
        for (String profileId : userProfileIds) {
            // indexOf finds the first occurrence, so an ID listed twice keeps its earlier
            // priority.
            int prio = prioritizedProfileIds.indexOf(profileId);
            // A lower index wins. An unlisted profile is taken only while no listed one is
            // chosen. With priorities [gold, silver], the input [x, silver, gold] selects x,
            // then silver, then gold. If none is listed, the last input wins; an empty input
            // returns null.
            if (maxPrio < 0 || (prio >= 0 && prio < maxPrio)) {

                if (debugEnabled) {
                    LOG.debug("Prio '" + prio + "' of profile '" + profileId +
                             "' trumps prio '" + maxPrio + "' of profile '" + profileIdMaxPrio + "'");
                }

                maxPrio = prio;
                profileIdMaxPrio = profileId;
            }
        }

        return profileIdMaxPrio;

    }
}
