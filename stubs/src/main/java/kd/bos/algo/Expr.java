/*
 * Stand-in for the platform's DataSet engine: the expression parser behind select, filter,
 * addField, sum and the ORM's select list. A small recursive-descent parser over numbers, 'text',
 * null, true/false, field names, + - * /, comparisons, is [not] null, [not] in, like, and/or/not,
 * parentheses and case when. Comparisons with a null value are false, except null tests.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

public class Expr {

    private static final String[] KEYWORDS = {"and", "or", "not", "in", "like", "is", "null", "true",
            "false", "case", "when", "then", "else", "end", "as"};

    /** Node kind: lit, field, neg, an operator text, in, notin, like, notlike, isnull, notnull, case. */
    private final String op;
    private final Object value;
    private final List<Expr> args;

    private Expr(String op, Object value, List<Expr> args) {
        this.op = op;
        this.value = value;
        this.args = args;
    }

    public static Expr parse(String text) {
        Parser p = new Parser(tokenize(text));
        Expr e = p.or();
        if (p.pos < p.toks.size()) {
            throw new IllegalArgumentException("Unexpected '" + p.toks.get(p.pos).text + "' in: " + text);
        }
        return e;
    }

    /** Splits a select list into {exprText, alias}; without an alias the alias is the text itself. */
    public static List<String[]> splitSelectList(String list) {
        List<String[]> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i <= list.length(); i++) {
            char c = i < list.length() ? list.charAt(i) : ',';
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                String item = list.substring(start, i).trim();
                if (!item.isEmpty()) {
                    items.add(splitAlias(item));
                }
                start = i + 1;
            }
        }
        return items;
    }

    private static String[] splitAlias(String item) {
        List<Tok> toks = tokenize(item);
        int n = toks.size();
        if (n >= 2 && toks.get(n - 1).isName()) {
            Tok prev = toks.get(n - 2);
            if (prev.is("as")) {
                return new String[]{item.substring(0, prev.pos).trim(), toks.get(n - 1).text};
            }
            if (prev.type == 'N' || prev.type == 'S' || prev.isName() || prev.is(")") || prev.is("null")
                    || prev.is("true") || prev.is("false") || prev.is("end")) {
                return new String[]{item.substring(0, toks.get(n - 1).pos).trim(), toks.get(n - 1).text};
            }
        }
        return new String[]{item, item};
    }

    public Object eval(Function<String, Object> fieldValue) {
        switch (op) {
            case "lit":
                return value;
            case "field":
                return fieldValue.apply((String) value);
            case "neg": {
                Object v = args.get(0).eval(fieldValue);
                if (v == null) {
                    return null;
                }
                if (v instanceof Integer) {
                    return -(Integer) v;
                }
                return v instanceof Long ? (Object) (-(Long) v) : toBigDecimal(v).negate();
            }
            case "and":
                return isTrue(args.get(0).eval(fieldValue)) && isTrue(args.get(1).eval(fieldValue));
            case "or":
                return isTrue(args.get(0).eval(fieldValue)) || isTrue(args.get(1).eval(fieldValue));
            case "not":
                return !isTrue(args.get(0).eval(fieldValue));
            case "isnull":
                return args.get(0).eval(fieldValue) == null;
            case "notnull":
                return args.get(0).eval(fieldValue) != null;
            case "in":
            case "notin": {
                Object v = args.get(0).eval(fieldValue);
                if (v == null) {
                    return false;
                }
                boolean found = false;
                for (int i = 1; i < args.size() && !found; i++) {
                    Object item = args.get(i).eval(fieldValue);
                    found = item != null && compare(v, item) == 0;
                }
                return found == "in".equals(op);
            }
            case "like":
            case "notlike": {
                Object v = args.get(0).eval(fieldValue);
                Object pattern = args.get(1).eval(fieldValue);
                if (v == null || pattern == null) {
                    return false;
                }
                String regex = Pattern.quote(pattern.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v.toString().matches(regex) == "like".equals(op);
            }
            case "case":
                for (int i = 0; i + 1 < args.size(); i += 2) {
                    if (isTrue(args.get(i).eval(fieldValue))) {
                        return args.get(i + 1).eval(fieldValue);
                    }
                }
                return args.size() % 2 == 1 ? args.get(args.size() - 1).eval(fieldValue) : null;
            default:
                return binary(args.get(0).eval(fieldValue), args.get(1).eval(fieldValue));
        }
    }

    private Object binary(Object a, Object b) {
        if ("+-*/".contains(op)) {
            if (a == null || b == null) {
                return null;
            }
            BigDecimal x = toBigDecimal(a);
            BigDecimal y = toBigDecimal(b);
            switch (op) {
                case "+":
                    return x.add(y);
                case "-":
                    return x.subtract(y);
                case "*":
                    return x.multiply(y);
                default:
                    return x.divide(y, MathContext.DECIMAL128);
            }
        }
        boolean eq = "=".equals(op);
        boolean ne = "<>".equals(op) || "!=".equals(op);
        // "x = null" / "x <> null" are null tests; otherwise a null on one side compares false.
        if (args.get(0).isNullLiteral() || args.get(1).isNullLiteral() || (a == null && b == null)) {
            return (eq && a == b) || (ne && a != b);
        }
        if (a == null || b == null) {
            return false;
        }
        int c = compare(a, b);
        switch (op) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                return eq ? c == 0 : c != 0;
        }
    }

    private boolean isNullLiteral() {
        return "lit".equals(op) && value == null;
    }

    private static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(v);
    }

    /** Numbers (and a number with a numeric string) by value, dates by time, others as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Number) {
            return true;
        }
        try {
            new BigDecimal(v.toString().trim());
            return v instanceof String;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    /** A value normalised for grouping and join matching: numbers by value, dates by time. */
    static Object key(Object v) {
        if (v instanceof Number) {
            return toBigDecimal(v).stripTrailingZeros();
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    // ---- tokenizer ----

    private static final class Tok {
        final char type; // N number, S string, I identifier, O operator
        final String text;
        final Object value;
        final int pos;

        Tok(char type, String text, Object value, int pos) {
            this.type = type;
            this.text = text;
            this.value = value;
            this.pos = pos;
        }

        boolean is(String s) {
            return (type == 'I' || type == 'O') && text.equalsIgnoreCase(s);
        }

        boolean isName() {
            if (type != 'I') {
                return false;
            }
            for (String k : KEYWORDS) {
                if (k.equalsIgnoreCase(text)) {
                    return false;
                }
            }
            return true;
        }
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> toks = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= s.length()) {
                        throw new IllegalArgumentException("Unclosed string in: " + s);
                    }
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(s.charAt(i++));
                }
                toks.add(new Tok('S', s.substring(start, i), sb.toString(), start));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                String num = s.substring(start, i);
                toks.add(new Tok('N', num, number(num), start));
            } else if (Character.isLetter(c) || c == '_') {
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                toks.add(new Tok('I', s.substring(start, i), null, start));
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if ("<=".equals(two) || ">=".equals(two) || "<>".equals(two) || "!=".equals(two)) {
                    i += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected character '" + c + "' in: " + s);
                }
                toks.add(new Tok('O', s.substring(start, i), null, start));
            }
        }
        return toks;
    }

    private static Object number(String num) {
        if (num.indexOf('.') >= 0) {
            return new BigDecimal(num);
        }
        BigInteger d = new BigInteger(num);
        if (d.bitLength() < 32) {
            return d.intValue();
        }
        return d.bitLength() < 64 ? (Object) d.longValue() : new BigDecimal(d);
    }

    // ---- parser ----

    private static final class Parser {
        final List<Tok> toks;
        int pos;

        Parser(List<Tok> toks) {
            this.toks = toks;
        }

        boolean accept(String s) {
            if (pos < toks.size() && toks.get(pos).is(s)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String s) {
            if (!accept(s)) {
                throw new IllegalArgumentException("Expected '" + s + "' at token " + pos);
            }
        }

        boolean peek(int ahead, String s) {
            return pos + ahead < toks.size() && toks.get(pos + ahead).is(s);
        }

        Expr or() {
            Expr e = and();
            while (accept("or")) {
                e = node("or", e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (accept("and")) {
                e = node("and", e, not());
            }
            return e;
        }

        Expr not() {
            return accept("not") ? node("not", not()) : comparison();
        }

        Expr comparison() {
            Expr left = additive();
            for (String cmp : new String[]{"<=", ">=", "<>", "!=", "=", "<", ">"}) {
                if (accept(cmp)) {
                    return node(cmp, left, additive());
                }
            }
            if (accept("is")) {
                boolean negated = accept("not");
                expect("null");
                return node(negated ? "notnull" : "isnull", left);
            }
            boolean negated = (peek(0, "not") && (peek(1, "in") || peek(1, "like"))) && accept("not");
            if (accept("like")) {
                return node(negated ? "notlike" : "like", left, additive());
            }
            if (accept("in")) {
                List<Expr> items = new ArrayList<>();
                items.add(left);
                expect("(");
                do {
                    items.add(additive());
                } while (accept(","));
                expect(")");
                return new Expr(negated ? "notin" : "in", null, items);
            }
            return left;
        }

        Expr additive() {
            Expr e = multiplicative();
            while (true) {
                if (accept("+")) {
                    e = node("+", e, multiplicative());
                } else if (accept("-")) {
                    e = node("-", e, multiplicative());
                } else {
                    return e;
                }
            }
        }

        Expr multiplicative() {
            Expr e = unary();
            while (true) {
                if (accept("*")) {
                    e = node("*", e, unary());
                } else if (accept("/")) {
                    e = node("/", e, unary());
                } else {
                    return e;
                }
            }
        }

        Expr unary() {
            if (accept("-")) {
                return node("neg", unary());
            }
            accept("+");
            return primary();
        }

        Expr primary() {
            if (pos >= toks.size()) {
                throw new IllegalArgumentException("Unexpected end of expression");
            }
            Tok t = toks.get(pos++);
            if (t.type == 'N' || t.type == 'S') {
                return new Expr("lit", t.value, null);
            }
            if (t.is("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (t.is("null") || t.is("true") || t.is("false")) {
                return new Expr("lit", t.is("null") ? null : Boolean.valueOf(t.is("true")), null);
            }
            if (t.is("case")) {
                List<Expr> parts = new ArrayList<>();
                while (accept("when")) {
                    parts.add(or());
                    expect("then");
                    parts.add(or());
                }
                if (accept("else")) {
                    parts.add(or());
                }
                expect("end");
                return new Expr("case", null, parts);
            }
            if (t.isName()) {
                return new Expr("field", t.text, null);
            }
            throw new IllegalArgumentException("Unexpected '" + t.text + "'");
        }

        private static Expr node(String op, Expr... args) {
            List<Expr> list = new ArrayList<>();
            for (Expr a : args) {
                list.add(a);
            }
            return new Expr(op.toLowerCase(Locale.ROOT), null, list);
        }
    }
}
