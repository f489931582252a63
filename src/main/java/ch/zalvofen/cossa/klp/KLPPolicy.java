/*
 * Holds the name of one policy that a profile violates.
 */
package ch.zalvofen.cossa.klp;

public record KLPPolicy(String policyName) {
}
