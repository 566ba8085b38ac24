// Stand-in for mezz.jei.api.registration.IRecipeRegistration: only what the mod calls.
package mezz.jei.api.registration;

public interface IRecipeRegistration {
}
