// Stand-in for JEI's recipe registration: keeps the information pages plugins add, in order.
package mezz.jei.library.load.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class RecipeRegistration implements IRecipeRegistration {
    /** One information page: the stacks it is shown for and its lines of text. */
    public record InfoPage(List<ItemStack> stacks, List<Component> lines) {
    }

    private final List<InfoPage> infoPages = new ArrayList<>();

    @Override
    public void addItemStackInfo(List<ItemStack> stacks, Component... description) {
        infoPages.add(new InfoPage(List.copyOf(stacks), List.of(description)));
    }

    public List<InfoPage> infoPages() {
        return Collections.unmodifiableList(infoPages);
    }
}
