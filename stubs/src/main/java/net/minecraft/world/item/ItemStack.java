// Stand-in for Minecraft's ItemStack: an Item, a count and an optional CompoundTag, saved/loaded through NBT.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    public static final ItemStack EMPTY = f_41583_;

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** Loads {"id", "Count" (byte), "tag"}; an unknown id gives an empty stack. */
    public ItemStack(CompoundTag saved) {
        String id = saved.m_128461_("id");
        ResourceLocation key = ResourceLocation.m_135820_(id);
        this.item = key == null ? null : BuiltInRegistries.f_257033_.m_7745_(key);
        this.count = saved.m_128445_("Count");
        if (saved.m_128425_("tag", 10)) {
            this.tag = saved.m_128469_("tag").m_6426_();
        }
    }

    public static ItemStack m_41712_(CompoundTag saved) {
        try {
            return new ItemStack(saved);
        } catch (RuntimeException e) {
            return f_41583_;
        }
    }

    public CompoundTag save(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        // Forge capability data is not written here, unlike the game's save, which adds it under
        // ForgeCaps.
        out.m_128344_("Count", (byte) count);
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    public CompoundTag m_41739_(CompoundTag out) {
        return save(out);
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public boolean isEmpty() {
        return m_41619_();
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public Item getItem() {
        return m_41720_();
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public int getCount() {
        return m_41613_();
    }

    public void m_41764_(int count) {
        if (this != f_41583_) this.count = count;
    }

    public void setCount(int count) {
        m_41764_(count);
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void grow(int amount) {
        m_41769_(amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    public int getMaxStackSize() {
        return m_41720_().getMaxStackSize(this);
    }

    public int m_41741_() {
        return getMaxStackSize();
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public ItemStack copy() {
        return m_41777_();
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    /** Takes up to {@code amount} off this stack into a new one. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag getTag() {
        return m_41783_();
    }

    public CompoundTag m_41784_() {
        if (tag == null) m_41751_(new CompoundTag());
        return tag;
    }

    public void m_41751_(CompoundTag tag) {
        // Unlike the game's setTag, this ignores the shared empty stack and does not re-apply the
        // damage value of damageable items after the tag changes.
        if (this != f_41583_) this.tag = tag;
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_());
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        return Objects.equals(a.tag, b.tag);
    }

    /** Same item, same count and same tag. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    /** The custom name (display.Name, a JSON text such as {"text":"Rope"}) when it can be read, else the item's name. */
    public Component m_41786_() {
        CompoundTag display = tag == null ? null : tag.m_128469_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            try {
                // Only a plain string or the top-level text field of an object is read here; the
                // game parses a full text component with styles and parts, and removes a Name it
                // cannot read.
                JsonElement json = JsonParser.parseString(display.m_128461_("Name"));
                return Component.m_237113_(json.isJsonObject() ? json.getAsJsonObject().get("text").getAsString() : json.getAsString());
            } catch (RuntimeException unreadable) {
                // The item's own name stands instead.
            }
        }
        return m_41720_().m_7626_(this);
    }

    public Component getHoverName() {
        return m_41786_();
    }

    public boolean m_41614_() {
        return m_41720_().m_41472_();
    }

    public int m_41779_() {
        return m_41720_().m_8105_(this);
    }

    public int getUseDuration() {
        return m_41779_();
    }

    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    public ItemStack m_41671_(Level level, LivingEntity entity) {
        return m_41720_().m_5922_(this, level, entity);
    }

    public Optional<TooltipComponent> m_150921_() {
        return m_41720_().m_150905_(this);
    }

    /** Name, the item's own lines, then the registry id when advanced tooltips are on. */
    public List<Component> m_41651_(Player player, TooltipFlag flag) {
        // The game's tooltip also colours the name by rarity and lists enchantments, attribute
        // modifiers and, in advanced mode, durability and tag count; this stub builds only the
        // name, the item's lines and the id.
        List<Component> lines = new ArrayList<>();
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        if (flag.m_7050_()) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
            if (id != null) lines.add(Component.m_237113_(id.toString()));
        }
        return lines;
    }

    public List<Component> getTooltipLines(Player player, TooltipFlag flag) {
        return m_41651_(player, flag);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
