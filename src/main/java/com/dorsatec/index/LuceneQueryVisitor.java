/*
 * Walks the parameters of a PQL query, turning each top-level parameter into a clause and
 * requiring all of them. Each translated predicate, nested ones included, is also collected, and
 * the collected predicates become flat parameters of a new PQL query with the same query string
 * and node, which the result carries next to the Lucene query. Field names and terms come from
 * IndexingServiceImpl.field and term, so they match what indexing wrote. restrictIndexes and
 * ignoreIndexes must be called before walkQuery, and getResult returns null until walkQuery has
 * run.
 */
package com.dorsatec.index;

import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.pql.AbstractQueryVisitor;
import com.dorsatec.pql.QueryExpression;
import com.dorsatec.pql.QueryParameter;
import com.dorsatec.pql.QueryPredicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.BytesRef;

/**
 * Translates the predicates of a PQL query into a Lucene query on the index (see IndexingServiceImpl for its
 * fields). Predicates on columns left out by ignoreIndexes, or with a sub query operand, are not translated; under AND
 * and OR the other side then stands alone.
 */
public class LuceneQueryVisitor<T> extends AbstractQueryVisitor<org.apache.lucene.search.Query> {

    /**
     * Lower-cased names, or null when restrictIndexes was never called; in that case the result
     * gets no custom fields.
     */
    private Set<String> restrict;
    private final Set<String> ignore = new HashSet<>();
    /**
     * The translated predicates, in the order they were walked.
     */
    private final List<QueryPredicate> fields = new ArrayList<>();
    private Query<T> result;

    /** The index columns that the resulting query carries (its custom fields); the predicates are translated all the same. */
    public LuceneQueryVisitor<T> restrictIndexes(String... names) {
        // Replaces any earlier restriction. With no names the set is empty, not null.
        restrict = Arrays.stream(names).map(String::toLowerCase).collect(Collectors.toSet());
        return this;
    }

    /** These columns are not translated. */
    public LuceneQueryVisitor<T> ignoreIndexes(Collection<String> names) {
        names.forEach(it -> ignore.add(it.toLowerCase()));
        return this;
    }

    public void walkQuery(com.dorsatec.pql.Query query) {
        com.dorsatec.pql.Query kept = new com.dorsatec.pql.Query(query.getQueryString());
        kept.setNode(query.getNode());
        result = new Query<>(kept);
        if (restrict != null) {
            result.setCustomFields(new ArrayList<>(restrict));
        }
        BooleanQuery.Builder all = new BooleanQuery.Builder();
        for (QueryParameter p : query.getParameters()) {
            org.apache.lucene.search.Query q = walkParameter(p);
            if (q != null) {
                all.add(q, Occur.MUST);
            }
        }
        kept.getParameters().addAll(fields);
        BooleanQuery q = all.build();
        // When nothing was translated, lucene stays null, which IndexingServiceImpl.search treats
        // as matching every entry.
        result.lucene = q.clauses().isEmpty() ? null : q;
    }

    @Override
    public Query<T> getResult() {
        return result;
    }

    @Override
    public org.apache.lucene.search.Query walkPredicate(QueryPredicate p) {
        String column = p.getColumn();
        // A null result means the predicate is skipped: it has no column, a sub query operand, an
        // ignored column, or the "recursive" column, which the search applies through its node
        // filter instead.
        if (column == null || p.getRight() instanceof QueryExpression || ignore.contains(column.toLowerCase()) || column.equalsIgnoreCase("recursive")) {
            return null;
        }
        // Recorded before the superclass handles it, so the kept query holds only the predicates
        // that are translated.
        fields.add(p);
        return super.walkPredicate(p);
    }

    @Override
    public org.apache.lucene.search.Query walkEquals(QueryPredicate p) {
        return equal(IndexingServiceImpl.field(p.getColumn()), p.getRight());
    }

    @Override
    public org.apache.lucene.search.Query walkNotEquals(QueryPredicate p) {
        // Lucene matches nothing with negative clauses alone, so not() subtracts the matches from
        // every entry.
        return not(walkEquals(p));
    }

    @Override
    public org.apache.lucene.search.Query walkLessThan(QueryPredicate p) {
        String field = IndexingServiceImpl.field(p.getColumn());
        // Lower end open, upper end exclusive. The comparison is on strings, so numbers order
        // correctly only because term pads them: "amount < 100" compares against pad(100).
        return TermRangeQuery.newStringRange(field, null, IndexingServiceImpl.term(field, p.getRight()), true, false);
    }

    @Override
    public org.apache.lucene.search.Query walkGreaterThan(QueryPredicate p) {
        String field = IndexingServiceImpl.field(p.getColumn());
        return TermRangeQuery.newStringRange(field, IndexingServiceImpl.term(field, p.getRight()), null, false, true);
    }

