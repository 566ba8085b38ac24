// Stand-in for mezz.jei.api.constants.RecipeTypes: only what the mod calls.
package mezz.jei.api.constants;

public class RecipeTypes {
}
