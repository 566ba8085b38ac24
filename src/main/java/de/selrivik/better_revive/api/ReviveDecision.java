/*
 * Verdict returned by ReviveExtension.beforeRevive, where the default is PASS.
 */
package de.selrivik.better_revive.api;

public enum ReviveDecision { PASS, DENY }
