package de.selrivik.better_revive.api;

import java.util.Optional;

/**
 * Extension that may supply a custom appearance for a given grave, or empty for none.
 */
public interface GraveAppearanceProvider {
    String id();
    Optional<GraveAppearance> appearance(GraveSnapshot grave);
}
