// Stand-in for Minecraft 1.18.2 net.minecraft.network.chat.TranslatableComponent: text looked up by key in the classpath en_us.json tables.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslatableComponent extends BaseComponent {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static final Map<String, String> TABLE = new HashMap<>();
    private static final Set<String> LOADED_NAMESPACES = new HashSet<>();

    private final String key;
    private final Object[] args;

    public TranslatableComponent(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    /** The translation key (plain helper). */
    public String getKey() { return key; }

    public String contents() { return format(translate(key), args); }

    /**
     * The en_us text for key, or the key itself when no table holds it (plain helper). Tables are read lazily
     * from the classpath resources assets/&lt;ns&gt;/lang/en_us.json, trying each dot-separated part of the key as ns.
     */
    public static synchronized String translate(String key) {
        for (String part : key.split("\\.")) loadNamespace(part);
        String v = TABLE.get(key);
        return v != null ? v : key;
    }

    private static void loadNamespace(String ns) {
        if (ns.isEmpty() || !LOADED_NAMESPACES.add(ns)) return;
        try {
            ClassLoader cl = TranslatableComponent.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources("assets/" + ns + "/lang/en_us.json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : obj.entrySet()) TABLE.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            // An unreadable table leaves its keys untranslated.
        }
    }

    private static String format(String pattern, Object[] args) {
        StringBuilder sb = new StringBuilder();
        Matcher m = ARG.matcher(pattern);
        int next = 0, last = 0;
        while (m.find()) {
            sb.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) { sb.append('%'); continue; }
            int idx = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (idx >= 0 && idx < args.length) {
                Object a = args[idx];
                sb.append(a instanceof Component c ? c.getString() : String.valueOf(a));
            } else {
                sb.append(m.group());
            }
        }
        return sb.append(pattern.substring(last)).toString();
    }
}
