/*
 * Defines four lock kinds, each with a legacy integer variant, a string id and a namespaced id
 * made by dropping "_lock", so "pin_lock" becomes lockscontinue:pin. fromVariant and
 * fromResourceId map stored data back to a type, and both fall back to MEMORY_LOCK. Lockpick
 * checks go to LockDefinitionManager.
 */
package com.zalralio.lockscontinue.lock;

import com.zalralio.lockscontinue.lock.definition.LockDefinitionManager;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public enum LockType {
    PIN_LOCK(1, "pin_lock"),
    PIPE_LOCK(2, "pipe_lock"),
    ROTARY_LOCK(3, "rotary_lock"),
    MEMORY_LOCK(0, "memory_lock");

    private final int variant;
    private final String id;
    private final ResourceLocation resourceId;

    LockType(int variant, String id) {
        this.variant = variant;
        this.id = id;
        this.resourceId = new ResourceLocation("lockscontinue", id.replace("_lock", ""));
    }

    public int variant() {
        return variant;
    }

    public String id() {
        return id;
    }

    public ResourceLocation resourceId() {
        return resourceId;
    }

    public Component displayName() {
        return Component.m_237115_("lock.lockscontinue." + id);
    }

    public static int toolStrength(ItemStack stack) {
        return LockDefinitionManager.INSTANCE.lockpickStats(stack).strength();
    }

    /**
     * Ignores which lock this is, so any stack the manager counts as a lockpick passes.
     */
    public boolean canOpen(ItemStack stack) {
        return LockDefinitionManager.INSTANCE.isLockpick(stack);
    }

    /**
     * floorMod keeps negative variants in range, so -1 gives ROTARY_LOCK.
     */
    public static LockType fromVariant(int variant) {
        return switch (Math.floorMod(variant, 4)) {
            case 0 -> MEMORY_LOCK;
            case 1 -> PIN_LOCK;
            case 2 -> PIPE_LOCK;
            default -> ROTARY_LOCK;
        };
    }

    /**
     * Accepts either the stored resourceId or an id in the lockscontinue namespace whose path
     * equals the full id, such as "pin_lock". A null id or any other id gives MEMORY_LOCK.
     */
    public static LockType fromResourceId(ResourceLocation id) {
        if (id != null) {
            for (LockType type : values()) {
                if (type.resourceId.equals(id)
                        || "lockscontinue".equals(id.m_135827_()) && type.id.equals(id.m_135815_())) {
                    return type;
                }
            }
        }
        return MEMORY_LOCK;
    }
}
