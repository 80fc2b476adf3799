/*
 * Turns the codex search-box text into a list of clauses and tests companion item stacks against
 * them. parseSearch reads the words before the first '#' as name terms. It reads each later
 * '#'-separated token as a status keyword, a numeric comparison or a case-insensitive modifier
 * regex, tried in that order of preference. matches requires every clause to hold, reading name,
 * modifier strings, level, favourite and legend state through CodexCompanionText and CodexTabs. A
 * clause list is built once per search text and can then be applied to any number of stacks, while
 * getSearchHelp supplies the matching help lines.
 */
package hu.sellalix.companioncodex.client.screen.codex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.item.ItemStack;

/** Szintaxisos keresőlánc ({@code #modifier op érték}, {@code #!} negálás, {@code #fav} stb.) és {@link #matches}. */
public final class CodexSearch {
  /**
   * Holds only static helpers and is never instantiated.
   */
  private CodexSearch() {}

  /**
   * Egy kereső-klózis: névrész, modifier-regex, numerikus összehasonlítás vagy státusz, opcionálisan negálva.
   */
  public static final class SearchClause {
    enum Kind { NAME, MOD_REGEX, MOD_NUMERIC, STATUS }
    /**
     * EQ is produced by both "=" and "==" in tryParseNumeric, and NE by "!=".
     */
    enum Op { EQ, NE, LT, LE, GT, GE }
    enum Status { SLEEPING, RETIRED, FAVOURITE, LEGEND, PET }

    /**
     * Each clause fills only the fields its kind reads: NAME uses key, MOD_REGEX uses regex,
     * MOD_NUMERIC uses key, op and value, and STATUS uses status; the rest stay null or 0. negate
     * is always false for NAME because name() passes false, so name terms cannot be inverted.
     */
    final Kind kind;
    final boolean negate;
    final java.util.regex.Pattern regex;   // MOD_REGEX-hez
    final String key;                       // NAME-hez és MOD_NUMERIC-hez (kisbetűs)
    final Op op;                            // MOD_NUMERIC-hez
    final int value;                        // MOD_NUMERIC-hoz
    final Status status;                    // STATUS-hoz

    /**
     * Private so that clauses come only from the four factories below, each of which sets a
     * consistent field combination for its kind.
     */
    private SearchClause(
        Kind kind,
        boolean negate,
        java.util.regex.Pattern regex,
        String key,
        Op op,
        int value,
        Status status) {
      this.kind = kind;
      this.negate = negate;
      this.regex = regex;
      this.key = key;
      this.op = op;
      this.value = value;
      this.status = status;
    }

    /**
     * Lowercases with Locale.ROOT so the term does not change under locale-specific case rules.
     */
    static SearchClause name(String term) {
      return new SearchClause(
          Kind.NAME, false, null, term.toLowerCase(Locale.ROOT), null, 0, null);
    }

    static SearchClause modRegex(java.util.regex.Pattern p, boolean negate) {
      return new SearchClause(Kind.MOD_REGEX, negate, p, null, null, 0, null);
    }

    static SearchClause modNumeric(String k, Op o, int v, boolean negate) {
      return new SearchClause(Kind.MOD_NUMERIC, negate, null, k, o, v, null);
    }

    static SearchClause status(Status s, boolean negate) {
      return new SearchClause(Kind.STATUS, negate, null, null, null, 0, s);
    }
  }

