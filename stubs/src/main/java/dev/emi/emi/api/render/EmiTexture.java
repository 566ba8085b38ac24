// Stand-in for dev.emi.emi.api.render.EmiTexture: only what the mod calls.
package dev.emi.emi.api.render;

public class EmiTexture {
}
