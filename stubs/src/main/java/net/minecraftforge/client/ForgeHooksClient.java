// Stand-in for Forge's ForgeHooksClient: turns an item's tooltip lines into tooltip rows, wrapped to fit the screen.
package net.minecraftforge.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public final class ForgeHooksClient {
    private ForgeHooksClient() {
    }

    /**
     * One text row per line; when the widest line does not fit right of the cursor, lines are wrapped to the
     * wider side of the cursor. Tooltip image data has no row type in this stand-in and is left out.
     */
    public static List<ClientTooltipComponent> gatherTooltipComponents(ItemStack stack, List<? extends Component> lines,
                                                                       Optional<TooltipComponent> image, int mouseX,
                                                                       int screenWidth, int screenHeight, Font font) {
        int widest = 0;
        for (Component line : lines) widest = Math.max(widest, font.m_92852_(line));
        int wrapWidth = -1;
        int right = screenWidth - mouseX - 16;
        if (widest > right) {
            int room = Math.max(right, mouseX - 16);
            if (room > 0 && widest > room) wrapWidth = room;
        }
        List<ClientTooltipComponent> rows = new ArrayList<>();
        for (Component line : lines) {
            if (wrapWidth < 0) {
                rows.add(ClientTooltipComponent.create(line.getVisualOrderText()));
            } else {
                for (FormattedCharSequence part : font.m_92923_(line, wrapWidth)) rows.add(ClientTooltipComponent.create(part));
            }
        }
        return rows;
    }
}