  /**
   * Elemzi a keresőszöveget: az első '#' előtti szavakból NAME-klózisok lesznek, utána a '#'-tagolt
   * státusz-, numerikus és modifier-klózisok következnek.
   */
  public static List<SearchClause> parseSearch(String text) {
    // Both null and blank text yield an empty list, which matches treats as accepting every stack.
    String t = text == null ? "" : text.trim();
    if (t.isEmpty()) return List.of();
    List<SearchClause> out = new ArrayList<>();
    // Az első '#' előtti rész a név; szavanként külön NAME-klózis.
    int hash = t.indexOf('#');
    // For "fluffy cat #fav" the name part is "fluffy cat", which becomes two NAME clauses,
    // "fluffy" and "cat".
    String namePart = (hash < 0 ? t : t.substring(0, hash)).trim();
    if (!namePart.isEmpty()) {
      for (String w : namePart.split("\\s+")) {
        if (!w.isEmpty()) out.add(SearchClause.name(w));
      }
    }
    if (hash < 0) return out;
    // Splitting the rest on '#' means "#a##b" yields an empty token between the hashes, which is
    // skipped; a literal '#' can therefore never be part of a regex or key.
    for (String raw : t.substring(hash + 1).split("#")) {
      String tok = raw.trim();
      if (tok.isEmpty()) continue;
      boolean negate = false;
      // A leading '!' marks negation and is stripped before classification, so "#!fav" becomes a
      // negated FAVOURITE clause; a bare "#!" leaves nothing and is dropped by the next check.
      if (tok.startsWith("!")) {
        negate = true;
        tok = tok.substring(1).trim();
      }
      if (tok.isEmpty()) continue;
      // Status keywords take priority, so "#pet" is never treated as a modifier regex even though
      // that text could occur in a modifier.
      SearchClause.Status st = parseStatus(tok);
      if (st != null) {
        out.add(SearchClause.status(st, negate));
        continue;
      }
      SearchClause num = tryParseNumeric(tok, negate);
      if (num != null) {
        out.add(num);
        continue;
      }
      // An invalid pattern such as "coin(" throws PatternSyntaxException and is retried as a
      // quoted literal, so every token still yields a clause instead of breaking the whole search.
      try {
        out.add(SearchClause.modRegex(java.util.regex.Pattern.compile(tok, java.util.regex.Pattern.CASE_INSENSITIVE), negate));
      } catch (java.util.regex.PatternSyntaxException ignored) {
        out.add(SearchClause.modRegex(
            java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(tok), java.util.regex.Pattern.CASE_INSENSITIVE), negate));
      }
    }
    return out;
  }

  /**
   * Lookup is case-insensitive and several synonyms map to each status; any other word returns
   * null so the caller moves on to numeric parsing.
   */
  private static SearchClause.Status parseStatus(String tok) {
    switch (tok.toLowerCase(Locale.ROOT)) {
      case "sleep":
      case "sleeping":
      case "asleep":
      case "rest":
      case "resting":
        return SearchClause.Status.SLEEPING;
      case "retired":
      case "dead":
      case "gone":
        return SearchClause.Status.RETIRED;
      case "fav":
      case "favorite":
      case "favourite":
      case "star":
      case "starred":
        return SearchClause.Status.FAVOURITE;
      case "legend":
      case "legendary":
        return SearchClause.Status.LEGEND;
      case "pet":
      case "pets":
        return SearchClause.Status.PET;
      default:
        return null;
    }
  }

  /** Megpróbálja {@code kulcs<op>érték} alakú numerikus klózisként elemezni; null, ha nem az. */
  private static SearchClause tryParseNumeric(String tok, boolean negate) {
    // a kétkarakteres operátorok előbb, hogy pl. a "<=" ne "<"-ként illeszkedjen
    String[] ops = {"<=", ">=", "==", "!=", "=", "<", ">"};
    // For "lvl>=50": "<=" is absent (indexOf gives -1), ">=" sits at index 3, so the key is "lvl"
    // and the rest is "50", giving GE 50. The first operator in the array that appears in a usable
    // position decides, even if a different operator occurs earlier in the token.
    for (String s : ops) {
      int idx = tok.indexOf(s);
      // idx <= 0 skips both "not found" and an operator at the very start, which would leave an
      // empty key; the second test skips an operator at the very end with no value after it.
      if (idx <= 0 || idx + s.length() >= tok.length()) continue;
      String k = tok.substring(0, idx).trim();
      String rest = tok.substring(idx + s.length()).trim();
      if (k.isEmpty() || rest.isEmpty()) continue;
      int v;
      try {
        // A non-integer or out-of-range value ends parsing with null rather than trying the
        // remaining operators, so "ornate=high" falls through to the regex branch in parseSearch.
        v = Integer.parseInt(rest);
      } catch (NumberFormatException nfe) {
        return null;
      }
      SearchClause.Op op;
      switch (s) {
        case "<=": op = SearchClause.Op.LE; break;
        case ">=": op = SearchClause.Op.GE; break;
        case "==":
        case "=": op = SearchClause.Op.EQ; break;
        case "!=": op = SearchClause.Op.NE; break;
        case "<": op = SearchClause.Op.LT; break;
        case ">": op = SearchClause.Op.GT; break;
        default: return null;
      }
      // The key is lowercased here while the value keeps its sign, so "lvl>-1" parses as GT -1.
      return SearchClause.modNumeric(k.toLowerCase(Locale.ROOT), op, v, negate);
    }
    return null;
  }

  public static boolean matches(ItemStack s, List<SearchClause> parts) {
    // No clauses means no restriction.
    if (parts == null || parts.isEmpty()) return true;
    String nlc = null; // nevet lazán számoljuk, csak ha NAME-klózis van
    List<String> modifiers = null; // lazán
    // Clauses combine with AND; the loop returns false at the first clause that fails after
    // negation, so later clauses are not evaluated.
    for (SearchClause c : parts) {
      boolean matched;
      switch (c.kind) {
        case NAME:
          if (nlc == null) nlc = CodexCompanionText.safeName(s);
          // c.key was lowercased in name(), and contains is a plain case-sensitive substring test
          // against whatever safeName returns.
          matched = nlc.contains(c.key);
          break;
        case MOD_REGEX:
          if (modifiers == null) modifiers = CodexCompanionText.collectModifierStrings(s);
          matched = false;
          // A regex clause holds if find() succeeds on at least one modifier string; a stack with
          // no modifiers fails it, so the negated form then passes.
          for (String m : modifiers) {
            if (c.regex.matcher(m).find()) {
              matched = true;
              break;
            }
          }
          break;
        case STATUS:
          switch (c.status) {
            case SLEEPING: matched = CodexCompanionText.isStatusSleeping(s); break;
            case RETIRED: matched = CodexCompanionText.isStatusDead(s); break;
            case FAVOURITE: matched = CodexCompanionText.isFavourite(s); break;
            case LEGEND: matched = CodexTabs.isLegend(s); break;
            // PET is the complement of LEGEND, so "#pet" and "#!legend" select the same stacks.
            case PET: matched = !CodexTabs.isLegend(s); break;
            default: matched = false;
          }
          break;
        case MOD_NUMERIC:
          // For a stack at level 62 and the clause lvl GE 50, the observed value 62 is compared by
          // applyOp and gives true.
          int v = computeNumericKey(s, c.key);
          matched = applyOp(v, c.op, c.value);
          break;
        default:
          matched = false;
      }
      // Negation is applied after evaluation, so one flag inverts any kind of clause.
      if (c.negate) matched = !matched;
      if (!matched) return false;
    }
    return true;
  }

  /**
   * Builds the fixed help lines for the search syntax, with section headings in yellow,
   * explanations in gray, example queries in white and a worked example at the end. The text does
   * not read parser state, so it has to be edited by hand whenever parseStatus keywords or the
   * operator list change.
   */
  public static java.util.List<net.minecraft.network.chat.Component> getSearchHelp() {
    java.util.List<net.minecraft.network.chat.Component> l =
        new java.util.ArrayList<>();
    l.add(new net.minecraft.network.chat.TextComponent("Search syntax")
        .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
    l.add(new net.minecraft.network.chat.TextComponent("Name (plain text)")
        .m_130940_(net.minecraft.ChatFormatting.YELLOW));
    l.add(new net.minecraft.network.chat.TextComponent("  Matches the companion's name (case-insensitive).")
        .m_130940_(net.minecraft.ChatFormatting.GRAY));
    l.add(new net.minecraft.network.chat.TextComponent("  Several words must all match (AND): ")
        .m_130940_(net.minecraft.ChatFormatting.GRAY)
        .m_7220_(new net.minecraft.network.chat.TextComponent("fluffy cat").m_130940_(net.minecraft.ChatFormatting.WHITE)));
    l.add(new net.minecraft.network.chat.TextComponent("Modifiers (#clause)")
        .m_130940_(net.minecraft.ChatFormatting.YELLOW));
    l.add(new net.minecraft.network.chat.TextComponent("  Matches temporal + relic modifiers, by id AND name.")
        .m_130940_(net.minecraft.ChatFormatting.GRAY));
    l.add(new net.minecraft.network.chat.TextComponent("  Text / regex: ")
        .m_130940_(net.minecraft.ChatFormatting.GRAY)
        .m_7220_(new net.minecraft.network.chat.TextComponent("#ornate").m_130940_(net.minecraft.ChatFormatting.WHITE))
        .m_7220_(new net.minecraft.network.chat.TextComponent(", ").m_130940_(net.minecraft.ChatFormatting.GRAY))
        .m_7220_(new net.minecraft.network.chat.TextComponent("#coin explosion").m_130940_(net.minecraft.ChatFormatting.WHITE)));
    l.add(new net.minecraft.network.chat.TextComponent("Numeric (#key OP n)")
        .m_130940_(net.minecraft.ChatFormatting.YELLOW));
    l.add(new net.minecraft.network.chat.TextComponent("  Modifier count: ")
        .m_130940_(net.minecraft.ChatFormatting.GRAY)
        .m_7220_(new net.minecraft.network.chat.TextComponent("#ornate>=2").m_130940_(net.minecraft.ChatFormatting.WHITE)));
    l.add(new net.minecraft.network.chat.TextComponent("  Level: ")
        .m_130940_(net.minecraft.ChatFormatting.GRAY)
        .m_7220_(new net.minecraft.network.chat.TextComponent("#level>=50").m_130940_(net.minecraft.ChatFormatting.WHITE))
        .m_7220_(new net.minecraft.network.chat.TextComponent(" / ").m_130940_(net.minecraft.ChatFormatting.GRAY))
        .m_7220_(new net.minecraft.network.chat.TextComponent("#lvl<30").m_130940_(net.minecraft.ChatFormatting.WHITE)));
    l.add(new net.minecraft.network.chat.TextComponent("  Ops: ")
        .m_130940_(net.minecraft.ChatFormatting.GRAY)
        .m_7220_(new net.minecraft.network.chat.TextComponent("=  ==  !=  <  <=  >  >=").m_130940_(net.minecraft.ChatFormatting.WHITE)));
    l.add(new net.minecraft.network.chat.TextComponent("Status")
        .m_130940_(net.minecraft.ChatFormatting.YELLOW));
    l.add(new net.minecraft.network.chat.TextComponent("  ")
        .m_130940_(net.minecraft.ChatFormatting.GRAY)
        .m_7220_(new net.minecraft.network.chat.TextComponent("#sleeping").m_130940_(net.minecraft.ChatFormatting.WHITE))
        .m_7220_(new net.minecraft.network.chat.TextComponent(", ").m_130940_(net.minecraft.ChatFormatting.GRAY))
        .m_7220_(new net.minecraft.network.chat.TextComponent("#retired").m_130940_(net.minecraft.ChatFormatting.WHITE)));
    l.add(new net.minecraft.network.chat.TextComponent("Negation (#!)")
        .m_130940_(net.minecraft.ChatFormatting.YELLOW));
    l.add(new net.minecraft.network.chat.TextComponent("  Leading ! inverts a clause: ")
        .m_130940_(net.minecraft.ChatFormatting.GRAY)
        .m_7220_(new net.minecraft.network.chat.TextComponent("#!ornate").m_130940_(net.minecraft.ChatFormatting.WHITE))
        .m_7220_(new net.minecraft.network.chat.TextComponent(", ").m_130940_(net.minecraft.ChatFormatting.GRAY))
        .m_7220_(new net.minecraft.network.chat.TextComponent("#!sleeping").m_130940_(net.minecraft.ChatFormatting.WHITE)));
    l.add(new net.minecraft.network.chat.TextComponent("Favourites")
        .m_130940_(net.minecraft.ChatFormatting.YELLOW));
    l.add(new net.minecraft.network.chat.TextComponent("  ")
        .m_130940_(net.minecraft.ChatFormatting.GRAY)
        .m_7220_(new net.minecraft.network.chat.TextComponent("#fav").m_130940_(net.minecraft.ChatFormatting.WHITE))
        .m_7220_(new net.minecraft.network.chat.TextComponent(" - only starred companions (").m_130940_(net.minecraft.ChatFormatting.GRAY))
        .m_7220_(new net.minecraft.network.chat.TextComponent("#!fav").m_130940_(net.minecraft.ChatFormatting.WHITE))
        .m_7220_(new net.minecraft.network.chat.TextComponent(" to exclude them).").m_130940_(net.minecraft.ChatFormatting.GRAY)));
    l.add(new net.minecraft.network.chat.TextComponent("  Click the star next to a name to toggle it.")
        .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
    // The empty component serves as a blank spacer line before the example.
    l.add(new net.minecraft.network.chat.TextComponent(""));
    l.add(new net.minecraft.network.chat.TextComponent("Example")
        .m_130940_(net.minecraft.ChatFormatting.AQUA));
    // By parseSearch this yields NAME "fluffy", MOD_NUMERIC lvl GE 50, a negated SLEEPING status
    // and a regex clause "coin".
    l.add(new net.minecraft.network.chat.TextComponent("  fluffy #lvl>=50 #!sleeping #coin")
        .m_130940_(net.minecraft.ChatFormatting.WHITE));
    l.add(new net.minecraft.network.chat.TextComponent("  name has \"fluffy\", lvl 50+, awake, has a Coin modifier.")
        .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
    return l;
  }

  /** Összeveti a megfigyelt értéket a jobb oldali értékkel az adott operátor szerint. */
  private static boolean applyOp(int observed, SearchClause.Op op, int rhs) {
    switch (op) {
      case EQ: return observed == rhs;
      case NE: return observed != rhs;
      case LT: return observed < rhs;
      case LE: return observed <= rhs;
      case GT: return observed > rhs;
      case GE: return observed >= rhs;
      // The default only satisfies the compiler's return analysis, since all six Op values are
      // handled above.
      default: return false;
    }
  }

  /** A vizsgált szám: {@code level}/{@code lvl} esetén a szint, egyébként a kulcsot tartalmazó modifierek száma. */
  private static int computeNumericKey(ItemStack s, String key) {
    // "level" and "lvl" are reserved keys, so a modifier containing either word cannot be counted
    // through a numeric clause.
    if ("level".equals(key) || "lvl".equals(key)) {
      return CodexCompanionText.safeLevel(s);
    }
    int cnt = 0;
    // Counts modifier strings that contain the lowercased key as a case-sensitive substring. For
    // key "ornate", the strings "ornate a", "b ornate" and "Ornate c" give 2. With no modifiers
    // the count is 0, so "#ornate=0" selects stacks that lack the modifier.
    for (String m : CodexCompanionText.collectModifierStrings(s)) {
      if (m.contains(key)) cnt++;
    }
    return cnt;
  }
}