    @Override
    public org.apache.lucene.search.Query walkBetween(QueryPredicate p) {
        String field = IndexingServiceImpl.field(p.getColumn());
        // Takes the bounds from values 1 and 2 and includes both ends.
        return TermRangeQuery.newStringRange(field, IndexingServiceImpl.term(field, p.getValues().get(1)),
                                             IndexingServiceImpl.term(field, p.getValues().get(2)), true, true);
    }

    @Override
    public org.apache.lucene.search.Query walkNotBetween(QueryPredicate p) {
        return not(walkBetween(p));
    }

    @Override
    public org.apache.lucene.search.Query walkAfter(QueryPredicate p) {
        // After is a strict greater-than, and before below is a strict less-than.
        return walkGreaterThan(p);
    }

    @Override
    public org.apache.lucene.search.Query walkBefore(QueryPredicate p) {
        return walkLessThan(p);
    }

    @Override
    public org.apache.lucene.search.Query walkIn(QueryPredicate p) {
        String field = IndexingServiceImpl.field(p.getColumn());
        Collection<?> values = (Collection<?>) p.getRight();
        // Wildcards, folders and full text need equal() for each value, joined so that any one may
        // match; IN ('a*', 'b') gives a wildcard query on "a*" or a term query on "b". Other
        // values become a single TermInSetQuery of their terms. An empty collection matches
        // nothing in either case.
        if (values.stream().anyMatch(v -> v.toString().contains("*") || v.toString().contains("%")) || field.equals("node") || field.equals("text")) {
            BooleanQuery.Builder any = new BooleanQuery.Builder();
            values.forEach(v -> any.add(equal(field, v), Occur.SHOULD));
            return any.build();
        }
        return new TermInSetQuery(field, values.stream().map(v -> new BytesRef(IndexingServiceImpl.term(field, v))).collect(Collectors.toList()));
    }

    @Override
    public org.apache.lucene.search.Query walkNotIn(QueryPredicate p) {
        return not(walkIn(p));
    }

    @Override
    public org.apache.lucene.search.Query walkIsNull(QueryPredicate p) {
        // Null values are never indexed, so having no term in the field means the value is null.
        return not(walkIsNotNull(p));
    }

    @Override
    public org.apache.lucene.search.Query walkIsNotNull(QueryPredicate p) {
        // Open at both ends, so it matches any entry with at least one term in the field.
        return TermRangeQuery.newStringRange(IndexingServiceImpl.field(p.getColumn()), null, null, true, true);
    }

    @Override
    public org.apache.lucene.search.Query walkAnd(QueryParameter left, QueryParameter right) {
        return join(Occur.MUST, walkParameter(left), walkParameter(right));
    }

    @Override
    public org.apache.lucene.search.Query walkOr(QueryParameter left, QueryParameter right) {
        return join(Occur.SHOULD, walkParameter(left), walkParameter(right));
    }

    private static org.apache.lucene.search.Query join(Occur occur, org.apache.lucene.search.Query l, org.apache.lucene.search.Query r) {
        if (l == null || r == null) {
            // A side that could not be translated leaves the other standing alone, so "a AND (sub
            // query)" becomes just "a". When both sides are null, the result is null.
            return l == null ? r : l;
        }
        return new BooleanQuery.Builder().add(l, occur).add(r, occur).build();
    }

    private static org.apache.lucene.search.Query not(org.apache.lucene.search.Query q) {
        // Every entry, minus those that q matches.
        return new BooleanQuery.Builder().add(new MatchAllDocsQuery(), Occur.MUST).add(q, Occur.MUST_NOT).build();
    }

    /** "*" and "%" match any text; full text is searched with the Lucene query syntax; a folder by its id. */
    private static org.apache.lucene.search.Query equal(String field, Object value) {
        if (field.equals("node")) {
            // Matches only documents directly in the folder, not those in its subfolders; a folder
            // that cannot be resolved matches nothing.
            Node node = Kernel.get(DbManager.class).resolve(Node.class, value);
            return node == null ? new MatchNoDocsQuery() : new TermQuery(new Term("nodeId", String.valueOf(node.getNodeId())));
        }
        if (field.equals("text")) {
            try {
                // The value is parsed as Lucene syntax with the index analyzer, so "invoice OR
                // receipt" searches for either word.
                return new QueryParser("text", IndexingServiceImpl.ANALYZER).parse(value.toString());
            } catch (ParseException e) {
                throw new IllegalArgumentException("Invalid text search: " + value, e);
            }
        }
        String term = IndexingServiceImpl.term(field, value);
        // Wildcards are checked after term conversion: "INV%" becomes "inv%" and then the wildcard
        // query "inv*".
        if (term.contains("*") || term.contains("%")) {
            return new WildcardQuery(new Term(field, term.replace('%', '*')));
        }
        return new TermQuery(new Term(field, term));
    }
}
