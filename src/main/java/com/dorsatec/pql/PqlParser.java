/*
 * Turns PQL text into a Query with a recursive-descent parser over a one-token lookahead. next()
 * scans the token at pos into kind, token and tokenStart; keyword, accept and expect test or
 * consume it, and statement, or, and and factor build the tree with AND binding tighter than OR.
 * Top-level ANDs are split into separate query parameters, and a FROM folder may become a
 * VirtualNode. Each parser instance reads one text once; path builds the separate short form
 * without the tokenizer.
 */
package com.dorsatec.pql;

import com.dorsatec.index.VirtualDataSource;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursive-descent parser of PQL:
 * <pre>
 * statement := [SELECT column {, column}] [FROM folder] [WHERE condition] [GROUP BY column {, column}]
 *              [ORDER BY column [ASC|DESC] {, ...}]  |  condition
 * condition := term {OR term};  term := factor {AND factor};  factor := ( condition ) | predicate
 * predicate := column (= | != | &lt;&gt; | &lt; | &gt; | &lt;= | &gt;=) value | column [NOT] LIKE value | column [NOT] IN ( values | statement )
 *              | column [NOT] BETWEEN value AND value | column AFTER value | column BEFORE value | column IS [NOT] NULL
 * </pre>
 * Keywords ignore case; strings are in single quotes ('' for a quote, \\ for a backslash, as data sources escape them), names may be in double quotes or backquotes.
 * A folder ending in "*" includes its sub-folders; a folder whose first segment names a VirtualDataSource is a
 * VirtualNode.
 */
final class PqlParser {

    /**
     * Besides letters and digits these characters stay inside a bare word, so "folder/sub*", "-2d"
     * and "a%" are each one token.
     */
    private static final String WORD_CHARS = "_./-*$@:%";

    private final String text;
    /**
     * Index of the next unread character.
     */
    private int pos;
    /**
     * Where the current token starts; used in error messages and to cut out sub-query text.
     */
    private int tokenStart;
    /** w: word, s: 'string', q: "name", p: punctuation, e: end. */
    private char kind;
    private String token;

    private PqlParser(String text) {
        this.text = text;
        // Reads the first token so kind and token always hold the lookahead.
        next();
    }

    static Query parse(String text) {
        if (Utils.isEmpty(text)) {
            throw new IllegalArgumentException("Empty query");
        }
        PqlParser parser = new PqlParser(text);
        Query query = parser.statement();
        // The whole text must be consumed: "a = 1 b" fails at 'b'.
        if (parser.kind != 'e') {
            throw parser.error("Unexpected '" + parser.token + "'");
        }
        query.queryString = text;
        return query;
    }

    /** The short form "folder/path[*][/name=value&amp;...]", or "name=value&amp;..." alone; '' in a value is a quote. */
    static Query path(String text) {
        String path = text.trim();
        String params = null;
        int eq = path.indexOf('=');
        if (eq >= 0) {
            int slash = path.lastIndexOf('/', eq);
            params = path.substring(slash + 1);
            path = slash < 0 ? "" : path.substring(0, slash);
        }
        Query query = new Query(text);
        // A trailing "*" means recursive, except for a lone "*" and "*root*".
        if (path.length() > 1 && path.endsWith("*") && !path.equals("*root*")) {
            path = path.substring(0, path.length() - 1);
            query.add("recursive", "true", Predicate.EQUALS);
        }
        query.setNode(Utils.isEmpty(path) ? null : path);
        if (params != null) {
            // Each pair becomes an EQUALS parameter, with '' in the value turned into one quote.
            Utils.parseMap(params).forEach((k, v) -> query.add(k, v.replace("''", "'"), Predicate.EQUALS));
        }
        return query;
    }

    static boolean isStatement(String text) {
        String t = text.trim().toUpperCase();
        // The keyword must be followed by a space, matching the start of a full statement.
        return t.startsWith("SELECT ") || t.startsWith("FROM ") || t.startsWith("WHERE ");
    }

