/*
 * Describes one profile and its state. isValid treats the profile as usable only when it is
 * enabled, the current GTC is accepted and no policy is violated.
 */
package ch.zalvofen.cossa.klp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.With;

@With
public record KLPProfile(
    String profileId,
    String description,
    boolean enabled,
    String role,
    boolean currentGtcAccepted,
    List<KLPPolicy> violatedPolicies) {


  @JsonIgnore
  public boolean isValid(){
    return enabled() && (violatedPolicies() == null || violatedPolicies.isEmpty()) && currentGtcAccepted;
  }
}
