
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(int capacity) { slots = new ItemStack[capacity]; }

    public ItemStack getItemStack(short slot) { return slots[slot]; }

    public void setItemStackForSlot(short slot, ItemStack stack) { slots[slot] = stack; }

    public void removeItemStackFromSlot(short slot, int quantity) {
        ItemStack stack = slots[slot];
        if (stack != null) slots[slot] = stack.getQuantity() > quantity ? new ItemStack(stack.getItemId(), stack.getQuantity() - quantity) : null;
    }
}
