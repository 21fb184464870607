// Stand-in for Minecraft's Player: profile, inventory, menus, food, abilities/game mode, permission level and messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;

public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    private FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    private final List<Component> messages = new ArrayList<>();
    private final List<Component> overlayMessages = new ArrayList<>();

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.f_19820_ = profile.getId();
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
    }

    public GameProfile m_36316_() { return profile; }
    @Override public Component m_7755_() { return Component.m_237113_(profile.getName()); }

    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return inventory; }
    public FoodData m_36324_() { return foodData; }
    public Abilities m_150110_() { return abilities; }

    /**
     * Fixed for every pose, unlike Minecraft, where crouching or swimming lowers the eyes.
     */
    @Override public float m_20192_() { return 1.62F; }

    // ---- game mode and permissions ----

    public GameType getGameMode() { return gameMode; }

    public void setGameMode(GameType mode) {
        this.gameMode = mode;
        abilities.update(mode);
    }

    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }
    @Override public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }

    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    @Override public boolean m_20310_(int level) { return getPermissionLevel() >= level; }
    public boolean m_36337_() { return m_7500_() && getPermissionLevel() >= 2; }

    // ---- equipment through the inventory ----

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> {
                if (inventory.f_35977_ >= 0 && inventory.f_35977_ < 9) inventory.f_35974_.set(inventory.f_35977_, s);
            }
            case OFFHAND -> inventory.f_35976_.set(0, s);
            default -> inventory.f_35975_.set(slot.m_20749_(), s);
        }
    }

    // ---- menus, drops, messages, sounds ----

    public void m_6915_() { this.f_36096_ = f_36095_; }

    /** The attack strength is not kept (nothing reads it). */
    public void m_36334_() { }

    /** Throws {@code stack} from the eyes along the look direction; the entity is added to the level. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        ItemEntity entity = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        entity.m_32010_(40);
        if (includeThrowerName) entity.setThrower(m_20148_());
        Vec3 look = m_20154_();
        // Minecraft adds a small random spread to this throw; here the direction is exact, so
        // repeated drops follow the same path.
        entity.m_20256_(new Vec3(look.f_82479_ * 0.3, look.f_82480_ * 0.3 + 0.1, look.f_82481_ * 0.3));
        if (!m_9236_().f_46443_) m_9236_().m_7967_(entity);
        return entity;
    }

    /**
     * Unlike Minecraft, which sends messages to the client, this stub only records them in lists
     * that getMessages and getOverlayMessages return.
     */
    public void m_213846_(Component message) { messages.add(message); }

    /** {@code overlay} = action bar. */
    public void m_5661_(Component message, boolean overlay) {
        if (overlay) overlayMessages.add(message); else messages.add(message);
    }

    public List<Component> getMessages() { return messages; }
    public List<Component> getOverlayMessages() { return overlayMessages; }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        m_9236_().m_6263_(this, m_20185_(), m_20186_(), m_20189_(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    // ---- NBT ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ListTag items = new ListTag();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag t = new CompoundTag();
            // Unlike Minecraft, which stores Slot as a byte with armor from 100 and the offhand at
            // 150, this stub writes this inventory's own numbers 0 to 40 and saves the game mode
            // by enum name.
            t.m_128405_("Slot", i);
            items.add(stack.save(t));
        }
        tag.m_128365_("Inventory", items);
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128359_("GameMode", gameMode.name());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        ListTag items = tag.m_128437_("Inventory", 10);
        for (int i = 0; i < inventory.m_6643_(); i++) inventory.m_6836_(i, ItemStack.f_41583_);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag t = items.m_128728_(i);
            inventory.m_6836_(t.m_128451_("Slot"), new ItemStack(t));
        }
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        if (tag.m_128441_("GameMode")) setGameMode(GameType.valueOf(tag.m_128461_("GameMode")));
    }
}
