// Stand-in for Mojang brigadier's com.mojang.brigadier.tree.CommandNode: a literal node with children, a requirement and an optional command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement;

    public CommandNode(String name, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public boolean canUse(S source) { return requirement.test(source); }

    /** Adds child, merging into an existing child of the same name. */
    public void addChild(CommandNode<S> child) {
        CommandNode<S> old = children.get(child.name);
        if (old == null) {
            children.put(child.name, child);
            return;
        }
        if (child.command != null) old.command = child.command;
        // On a merge the new node's requirement replaces the old one; brigadier's addChild keeps
        // the existing node's requirement instead.
        old.requirement = child.requirement;
        for (CommandNode<S> c : child.getChildren()) old.addChild(c);
    }
}