    private Query statement() {
        // A text starting with a clause keyword is a full statement; any other text is read as a
        // bare condition.
        boolean full = keyword("SELECT") || keyword("FROM") || keyword("WHERE");
        Query q = new Query(null);
        if (accept("SELECT")) {
            do {
                q.getSelectors().add(QueryColumn.name(name()));
            } while (accept(","));
        }
        if (accept("FROM")) {
            from(q);
        }
        // WHERE is optional in a full statement; a bare condition is parsed without it.
        if (accept("WHERE") || !full) {
            where(q, or());
        }
        if (accept("GROUP")) {
            expect("BY");
            do {
                q.getGroupBy().add(name());
            } while (accept(","));
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                String column = name();
                // DESC gives false; ASC or no keyword gives true.
                boolean asc = !accept("DESC");
                if (asc) {
                    accept("ASC");
                }
                q.getOrderBy().put(column, asc);
            } while (accept(","));
        }
        return q;
    }

    private void from(Query q) {
        if (kind == 'e' || kind == 'p') {
            throw error("Expected a folder after FROM");
        }
        String path = token;
        // A quoted folder keeps a trailing "*" as part of its name.
        boolean quoted = kind != 'w';
        next();
        if (!quoted && path.length() > 1 && path.endsWith("*")) {
            path = path.substring(0, path.length() - 1);
            q.add("recursive", "true", Predicate.EQUALS);
        }
        String first = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
        Class<?> type = virtualSource(first);
        // With a virtual source named by the first segment, "FROM users/active" gives
        // VirtualNode("users", its class, "active"); otherwise the path is kept as text.
        q.setNode(type == null ? path : new VirtualNode(first, type, Utils.trimStart(path.substring(first.length()), "/")));
    }

    /** The QueryDataSource class named name by its @VirtualDataSource, or null. */
    private static Class<?> virtualSource(String name) {
        // Scans the annotated classes on every call, matching the annotation value ignoring case.
        for (Class<?> c : Kernel.instance().usesAnnotation(VirtualDataSource.class)) {
            if (c.getAnnotation(VirtualDataSource.class).value().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    /** Top-level ANDs become separate parameters. */
    private static void where(Query q, QueryParameter p) {
        // "a=1 AND (b=2 OR c=3)" gives two parameters; an OR stays as one junction.
        if (p instanceof QueryParameter.Junction && !((QueryParameter.Junction) p).or) {
            where(q, ((QueryParameter.Junction) p).left);
            where(q, ((QueryParameter.Junction) p).right);
        } else {
            q.getParameters().add(p);
        }
    }

    private QueryParameter or() {
        QueryParameter p = and();
        while (accept("OR")) {
            // Left-associative: "a=1 OR b=2 OR c=3" nests as ((a OR b) OR c).
            p = new QueryParameter.Junction(true, p, and());
        }
        return p;
    }

    private QueryParameter and() {
        QueryParameter p = factor();
        while (accept("AND")) {
            p = new QueryParameter.Junction(false, p, factor());
        }
        return p;
    }

    private QueryParameter factor() {
        if (accept("(")) {
            QueryParameter p = or();
            expect(")");
            return p;
        }
        QueryColumn column = QueryColumn.name(name());
        boolean not = accept("NOT");
        // IS must come straight after the column; "x NOT IS NULL" reaches the NOT check below and
        // fails.
        if (!not && accept("IS")) {
            boolean isNot = accept("NOT");
            expect("NULL");
            return new QueryPredicate(isNot ? Predicate.IS_NOT_NULL : Predicate.IS_NULL, column);
        }
        if (accept("IN")) {
            return new QueryPredicate(not ? Predicate.NOT_IN : Predicate.IN, column, list());
        }
        if (accept("BETWEEN")) {
            Object from = value();
            expect("AND");
            return new QueryPredicate(not ? Predicate.NOT_BETWEEN : Predicate.BETWEEN, column, from, value());
        }
        if (accept("LIKE")) {
            // LIKE becomes EQUALS or NOT_EQUALS flagged as like; its wildcards are applied only at
            // evaluation.
            return new QueryPredicate(not ? Predicate.NOT_EQUALS : Predicate.EQUALS, column, value()).like(true);
        }
        if (not) {
            throw error("Expected IN, BETWEEN or LIKE after NOT");
        }
        if (accept("AFTER")) {
            return new QueryPredicate(Predicate.AFTER, column, value());
        }
        if (accept("BEFORE")) {
            return new QueryPredicate(Predicate.BEFORE, column, value());
        }
        String op = token;
        // The operator must be punctuation other than parentheses and comma.
        if (kind != 'p' || "(),".contains(op)) {
            throw error("Expected an operator after " + column);
        }
        next();
        Object value = value();
        switch (op) {
            case "=":
                return new QueryPredicate(Predicate.EQUALS, column, value);
            case "!=":
            case "<>":
                return new QueryPredicate(Predicate.NOT_EQUALS, column, value);
            case "<":
                return new QueryPredicate(Predicate.LESS_THAN, column, value);
            case ">":
                return new QueryPredicate(Predicate.GREATER_THAN, column, value);
            // "x <= 5" becomes (x < 5) OR (x = 5).
            default:
                // <= and >=
                return new QueryParameter.Junction(true, new QueryPredicate(op.equals("<=") ? Predicate.LESS_THAN : Predicate.GREATER_THAN, column, value),
                                                   new QueryPredicate(Predicate.EQUALS, column, value));
        }
    }

    /** A parenthesised value list, or a sub query. */
    private Object list() {
        expect("(");
        if (keyword("SELECT")) {
            int start = tokenStart;
            Query sub = statement();
            // The sub-query text runs from SELECT to the start of the closing parenthesis,
            // trimmed.
            sub.queryString = text.substring(start, tokenStart).trim();
            expect(")");
            return new QueryExpression(sub);
        }
        List<Object> values = new ArrayList<>();
        // An empty list "()" is allowed.
        if (!accept(")")) {
            do {
                values.add(value());
            } while (accept(","));
            expect(")");
        }
        return values;
    }

    private String name() {
        // && binds first: a quoted name, or a bare word without '/', so a path is never a column.
        if (kind == 'q' || kind == 'w' && token.indexOf('/') < 0) {
            String name = token;
            next();
            return name;
        }
        throw error(kind == 'e' ? "Unexpected end of query" : "Expected a column at '" + token + "'");
    }

    /** A quoted string, or a bare word: a Long or Double when it is a number. */
    private Object value() {
        if (kind == 'e' || kind == 'p') {
            throw error(kind == 'e' ? "Unexpected end of query" : "Expected a value at '" + token + "'");
        }
        String value = token;
        boolean word = kind == 'w';
        next();
        // At most 18 digits so the value fits a long; a 19-digit word stays text.
        if (word && value.matches("-?\\d{1,18}")) {
            return Long.valueOf(value);
        }
        // A decimal needs a dot and digits after it: ".5" gives 0.5, while "1." stays text.
        if (word && value.matches("-?\\d*\\.\\d+")) {
            return Double.valueOf(value);
        }
        return value;
    }

    private boolean keyword(String word) {
        // Only bare words are keywords, so 'AND' in quotes is a value.
        return kind == 'w' && token.equalsIgnoreCase(word);
    }

    private boolean accept(String word) {
        // Matches a keyword ignoring case, or punctuation exactly.
        if (keyword(word) || kind == 'p' && token.equals(word)) {
            next();
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw error("Expected " + word + (kind == 'e' ? " at the end" : " at '" + token + "'"));
        }
    }

    private IllegalArgumentException error(String message) {
        // The position is tokenStart, the start of the offending token.
        return new IllegalArgumentException(message + " (position " + tokenStart + " of: " + text + ")");
    }

    private void next() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        tokenStart = pos;
        if (pos >= text.length()) {
            // At the end kind is 'e' and the token empty, and later calls keep returning that.
            kind = 'e';
            token = "";
            return;
        }
        char c = text.charAt(pos);
        if (c == '\'' || c == '"' || c == '`') {
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (++pos >= text.length()) {
                    throw error("Unclosed quote");
                }
                char d = text.charAt(pos);
                // A doubled quote character stands for one, as does a doubled backslash inside
                // single quotes: 'it''s' gives it's. A lone backslash is kept as written.
                if ((d == c || d == '\\' && c == '\'') && pos + 1 < text.length() && text.charAt(pos + 1) == d) {
                    pos++;
                } else if (d == c) {
                    break;
                }
                sb.append(d);
            }
            // Steps past the closing quote.
            pos++;
            // Single quotes give a string value; double quotes and backquotes give a name.
            kind = c == '\'' ? 's' : 'q';
            token = sb.toString();
        } else if (Character.isLetterOrDigit(c) || WORD_CHARS.indexOf(c) >= 0) {
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || WORD_CHARS.indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            kind = 'w';
            token = text.substring(tokenStart, pos);
        } else {
            pos++;
            // Reads the two-character operators <=, >=, != and <>.
            if ((c == '<' || c == '>' || c == '!') && pos < text.length() && (text.charAt(pos) == '=' || c == '<' && text.charAt(pos) == '>')) {
                pos++;
            }
            token = text.substring(tokenStart, pos);
            // Only these characters are punctuation; a lone "!" is rejected.
            if ("=<>!(),".indexOf(c) < 0 || token.equals("!")) {
                throw error("Unexpected '" + c + "'");
            }
            kind = 'p';
        }
    }
}
