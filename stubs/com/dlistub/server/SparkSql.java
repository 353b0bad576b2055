/*
 * Stand-in for the DLI cloud service (server side): the lexer and token cursor for the Spark-style SQL the
 * program sends, and the lexical translation of the statements passed on to H2 (backticks to double quotes,
 * Spark string literals to standard ones).
 */
package com.dlistub.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SparkSql {
    enum T { WORD, QIDENT, STRING, NUMBER, SYMBOL, SPACE }

    static final class Tok {
        final T type;
        final String text;
        final String value;

        Tok(T type, String text, String value) {
            this.type = type;
            this.text = text;
            this.value = value;
        }

        boolean is(String word) {
            return type == T.WORD && text.equalsIgnoreCase(word);
        }

        boolean sym(String s) {
            return type == T.SYMBOL && text.equals(s);
        }
    }

    /** Unquoted names that H2 reads as keywords or functions; they are quoted when passed on. */
    private static final Set<String> H2_RESERVED = new HashSet<>(Arrays.asList("default", "user", "key", "value",
        "year", "month", "day", "hour", "minute", "second"));

    private SparkSql() {
    }

    /**
     * Splits SQL into tokens. Comments become SPACE. In the Spark dialect '…' and "…" are string literals with
     * backslash escapes; in the HetuEngine dialect "…" is a name and '' escapes a quote.
     */
    static List<Tok> lex(String sql, boolean hetu) throws SQLException {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                while (i < n && Character.isWhitespace(sql.charAt(i))) {
                    i++;
                }
                out.add(new Tok(T.SPACE, " ", null));
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
                out.add(new Tok(T.SPACE, " ", null));
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
                out.add(new Tok(T.SPACE, " ", null));
            } else if (c == '`' || (c == '"' && hetu)) {
                StringBuilder v = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new SQLException("Unclosed quoted name at position " + start);
                    }
                    char d = sql.charAt(i++);
                    if (d == c) {
                        if (i < n && sql.charAt(i) == c) {
                            v.append(c);
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        v.append(d);
                    }
                }
                out.add(new Tok(T.QIDENT, sql.substring(start, i), v.toString()));
            } else if (c == '\'' || c == '"') {
                StringBuilder v = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new SQLException("Unclosed string literal at position " + start);
                    }
                    char d = sql.charAt(i++);
                    // A backslash escape turns only n, t, r and 0 into control characters and
                    // gives any other escaped character as itself, so a backslash before % or _ is
                    // dropped. Spark also decodes b, Z, unicode and octal escapes, and keeps the
                    // backslash before % and _.
                    if (d == '\\' && !hetu && i < n) {
                        char e = sql.charAt(i++);
                        v.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == '0' ? '\0' : e);
                    } else if (d == c) {
                        if (hetu && i < n && sql.charAt(i) == c) {
                            v.append(c);
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        v.append(d);
                    }
                }
                out.add(new Tok(T.STRING, sql.substring(start, i), v.toString()));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                out.add(new Tok(T.NUMBER, sql.substring(start, i), sql.substring(start, i)));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_'
                    || sql.charAt(i) == '$')) {
                    i++;
                }
                out.add(new Tok(T.WORD, sql.substring(start, i), sql.substring(start, i)));
            } else {
                i++;
                out.add(new Tok(T.SYMBOL, String.valueOf(c), null));
            }
        }
        return out;
    }

    /** The statements of a script: significant tokens, split at ';'. Empty statements are dropped. */
    static List<List<Tok>> statements(List<Tok> toks) {
        List<List<Tok>> out = new ArrayList<>();
        List<Tok> cur = new ArrayList<>();
        for (Tok t : toks) {
            if (t.sym(";")) {
                if (hasContent(cur)) {
                    out.add(cur);
                }
                cur = new ArrayList<>();
            } else {
                cur.add(t);
            }
        }
        if (hasContent(cur)) {
            out.add(cur);
        }
        return out;
    }

    private static boolean hasContent(List<Tok> toks) {
        for (Tok t : toks) {
            if (t.type != T.SPACE) {
                return true;
            }
        }
        return false;
    }

    /** H2 text of a token range (spaces included). */
    static String toH2(List<Tok> toks) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            switch (t.type) {
                case QIDENT:
                    sb.append(quote(t.value));
                    break;
                case STRING:
                    sb.append('\'').append(t.value.replace("'", "''")).append('\'');
                    break;
                case WORD:
                    Tok next = nextSignificant(toks, i);
                    boolean call = next != null && next.sym("(");
                    if (t.is("current_database") && call) {
                        sb.append("CURRENT_SCHEMA");
                        i = skipEmptyCall(toks, i);
                    } else if (!call && H2_RESERVED.contains(t.text.toLowerCase(Locale.ROOT))) {
                        sb.append(quote(t.text.toLowerCase(Locale.ROOT)));
                    } else {
                        sb.append(t.text);
                    }
                    break;
                default:
                    sb.append(t.text);
            }
        }
        return sb.toString();
    }

    private static Tok nextSignificant(List<Tok> toks, int i) {
        for (int j = i + 1; j < toks.size(); j++) {
            if (toks.get(j).type != T.SPACE) {
                return toks.get(j);
            }
        }
        return null;
    }

    private static int skipEmptyCall(List<Tok> toks, int i) {
        int j = i + 1;
        while (j < toks.size() && !toks.get(j).sym(")")) {
            j++;
        }
        return j;
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Cursor over the significant tokens of one statement.
     */
    static final class Cursor {
        final List<Tok> all;
        final List<Tok> toks = new ArrayList<>();
        final List<Integer> index = new ArrayList<>();
        int pos;

        Cursor(List<Tok> statement) {
            this.all = statement;
            for (int i = 0; i < statement.size(); i++) {
                if (statement.get(i).type != T.SPACE) {
                    toks.add(statement.get(i));
                    index.add(i);
                }
            }
        }

        boolean atEnd() {
            return pos >= toks.size();
        }

        Tok peek() {
            return atEnd() ? null : toks.get(pos);
        }

        boolean peekWord(String w) {
            return !atEnd() && toks.get(pos).is(w);
        }

        /** Consumes the words when all of them come next. */
        boolean word(String... words) {
            for (int k = 0; k < words.length; k++) {
                if (pos + k >= toks.size() || !toks.get(pos + k).is(words[k])) {
                    return false;
                }
            }
            pos += words.length;
            return true;
        }

        void expect(String... words) throws SQLException {
            if (!word(words)) {
                throw error("expected " + String.join(" ", words));
            }
        }

        boolean sym(String s) {
            if (!atEnd() && toks.get(pos).sym(s)) {
                pos++;
                return true;
            }
            return false;
        }

        void expectSym(String s) throws SQLException {
            if (!sym(s)) {
                throw error("expected '" + s + "'");
            }
        }

        /** A name: a word or a `quoted` name, lower-cased as Spark stores names. */
        String name() throws SQLException {
            Tok t = peek();
            if (t == null || (t.type != T.WORD && t.type != T.QIDENT)) {
                throw error("expected a name");
            }
            pos++;
            return t.value.toLowerCase(Locale.ROOT);
        }

        /** [db.]name; db defaults to the given one. */
        String[] qualified(String currentDb) throws SQLException {
            String first = name();
            if (sym(".")) {
                return new String[] {first, name()};
            }
            return new String[] {currentDb, first};
        }

        String string() throws SQLException {
            Tok t = peek();
            if (t == null || t.type != T.STRING) {
                throw error("expected a string literal");
            }
            pos++;
            return t.value;
        }

        /** A literal value: string, number, or word (true, false, null). */
        String literal() throws SQLException {
            Tok t = peek();
            if (t != null && t.sym("-") && pos + 1 < toks.size() && toks.get(pos + 1).type == T.NUMBER) {
                pos += 2;
                return "-" + toks.get(pos - 1).text;
            }
            if (t == null || t.type == T.SYMBOL) {
                throw error("expected a value");
            }
            pos++;
            return t.type == T.NUMBER || t.type == T.WORD ? t.text : t.value;
        }

        /** A Spark type, e.g. decimal(10,2) or array<struct<a:int>>, as lower-case text without spaces. */
        String type() throws SQLException {
            StringBuilder sb = new StringBuilder(name());
            int depth = 0;
            if (peek() != null && peek().sym("(")) {
                while (!atEnd()) {
                    Tok t = toks.get(pos++);
                    sb.append(t.text);
                    if (t.sym(")")) {
                        break;
                    }
                }
            } else if (peek() != null && peek().sym("<")) {
                do {
                    Tok t = toks.get(pos++);
                    if (t.sym("<")) {
                        depth++;
                    } else if (t.sym(">")) {
                        depth--;
                    }
                    sb.append(t.type == T.QIDENT ? t.value : t.text.toLowerCase(Locale.ROOT));
                } while (depth > 0 && !atEnd());
            }
            return sb.toString().toLowerCase(Locale.ROOT);
        }

        /** (k [=] v, ...) with keys as names, dotted names or strings; values as literals. */
        Map<String, String> keyValues() throws SQLException {
            Map<String, String> kv = new LinkedHashMap<>();
            expectSym("(");
            if (sym(")")) {
                return kv;
            }
            do {
                StringBuilder key = new StringBuilder();
                Tok t = peek();
                if (t != null && t.type == T.STRING) {
                    key.append(string());
                } else {
                    key.append(name());
                    while (sym(".")) {
                        key.append('.').append(name());
                    }
                }
                sym("=");
                kv.put(key.toString(), literal());
            } while (sym(","));
            expectSym(")");
            return kv;
        }

        /** PARTITION (k = v, k2) spec: keys to values, null for a dynamic key. */
        Map<String, String> partitionSpec() throws SQLException {
            Map<String, String> spec = new LinkedHashMap<>();
            expectSym("(");
            do {
                String k = name();
                spec.put(k, sym("=") ? literal() : null);
            } while (sym(","));
            expectSym(")");
            return spec;
        }

        /** H2 text of the rest of the statement. */
        String restToH2() {
            return atEnd() ? "" : toH2(all.subList(index.get(pos), all.size())).trim();
        }

        /** The raw text of the rest of the statement. */
        String restText() {
            StringBuilder sb = new StringBuilder();
            if (!atEnd()) {
                for (Tok t : all.subList(index.get(pos), all.size())) {
                    sb.append(t.text);
                }
            }
            pos = toks.size();
            return sb.toString().trim();
        }

        void end() throws SQLException {
            if (!atEnd()) {
                throw error("unexpected input");
            }
        }

        SQLException error(String what) {
            return new SQLException("Syntax error: " + what + " at '" + (atEnd() ? "<EOF>" : peek().text) + "'");
        }
    }

    /** Spark-style name pattern: '*' (or '%') any text, '|' alternatives, case-insensitive. */
    static boolean like(String name, String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return true;
        }
        // Every character except * and % is matched literally here. Spark runs the rest of each
        // alternative as a case-insensitive regular expression, so a '.' in a Spark pattern
        // matches any character.
        for (String alt : pattern.split("\\|")) {
            StringBuilder re = new StringBuilder();
            for (char c : alt.trim().toLowerCase(Locale.ROOT).toCharArray()) {
                if (c == '*' || c == '%') {
                    re.append(".*");
                } else {
                    re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
                }
            }
            if (name.toLowerCase(Locale.ROOT).matches(re.toString())) {
                return true;
            }
        }
        return false;
    }
}
