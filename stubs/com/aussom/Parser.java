// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom;

import com.aussom.ast.*;
import com.aussom.types.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Hand-written lexer and recursive-descent parser for one script file. */
class Parser {
    /** A token: kind is I (identifier/keyword), N (int), D (double), S (string), O (operator) or E (end). */
    private static final class Tok {
        final char kind; final String text; final int line; final String doc;
        Tok(char kind, String text, int line, String doc) { this.kind = kind; this.text = text; this.line = line; this.doc = doc; }
    }

    private static final Set<String> TYPES = Set.of("bool", "int", "double", "string", "list", "map", "object", "callback");
    private static final String[] OPS = { "::", "==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=", "-=" };

    final String file;
    private final List<Tok> toks = new ArrayList<>();
    private int p = 0;
    final List<String> includes = new ArrayList<>();
    final List<astClass> classes = new ArrayList<>();

    Parser(String file, String src) throws aussomException {
        this.file = file;
        lex(src);
    }

    private aussomException err(int line, String msg) { return new aussomException(file + ":" + line + ": " + msg); }

    private void lex(String s) throws aussomException {
        int i = 0, line = 1, n = s.length();
        String doc = null;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\n') { line++; i++; continue; }
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') { while (i < n && s.charAt(i) != '\n') i++; continue; }
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                int e = s.indexOf("*/", i + 2);
                if (e < 0) throw err(line, "unterminated comment");
                String body = s.substring(i + 2, e);
                if (body.startsWith("*") && !body.equals("*")) doc = body.substring(1);
                for (int k = i; k < e; k++) if (s.charAt(k) == '\n') line++;
                i = e + 2;
                continue;
            }
            int start = i;
            if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
                toks.add(new Tok('I', s.substring(start, i), line, doc));
            } else if (Character.isDigit(c)) {
                while (i < n && Character.isDigit(s.charAt(i))) i++;
                boolean dbl = i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1));
                if (dbl) { i++; while (i < n && Character.isDigit(s.charAt(i))) i++; }
                toks.add(new Tok(dbl ? 'D' : 'N', s.substring(start, i), line, doc));
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                int sl = line;
                i++;
                while (true) {
                    if (i >= n) throw err(sl, "unterminated string");
                    char ch = s.charAt(i++);
                    if (ch == c) break;
                    if (ch == '\n') line++;
                    if (ch == '\\' && i < n) {
                        char e = s.charAt(i++);
                        sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                    } else sb.append(ch);
                }
                toks.add(new Tok('S', sb.toString(), sl, doc));
            } else {
                String op = String.valueOf(c);
                for (String o : OPS) if (s.startsWith(o, i)) { op = o; break; }
                if (op.length() == 1 && "(){}[];,.:=+-*/%<>!@".indexOf(c) < 0) throw err(line, "unexpected character '" + c + "'");
                i += op.length();
                toks.add(new Tok('O', op, line, doc));
            }
            doc = null;
        }
        toks.add(new Tok('E', "end of file", line, null));
    }

    // ---- token helpers ----

    private Tok peek() { return toks.get(p); }
    private Tok peek(int k) { return toks.get(Math.min(p + k, toks.size() - 1)); }
    private boolean is(String t) { Tok k = peek(); return k.kind != 'S' && k.kind != 'E' && k.text.equals(t); }
    private boolean isAt(int k, String t) { Tok x = peek(k); return x.kind != 'S' && x.kind != 'E' && x.text.equals(t); }
    private boolean accept(String t) { if (is(t)) { p++; return true; } return false; }
    private Tok next() { return toks.get(p++); }

    private Tok expect(String t) throws aussomException {
        if (!is(t)) throw err(p > 0 ? toks.get(p - 1).line : peek().line, "expecting '" + t + "' but found '" + peek().text + "'");
        return next();
    }

    private String ident() throws aussomException {
        if (peek().kind != 'I') throw err(peek().line, "expecting identifier but found '" + peek().text + "'");
        return next().text;
    }

    private astNode node(String k, int line) { return new astNode(k, file, line); }

    // ---- declarations ----

    void parse() throws aussomException {
        while (is("include")) {
            next();
            do {
                StringBuilder name = new StringBuilder(peek().kind == 'S' ? next().text : ident());
                while (accept(".")) name.append('.').append(peek().kind == 'I' ? ident() : next().text);
                String n = name.toString();
                includes.add(n.endsWith(".aus") ? n : n + ".aus");
            } while (accept(","));
            expect(";");
        }
        while (peek().kind != 'E') classes.add(parseClass());
    }

    private List<astAnnotation> annotations() throws aussomException {
        List<astAnnotation> r = new ArrayList<>();
        while (accept("@")) {
            astAnnotation a = new astAnnotation(ident());
            if (accept("(")) {
                while (!is(")")) {
                    String k = ident();
                    expect("=");
                    Tok v = next();
                    if (v.kind == 'E' || v.kind == 'O') throw err(v.line, "expecting annotation value but found '" + v.text + "'");
                    a.addArg(k, v.text);
                    if (!accept(",")) break;
                }
                expect(")");
            }
            r.add(a);
        }
        return r;
    }

    private astClass parseClass() throws aussomException {
        Tok first = peek();
        List<astAnnotation> anns = annotations();
        boolean st = false, ext = false;
        String doc = first.doc != null ? first.doc : peek().doc;
        while (is("static") || is("extern")) { if (next().text.equals("static")) st = true; else ext = true; }
        Tok ct = expect("class");
        astClass c = new astClass(ident(), file, ct.line);
        c.isStatic = st; c.extern = ext;
        c.getAnnotations().addAll(anns);
        if (doc != null) c.setDocNode(new astAussomDoc(doc));
        if (accept(":")) {
            do {
                StringBuilder n = new StringBuilder(ident());
                while (accept(".")) n.append('.').append(ident());
                if (ext && c.externClassName == null) c.externClassName = n.toString();
                else c.parents.add(n.toString());
            } while (accept(","));
        }
        expect("{");
        while (!accept("}")) parseMember(c);
        return c;
    }

    private void parseMember(astClass c) throws aussomException {
        Tok first = peek();
        List<astAnnotation> anns = annotations();
        Tok at = peek();
        AccessType acc;
        if (accept("public")) acc = AccessType.aPublic;
        else if (accept("private")) acc = AccessType.aPrivate;
        else if (accept("protected")) acc = AccessType.aProtected;
        else throw err(at.line, "expecting 'public', 'private' or 'protected' but found '" + at.text + "'");
        boolean ext = accept("extern");
        int line = peek().line;
        String name = ident();
        astNode m;
        if (ext || is("(")) {
            astFunctDef f = new astFunctDef(name, acc, ext, file, line);
            f.owner = c;
            expect("(");
            while (!is(")")) {
                String type = null;
                if (peek().kind == 'I' && peek(1).kind == 'I' && TYPES.contains(peek().text)) type = next().text;
                String pn = ident();
                f.params.add(new astFunctDef.Param(type, pn, accept("=") ? expr() : null));
                if (!accept(",")) break;
            }
            expect(")");
            if (ext) expect(";"); else f.body = block();
            c.functions.add(f);
            m = f;
        } else {
            m = node("field", line);
            m.s = name;
            m.access = acc;
            if (accept("=")) m.a = expr();
            expect(";");
            c.members.put(name, m);
        }
        m.getAnnotations().addAll(anns);
        String doc = first.doc != null ? first.doc : at.doc;
        if (doc != null) m.setDocNode(new astAussomDoc(doc));
    }

    // ---- statements ----

    private astNode block() throws aussomException {
        astNode b = node("block", expect("{").line);
        b.l = new ArrayList<>();
        while (!accept("}")) {
            if (peek().kind == 'E') throw err(peek().line, "expecting '}' but found end of file");
            b.l.add(stmt());
        }
        return b;
    }

    /** Parses one statement (also used for evalInFrame). */
    astNode stmt() throws aussomException {
        Tok t = peek();
        int line = t.line;
        astNode n;
        if (is("{")) return block();
        if (accept("return")) { n = node("return", line); if (!is(";")) n.a = expr(); expect(";"); return n; }
        if (accept("break")) { expect(";"); return node("break", line); }
        if (accept("throw")) { n = node("throw", line); n.a = expr(); expect(";"); return n; }
        if (accept("if")) {
            n = node("if", line);
            expect("("); n.a = expr(); expect(")");
            n.b = stmt();
            if (accept("else")) n.c = stmt();
            return n;
        }
        if (accept("while")) { n = node("while", line); expect("("); n.a = expr(); expect(")"); n.b = stmt(); return n; }
        if (accept("for")) {
            expect("(");
            if (peek().kind == 'I' && isAt(1, ":")) {
                n = node("foreach", line);
                n.s = ident(); expect(":"); n.a = expr(); expect(")");
                n.b = stmt();
                return n;
            }
            n = node("for", line);
            if (!is(";")) n.a = simple();
            expect(";");
            if (!is(";")) n.b = expr();
            expect(";");
            if (!is(")")) n.c = simple();
            expect(")");
            n.d = stmt();
            return n;
        }
        if (accept("try")) {
            n = node("try", line);
            n.a = block();
            expect("catch"); expect("("); n.s = ident(); expect(")");
            n.b = block();
            return n;
        }
        n = simple();
        expect(";");
        return n;
    }

    /** Assignment, ++/-- or a bare expression. */
    private astNode simple() throws aussomException {
        int line = peek().line;
        astNode e = expr();
        if (is("=") || is("+=") || is("-=") || is("++") || is("--")) {
            if (!(e.k.equals("id") || e.k.equals("dot") || e.k.equals("idx")))
                throw err(line, "invalid assignment target");
            astNode n = node("assign", line);
            n.s = next().text;
            n.a = e;
            if (n.s.length() == 1 || n.s.endsWith("=")) n.b = expr();
            return n;
        }
        astNode n = node("expr", line);
        n.a = e;
        return n;
    }

    // ---- expressions ----

    astNode expr() throws aussomException { return binary(0); }

    private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=" }, { "<", "<=", ">", ">=" }, { "+", "-" }, { "*", "/", "%" } };

    private astNode binary(int lvl) throws aussomException {
        if (lvl == LEVELS.length) return unary();
        astNode l = binary(lvl + 1);
        while (true) {
            String op = null;
            for (String o : LEVELS[lvl]) if (peek().kind == 'O' && peek().text.equals(o)) op = o;
            if (op == null) return l;
            astNode n = node(op.equals("||") ? "or" : op.equals("&&") ? "and" : "bin", next().line);
            n.s = op; n.a = l; n.b = binary(lvl + 1);
            l = n;
        }
    }

    private astNode unary() throws aussomException {
        int line = peek().line;
        if (accept("!")) { astNode n = node("not", line); n.a = unary(); return n; }
        if (accept("-")) {
            astNode a = unary();
            if (a.k.equals("lit") && a.v instanceof AussomInt i) { a.v = new AussomInt(-i.getValue()); return a; }
            if (a.k.equals("lit") && a.v instanceof AussomDouble d) { a.v = new AussomDouble(-d.getValue()); return a; }
            astNode n = node("neg", line); n.a = a; return n;
        }
        return postfix();
    }

    private List<astNode> args() throws aussomException {
        expect("(");
        List<astNode> r = new ArrayList<>();
        while (!is(")")) { r.add(expr()); if (!accept(",")) break; }
        expect(")");
        return r;
    }

    private astNode postfix() throws aussomException {
        astNode e = primary();
        while (true) {
            int line = peek().line;
            if (accept(".")) {
                astNode n = node("dot", line);
                n.a = e; n.s = ident();
                if (is("(")) { n.k = "mcall"; n.l = args(); }
                e = n;
            } else if (accept("[")) {
                astNode n = node("idx", line);
                n.a = e; n.b = expr();
                expect("]");
                e = n;
            } else return e;
        }
    }

    private astNode primary() throws aussomException {
        Tok t = next();
        astNode n = node("lit", t.line);
        switch (t.kind) {
            case 'N':
                try { n.v = new AussomInt(Long.parseLong(t.text)); } catch (NumberFormatException e) { throw err(t.line, "number too large '" + t.text + "'"); }
                return n;
            case 'D': n.v = new AussomDouble(Double.parseDouble(t.text)); return n;
            case 'S': n.v = new AussomString(t.text); return n;
            case 'I':
                switch (t.text) {
                    case "true": n.v = new AussomBool(true); return n;
                    case "false": n.v = new AussomBool(false); return n;
                    case "null": n.v = new AussomNull(); return n;
                    case "this": n.k = "this"; return n;
                    case "new": n.k = "new"; n.s = ident(); n.l = args(); return n;
                    default:
                        n.s = t.text;
                        if (is("(")) { n.k = "call"; n.l = args(); } else n.k = "id";
                        return n;
                }
            case 'O':
                switch (t.text) {
                    case "(": n = expr(); expect(")"); return n;
                    case "::": n.k = "cb"; n.s = ident(); return n;
                    case "[":
                        n.k = "list"; n.l = new ArrayList<>();
                        while (!is("]")) { n.l.add(expr()); if (!accept(",")) break; }
                        expect("]");
                        return n;
                    case "{":
                        n.k = "map"; n.l = new ArrayList<>();
                        while (!is("}")) {
                            astNode pr = node("pair", peek().line);
                            Tok k = next();
                            if (k.kind != 'S' && k.kind != 'I') throw err(k.line, "expecting map key but found '" + k.text + "'");
                            pr.s = k.text;
                            expect(":");
                            pr.a = expr();
                            n.l.add(pr);
                            if (!accept(",")) break;
                        }
                        expect("}");
                        return n;
                    default: break;
                }
            default:
                throw err(t.line, "unexpected '" + t.text + "'");
        }
    }

    /** True when every token has been read. */
    boolean atEnd() { return peek().kind == 'E'; }
}
