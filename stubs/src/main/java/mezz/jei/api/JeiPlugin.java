// Stand-in for mezz.jei.api.JeiPlugin: only what the mod calls.
package mezz.jei.api;

public @interface JeiPlugin {}
