// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public abstract class CommandBase {
    private final String name;
    private final List<RequiredArg<?>> args = new ArrayList<>();
    private final Map<String, CommandBase> subCommands = new LinkedHashMap<>();
    private boolean permissionFree;

    protected CommandBase(String name, String description) { this.name = name; }

    public String getName() { return name; }

    protected void requireNoPermission() { permissionFree = true; }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        args.add(arg);
        return arg;
    }

    protected void addSubCommand(CommandBase command) { subCommands.put(command.name, command); }

    protected abstract void executeSync(CommandContext context);

    /**
     * Subcommands by name, then the remaining words fill the required arguments in order; the
     * command runs on the sender's world thread.
     */
    public void dispatch(PlayerRef sender, String path, List<String> words) {
        path += name;
        CommandBase sub = words.isEmpty() ? null : subCommands.get(words.get(0).toLowerCase());
        if (sub != null) {
            sub.dispatch(sender, path + " ", words.subList(1, words.size()));
            return;
        }
        if (!permissionFree && !PermissionsModule.get().hasPermission(sender.getUuid(), "*")) {
            sender.sendMessage(Message.raw("You do not have permission to use " + path));
            return;
        }
        CommandContext context = new CommandContext(sender);
        try {
            for (int i = 0; i < args.size(); i++) context.values.put(args.get(i), args.get(i).type.apply(words.get(i)));
        } catch (RuntimeException e) {
            StringBuilder usage = new StringBuilder("Usage: " + path);
            args.forEach(arg -> usage.append(" <").append(arg.name).append('>'));
            sender.sendMessage(Message.raw(usage.toString()));
            return;
        }
        Ref<EntityStore> ref = sender.getReference();
        ref.store.getExternalData().getWorld().execute(() -> executeSync(context));
    }
}
