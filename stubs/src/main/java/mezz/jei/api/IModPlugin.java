// Stand-in for mezz.jei.api.IModPlugin: only what the mod calls.
package mezz.jei.api;

public interface IModPlugin {
}
