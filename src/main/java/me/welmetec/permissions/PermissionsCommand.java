package me.welmetec.permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.welmetec.permissions.core.BukkitPlugin;
import me.welmetec.permissions.core.api.TGroup;
import me.welmetec.permissions.core.api.TUser;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /perm: shows and changes users and groups through the backend, which stores each change at once.
 */
public final class PermissionsCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUB_COMMANDS = Arrays.asList("user", "group", "groups", "reload");
    private static final List<String> USER_ACTIONS = Arrays.asList("add", "remove", "addgroup", "removegroup");
    private static final List<String> GROUP_ACTIONS = Arrays.asList("create", "delete", "add", "remove");

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("tperms.admin")) {
            sender.sendMessage("§a[TPerms] §dv1.0 criado por §6Kestrel");
            return true;
        }
        PermissionBackend backend = PermissionBackend.getInstance();

        if (args.length == 1 && args[0].equalsIgnoreCase("groups")) {
            sender.sendMessage("§aGrupos: §f" + ChatColorUtil.join(names(backend.getGroups()), ", "));
        } else if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            BukkitPlugin.getInstance().reloadConfig();
            backend.closeConnection();
            BukkitPlugin.uninjectAllPermissibles();
            PermissionBackend.init();
            BukkitPlugin.injectAllPermissibles();
            sender.sendMessage("§aO plugin foi recarregado!");
        } else if (args.length >= 2 && args[0].equalsIgnoreCase("user")) {
            user(sender, backend, args);
        } else if (args.length >= 2 && args[0].equalsIgnoreCase("group")) {
            group(sender, backend, args);
        } else {
            sendUsage(sender);
        }
        return true;
    }

    private void user(CommandSender sender, PermissionBackend backend, String[] args) {
        TUser user = backend.findUser(args[1]);
        if (user == null) {
            sender.sendMessage("§cUsuario nao encontrado: " + args[1]);
            return;
        }
        if (args.length == 2) {
            sender.sendMessage("§aUsuario §f" + user.getName() + "§a:");
            sender.sendMessage("§a Grupos: §f" + ChatColorUtil.join(names(user.getGroups()), ", "));
            sender.sendMessage("§a Permissoes: §f" + ChatColorUtil.join(user.getPermissions(), ", "));
            return;
        }
        if (args.length != 4) {
            sendUsage(sender);
            return;
        }
        String action = args[2].toLowerCase();
        if (action.equals("add") || action.equals("remove")) {
            change(user.getPermissions(), args[3], action.equals("add"));
            backend.saveUser(user);
            sender.sendMessage("§aPermissao " + args[3] + (action.equals("add") ? " adicionada a " : " removida de ") + user.getName() + ".");
        } else if (action.equals("addgroup") || action.equals("removegroup")) {
            TGroup group = backend.getGroup(args[3]);
            if (group == null) {
                sender.sendMessage("§cGrupo nao encontrado: " + args[3]);
                return;
            }
            change(user.getGroups(), group, action.equals("addgroup"));
            backend.saveUser(user);
            sender.sendMessage("§aGrupo " + group.getName() + (action.equals("addgroup") ? " adicionado a " : " removido de ") + user.getName() + ".");
        } else {
            sendUsage(sender);
        }
    }

    private void group(CommandSender sender, PermissionBackend backend, String[] args) {
        TGroup group = backend.getGroup(args[1]);
        String action = args.length > 2 ? args[2].toLowerCase() : "";
        if (action.equals("create")) {
            if (args.length > 4) {
                sendUsage(sender);
            } else if (group != null) {
                sender.sendMessage("§cO grupo " + args[1] + " ja existe.");
            } else {
                group = new TGroup(args[1], args.length == 4 && Boolean.parseBoolean(args[3]), new ArrayList<>());
                backend.saveGroup(group);
                sender.sendMessage("§aGrupo " + group.getName() + " criado.");
            }
        } else if (group == null) {
            sender.sendMessage("§cGrupo nao encontrado: " + args[1]);
        } else if (args.length == 2) {
            sender.sendMessage("§aGrupo §f" + group.getName() + "§a (padrao: " + group.isDefault() + "):");
            sender.sendMessage("§a Permissoes: §f" + ChatColorUtil.join(group.getPermissions(), ", "));
        } else if (action.equals("delete") && args.length == 3) {
            group.destroy();
            backend.saveGroup(group);
            sender.sendMessage("§aGrupo " + group.getName() + " deletado.");
        } else if ((action.equals("add") || action.equals("remove")) && args.length == 4) {
            change(group.getPermissions(), args[3], action.equals("add"));
            backend.saveGroup(group);
            sender.sendMessage("§aPermissao " + args[3] + (action.equals("add") ? " adicionada ao grupo " : " removida do grupo ") + group.getName() + ".");
        } else {
            sendUsage(sender);
        }
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage("§cUso correto:");
        sender.sendMessage("§c/perm user <nome> [add|remove <permissao>]");
        sender.sendMessage("§c/perm user <nome> addgroup|removegroup <grupo>");
        sender.sendMessage("§c/perm group <nome> [create [true|false]|delete]");
        sender.sendMessage("§c/perm group <nome> add|remove <permissao>");
        sender.sendMessage("§c/perm groups | /perm reload");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("tperms.admin")) {
            return Collections.emptyList();
        }
        PermissionBackend backend = PermissionBackend.getInstance();
        List<String> options = Collections.emptyList();
        boolean user = args[0].equalsIgnoreCase("user");
        if (args.length == 1) {
            options = SUB_COMMANDS;
        } else if (args.length == 2 && user) {
            options = backend.getUsers().stream().map(TUser::getName).collect(Collectors.toList());
        } else if (args.length == 2 && args[0].equalsIgnoreCase("group")
                || args.length == 4 && user && args[2].toLowerCase().endsWith("group")) {
            options = names(backend.getGroups());
        } else if (args.length == 3) {
            options = user ? USER_ACTIONS : args[0].equalsIgnoreCase("group") ? GROUP_ACTIONS : options;
        }
        String typed = args[args.length - 1].toLowerCase();
        return options.stream().filter(option -> option.toLowerCase().startsWith(typed)).collect(Collectors.toList());
    }

    /**
     * Adds the item once, or removes it.
     */
    private static <T> void change(List<T> list, T item, boolean add) {
        if (!add) {
            list.remove(item);
        } else if (!list.contains(item)) {
            list.add(item);
        }
    }

    private static List<String> names(Iterable<TGroup> groups) {
        List<String> names = new ArrayList<>();
        groups.forEach(group -> names.add(group.getName()));
        return names;
    }
}
