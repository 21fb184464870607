// Stand-in for Minecraft's Item: an item type with stack size, durability and food from its Properties.
package net.minecraft.world.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.level.Level;

public class Item {
    private final int maxStackSize;
    private final FoodProperties food;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.food = properties.food;
    }

    /** The registry id, or null while the item is not registered. */
    public ResourceLocation getId() {
        return BuiltInRegistries.f_257033_.containsValue(this) ? BuiltInRegistries.f_257033_.m_7981_(this) : null;
    }

    /** This item's registry entry (key = minecraft:item / its id); the key's location is null while unregistered. */
    public Reference builtInRegistryHolder() {
        return new Reference(this);
    }

    protected String descriptionPrefix() {
        return "item";
    }

    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation id = getId();
            if (id == null) return descriptionPrefix() + ".unregistered";
            descriptionId = descriptionPrefix() + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5524_());
    }

    /** Forge's stack-aware limit; ItemStack.getMaxStackSize() asks this. */
    public int getMaxStackSize(ItemStack stack) {
        return maxStackSize;
    }

    public boolean m_41472_() {
        return food != null;
    }

    public int m_8105_(ItemStack stack) {
        return food != null ? 32 : 0;
    }

    /**
     * Right-click with the item; items with a use duration start being used (the player's use ticks finish it). Food
     * is refused at full food unless it is always edible or the player is in creative.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        boolean canEat = food == null || food.canAlwaysEat() || player.m_36324_().getFoodLevel() < 20 || player.m_150110_().f_35937_;
        if (m_8105_(stack) > 0 && canEat) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    /** End of a timed use: food feeds a player and is consumed (not in creative). */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (food != null && entity instanceof Player player) {
            player.m_36324_().eat(food.getNutrition(), food.getSaturationModifier());
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        return stack;
    }

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    public Optional<TooltipComponent> m_150905_(ItemStack stack) {
        return Optional.empty();
    }

    @Override
    public String toString() {
        ResourceLocation id = getId();
        return id == null ? super.toString() : id.toString();
    }

    /** The registry entry of an item (in Minecraft this is Holder.Reference<Item>, which no stand-in provides). */
    public record Reference(Item value) {
        public ResourceKey<Item> key() {
            return ResourceKey.create(BuiltInRegistries.f_257033_.name(), value.getId());
        }
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        FoodProperties food;

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** Damageable items stack to 1 (damage itself is not modelled). */
        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            return this;
        }

        public Properties food(FoodProperties food) {
            this.food = food;
            return this;
        }
    }
}
