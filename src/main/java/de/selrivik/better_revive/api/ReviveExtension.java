/*
 * Add-on hooks around a revive. beforeRevive may return DENY, configureOutcome can adjust the
 * ReviveOutcome, and afterRevive receives the applied outcome. All of them default to pass or do
 * nothing.
 */
package de.selrivik.better_revive.api;

public interface ReviveExtension {
    String id();
    default ReviveDecision beforeRevive(ReviveContext context) { return ReviveDecision.PASS; }
    default void configureOutcome(ReviveContext context, ReviveOutcome outcome) {}
    default void afterRevive(ReviveContext context, ReviveOutcome appliedOutcome) {}
}
