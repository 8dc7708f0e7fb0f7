/*
 * Stand-in for the platform's ORM filter: property, comparison and value, joined with and/or
 * (evaluated left to right). Numbers compare by value, a reference by its id; a null field compares
 * as the zero of the other side's type, as a database column default would.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The property paths of this filter and its nested ones. */
    public List<String> getProperties() {
        List<String> props = new ArrayList<>();
        props.add(property);
        for (Object[] nest : nests) {
            props.addAll(((QFilter) nest[1]).getProperties());
        }
        return props;
    }

    /** Whether a row passes, reading field values through the resolver. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(Object field) {
        switch (cp) {
            case "=":
                return compare(field, value) == 0;
            case "<>":
            case "!=":
                return compare(field, value) != 0;
            case "<":
                return compare(field, value) < 0;
            case "<=":
                return compare(field, value) <= 0;
            case ">":
                return compare(field, value) > 0;
            case ">=":
                return compare(field, value) >= 0;
            case "in":
                return in(field);
            case "not in":
                return !in(field);
            case "like":
                return field != null && likePattern(String.valueOf(value)).matcher(field.toString()).matches();
            // Comparisons other than those listed above, such as "is null" or "not like", throw
            // here, whereas the platform's QFilter accepts them.
            default:
                throw new IllegalArgumentException("unsupported comparison: " + cp);
        }
    }

    private boolean in(Object field) {
        for (Object v : values(value)) {
            if (compare(field, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static Pattern likePattern(String like) {
        StringBuilder sb = new StringBuilder();
        for (char c : like.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    /** Compares a field value with a filter value; a null compares as the other side's zero. */
    public static int compare(Object a, Object b) {
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            return -compare(b, null);
        }
        if (b == null) {
            b = a instanceof Number ? BigDecimal.ZERO : a instanceof Boolean ? Boolean.FALSE : a instanceof Date ? null : "";
            if (b == null) {
                return 1;
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal na = toNumber(a);
        BigDecimal nb = toNumber(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ')
                .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
