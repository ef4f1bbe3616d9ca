
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public class Inventory {
    private final ItemContainer hotbar = new ItemContainer(9);
    private byte activeHotbarSlot;

    public ItemStack getActiveHotbarItem() { return hotbar.getItemStack(activeHotbarSlot); }

    public byte getActiveHotbarSlot() { return activeHotbarSlot; }

    public ItemContainer getHotbar() { return hotbar; }
}
