// Stand-in for Minecraft's Gui: the in-game overlay; here only whether the HUD (and with it name tags) is hidden.
package net.minecraft.client.gui;

public class Gui {
    public final Hud hud = new Hud();

    /** The heads-up display; hidden when the player toggles it off. */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }
    }
}
