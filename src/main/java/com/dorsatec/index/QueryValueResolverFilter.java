package com.dorsatec.index;

import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ValueResolverFilter;

import java.util.Date;

/**
 * Makes values fit for ${...} interpolation into PQL text, where they stand inside single quotes: a quote is
 * doubled, a date is written as a date-time.
 */
public class QueryValueResolverFilter implements ValueResolverFilter {

    @Override
    public Object filter(Object value) {
        if (value instanceof Date) {
            return DateUtils.getDateTime((Date) value);
        }
        return value.toString().replace("'", "''");
    }
}
