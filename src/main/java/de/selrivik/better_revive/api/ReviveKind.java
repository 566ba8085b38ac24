/*
 * Kind of revive carried by ReviveContext, where null becomes ADDON.
 */
package de.selrivik.better_revive.api;

public enum ReviveKind { POTION, MANUAL, ADDON }
