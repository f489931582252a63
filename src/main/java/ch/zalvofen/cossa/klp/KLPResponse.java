/*
 * Groups the profiles returned for one application.
 */
package ch.zalvofen.cossa.klp;

import java.util.List;

public record KLPResponse(
    String application,
    List<KLPProfile> profiles) {

}
