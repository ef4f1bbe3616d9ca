// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractPlayerCommand extends CommandBase {
    protected AbstractPlayerCommand(String name, String description) { super(name, description); }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world);

    @Override
    protected void executeSync(CommandContext context) {
        Ref<EntityStore> ref = context.sender.getReference();
        execute(context, ref.store, ref, context.sender, ref.store.getExternalData().getWorld());
    }
}
