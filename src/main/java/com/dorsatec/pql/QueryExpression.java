package com.dorsatec.pql;

import com.dorsatec.data.party.User;
import com.dorsatec.index.QueryService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * An operand that is a sub query, as in "docId IN (SELECT linkedDoc FROM Invoices WHERE ...)": its values are those
 * of the first selected column of the matching documents.
 */
public class QueryExpression {

    private final Query query;

    QueryExpression(Query query) {
        this.query = query;
    }

    /** Runs the sub query as the current user; a document without a value in the column gives none. */
    public List<Object> values() {
        QueryService service = Kernel.get(QueryService.class);
        String column = query.getSelectors().isEmpty() ? "docId" : query.getSelectors().get(0).getName();
        com.dorsatec.index.Query<List> q = service.parse(query.getQueryString());
        q.user(Kernel.safeGet(User.class)).start(0).limit(Integer.MAX_VALUE);
        q.format(new ListOutputFormat(String.class, Utils.toList(column)));
        List<Object> values = new ArrayList<>(service.execute(q).getData());
        values.removeIf(Utils::isEmpty);
        return values;
    }

    @Override
    public String toString() {
        return "(" + query.getQueryString() + ")";
    }
}
