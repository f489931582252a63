/*
 * Carries the subject, profile, acr and application for a KLP evaluation.
 */
package ch.zalvofen.cossa.klp;

public record KLPRequest(
    String swissIdSubject,
    String profileId,
    String acr,
    boolean evaluatePoliciesForAllProfiles,
    String application,
    String authorizationProfile) {

}
