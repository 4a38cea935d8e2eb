package com.vaadin.checkstyle;

import com.puppycrawl.tools.checkstyle.api.AbstractCheck;
import com.puppycrawl.tools.checkstyle.api.DetailAST;
import com.puppycrawl.tools.checkstyle.api.TokenTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Flags API calls that pass JavaScript or event data as strings, which does
 * not work with a strict Content-Security-Policy (CSP).
 * <p>
 * In its default CSP mode ({@code cspMode=off}), the check does nothing. It
 * only reports violations when {@code cspMode} is {@code strict}, and never
 * for files under {@code /src/test/} or {@code -integration-tests/}:
 *
 * <pre>
 * {@code
 * <module name="StringJavaScript">
 *   <property name="cspMode" value="strict"/>
 * </module>
 * }
 * </pre>
 *
 * <h3>Flagged calls</h3>
 *
 * <p>
 * <ul>
 * <li>{@code executeJs()} with an argument that is not a class literal</li>
 * <li>{@code addDynamicImport()}</li>
 * <li>{@code JsFunction.of()}</li>
 * <li>{@code LitRenderer.of()} with a string expression</li>
 * <li>{@code addEventData()} with an argument that is neither a class literal
 * nor declared event data</li>
 * <li>{@code addEventDataElement()} with an argument</li>
 * <li>{@code setFilter()} with a non-{@code null} argument on a listener
 * registration</li>
 * </ul>
 */
public class StringJavaScriptCheck extends AbstractCheck {

    public static final String MSG_KEY = "string.javascript.call";
    public static final String EVENT_DATA_MSG_KEY = "string.eventdata.call";
    public static final String FILTER_MSG_KEY = "string.filter.call";

    private enum Kind {
        STRING, EVENT_DATA, SNIPPETS, REGISTRATION, OTHER
    }

    private String cspMode = "off";
    private boolean skipFile;

    /**
     * Maps a scope node to the names declared directly in it, each mapped to its declaration node.
     */
    private final Map<DetailAST, Map<String, DetailAST>> scopes = new HashMap<>();
    private final Map<String, DetailAST> classBodies = new HashMap<>();
    private final Map<DetailAST, Kind> kinds = new HashMap<>();
    private final List<DetailAST> calls = new ArrayList<>();

    public void setCspMode(String cspMode) {
        this.cspMode = cspMode;
    }

    @Override
    public int[] getDefaultTokens() {
        return new int[] { TokenTypes.METHOD_CALL, TokenTypes.VARIABLE_DEF,
                TokenTypes.PARAMETER_DEF };
    }

    @Override
    public int[] getAcceptableTokens() {
        return getDefaultTokens();
    }

    @Override
    public int[] getRequiredTokens() {
        // Required tokens equal the defaults, so a configuration cannot drop the declaration
        // tokens that references are resolved against.
        return getDefaultTokens();
    }

    @Override
    public void beginTree(DetailAST rootAst) {
        String path = getFilePath().replace('\\', '/');
        // Any cspMode other than "strict" (case ignored) disables the check. Backslashes are
        // turned into slashes so the test-path patterns also match Windows paths.
        skipFile = !"strict".equalsIgnoreCase(cspMode)
                || path.contains("/src/test/")
                || path.contains("-integration-tests/");

        // The same check instance handles every file, so state keyed by nodes of the previous tree
        // is dropped here.
        scopes.clear();
        classBodies.clear();
        kinds.clear();
        calls.clear();
    }

    @Override
    public void visitToken(DetailAST ast) {
        if (skipFile) {
            return;
        }
        if (ast.getType() != TokenTypes.METHOD_CALL) {
            declare(ast);
        } else {
            calls.add(ast);
        }
    }

    /**
     * Registers a variable or parameter declaration under its name in the
     * nearest enclosing scope.
     */
    private void declare(DetailAST declaration) {
        DetailAST scope = declaration.getParent();

        while (scope != null && !SCOPES.contains(scope.getType())) {
            scope = scope.getParent();
        }
        // A declaration outside every listed scope is not registered.
        if (scope == null) {
            return;
        }

        String name = declaration.findFirstToken(TokenTypes.IDENT).getText();
        // Within one scope node the first declaration of a name is kept, and a later one with the
        // same name does not replace it.
        scopes.computeIfAbsent(scope, key -> new HashMap<>()).putIfAbsent(name,
                declaration);

        // Store the body of named classes by name, for access from
        // elsewhere, like another (here: anonymous) class.
        // Only fields reach an OBJBLOCK scope, so a class is recorded here only once it has a
        // field. Entries are keyed by simple name, and the first class with a given name wins.
        DetailAST classDef = scope.getParent();
        if (scope.getType() == TokenTypes.OBJBLOCK && classDef != null
                && CLASSES.contains(classDef.getType())) {
            String className = classDef.findFirstToken(TokenTypes.IDENT)
                    .getText();
            classBodies.putIfAbsent(className, scope);
        }
    }

    @Override
    public void finishTree(DetailAST rootAst) {
        if (!skipFile) {
            // Calls are checked only here, after the whole tree is visited, because a field or
            // variable may be declared below the call that uses it. Checking in visitToken would
            // miss those later declarations.
            calls.forEach(this::checkCall);
        }
    }

    /** Checks the method call using all the other registered helper methods. */
    private void checkCall(DetailAST call) {
        String name = methodName(call);
        // A call whose target does not end in a plain identifier has no name and is never flagged.
        String messageKey = name == null ? null
                : messageKey(call, name, firstArgument(call));
        if (messageKey != null) {
            String receiver = receiverName(call);
            // For getElement().executeJs("...") the message argument is
            // "getElement(...).executeJs". A call without a receiver uses the bare name.
            log(call, messageKey, receiver == null ? name : receiver + "." + name);
        }
    }

    /**
     * Returns the key of the violation message to create, or {@code null} if
     * this method call does not violate a strict CSP mode somehow.
     */
    private String messageKey(DetailAST call, String name,
            DetailAST firstArgument) {
        boolean violation;

        switch (name) {
        case "executeJs":
            // Explicit JavaScript, unless given as a class literal.
            violation = firstArgument != null && !isClassLiteral(firstArgument);
            break;
        case "addDynamicImport":
            // Explicit JavaScript.
            violation = true;
            break;
        case "of":
            // JsFunction explicit JavaScript.
            // LitRenderer template, which may have scripts.
            violation = isCalledOn(call, "JsFunction") || isCalledOn(call,
                    "LitRenderer") && firstArgument != null
                            && isString(firstArgument);
            break;
        case "addEventData":
            // Class literals and declared event data are allowed.
            violation = firstArgument != null
                    && !isClassLiteral(firstArgument)
                    && !isDeclaredEventData(firstArgument);
            break;
        case "addEventDataElement":
            violation = firstArgument != null;
            break;
        case "setFilter":
            violation = firstArgument != null
                    // Setting a null filter need not break anything.
                    && unwrap(firstArgument).getType() != TokenTypes.LITERAL_NULL
                    // Only filters set on a listener registration count.
                    && call.getFirstChild().getType() == TokenTypes.DOT
                    && isListenerRegistration(
                            call.getFirstChild().getFirstChild());
            break;
        default:
            violation = false;
        }

        if (!violation) {
            return null;
        }

        // setFilter gets its own key. The prefix test below sends both addEventData and
        // addEventDataElement to EVENT_DATA_MSG_KEY, and every other flagged call to MSG_KEY.
        if ("setFilter".equals(name)) {
            return FILTER_MSG_KEY;
        }

        return name.startsWith("addEventData") ? EVENT_DATA_MSG_KEY : MSG_KEY;
    }

    /**
     * Tells whether the given expression represents the result of an
     * {@code addEventListener} call, following chained calls back to their
     * receiver or to a declared variable.
     */
    private boolean isListenerRegistration(DetailAST expression) {
        DetailAST node = unwrap(expression);
        // Follows chained calls back to their start. For el.addEventListener("click",
        // l).addEventData(d).setFilter(f), the receiver addEventData(...) leads on to
        // addEventListener, so the result is true.
        while (node.getType() == TokenTypes.METHOD_CALL) {
            if ("addEventListener".equals(methodName(node))) {
                return true;
            }
            // Trace it back to a variable, if possible.
            DetailAST baseExpression = node.getFirstChild();
            if (baseExpression.getType() != TokenTypes.DOT) {
                return false;
            }
            node = baseExpression.getFirstChild();
        }
        // The chain ended in a name or field access, which counts only if it was declared as, or
        // initialized from, a registration.
        return kindOfReference(node) == Kind.REGISTRATION;
    }

    /**
     * Tells whether the expression is a String expression, not e.g. an int. May
     * trace an identifier or field reference to its declaration.
     */
    private boolean isString(DetailAST expression) {
        DetailAST node = unwrap(expression);
        switch (node.getType()) {
        case TokenTypes.STRING_LITERAL:
        case TokenTypes.PLUS:
        case TokenTypes.TEXT_BLOCK_LITERAL_BEGIN:
            // String literal, concatenation or text block.
            return true;
        default:
            return kindOfReference(node) == Kind.STRING;
        }
    }

    /**
     * Tells whether the expression refers to a declared {@code DomEventData}
     * variable, or is a call on {@code JsSnippets.of(...)} or on a variable
     * holding its result.
     */
    private boolean isDeclaredEventData(DetailAST expression) {
        DetailAST node = unwrap(expression);
        if (node.getType() != TokenTypes.METHOD_CALL) {
            return kindOfReference(node) == Kind.EVENT_DATA;
        }
        // A call without a receiver, such as a local helper(), is never accepted as event data.
        if (node.getFirstChild().getType() != TokenTypes.DOT) {
            return false;
        }
        DetailAST receiver = node.getFirstChild().getFirstChild();
        // Accepts both JsSnippets.of(...).x() and s.x(), where s was initialized from
        // JsSnippets.of(...).
        return isJsSnippetsOf(receiver)
                || kindOfReference(receiver) == Kind.SNIPPETS;
    }

    /**
     * Gets the kind of the declaration an identifier or field reference points
     * to, or {@code null} if no declaration is found.
     */
    private Kind kindOfReference(DetailAST expression) {
        DetailAST node = unwrap(expression);
        DetailAST declaration = switch (node.getType()) {
        case TokenTypes.IDENT -> declarationInScope(node, node.getText());
        case TokenTypes.DOT -> fieldDeclaration(node);
        default -> null;
        };
        return declaration == null ? null : kindOf(declaration);
    }

    /**
     * Finds the nearest declaration of a variable or parameter with the given
     * name in the scopes enclosing the node.
     *
     * @param node
     *            node to start the search from
     * @param name
     *            name
     * @return declaration node, or {@code null} if none is found
     */
    private DetailAST declarationInScope(DetailAST node, String name) {
        // Starts at the parent and climbs every ancestor, so the innermost scope declaring the
        // name shadows outer ones. Lookup is by name only, so a declaration placed later in the
        // same scope also matches.
        DetailAST scope = node.getParent();
        while (scope != null) {
            Map<String, DetailAST> declarations = scopes.get(scope);
            if (declarations != null && declarations.containsKey(name)) {
                return declarations.get(name);
            }
            scope = scope.getParent();
        }
        return null;
    }

    /**
     * Finds the field declaration node (or null) of {@code this.name},
     * {@code X.this.name} or {@code X.name}.
     */
    private DetailAST fieldDeclaration(DetailAST dot) {
        DetailAST name = dot.getLastChild();
        if (name.getType() != TokenTypes.IDENT) {
            return null;
        }
        DetailAST classBody = classBody(dot, dot.getFirstChild());
        Map<String, DetailAST> fields = classBody == null ? null
                : scopes.get(classBody);
        return fields == null ? null : fields.get(name.getText());
    }

    /**
     * Gets the body of the class pointed to by an explicit {@code this},
     * {@code X.this} or a class name {@code X} that is not shadowed by a
     * variable.
     *
     * @param node
     *            Dot node
     * @param qualifier
     *            qualifier
     * @return class body node
     */
    private DetailAST classBody(DetailAST node, DetailAST qualifier) {
        // Resolves to the nearest enclosing class body, which inside an anonymous class is that
        // anonymous body, not the outer class.
        if (qualifier.getType() == TokenTypes.LITERAL_THIS) {
            DetailAST body = node.getParent();
            while (body != null && body.getType() != TokenTypes.OBJBLOCK) {
                body = body.getParent();
            }
            return body;
        }
        DetailAST className = qualifier;
        // X.this is reduced to X, so it resolves like a plain class name.
        if (className.getType() == TokenTypes.DOT
                && className.getLastChild().getType() == TokenTypes.LITERAL_THIS) {
            className = className.getFirstChild();
        }
        // A name that is also a variable in scope refers to that variable, so it is not taken as a
        // class.
        if (className.getType() != TokenTypes.IDENT
                || declarationInScope(className, className.getText()) != null) {
            return null;
        }
        return classBodies.get(className.getText());
    }

    private Kind kindOf(DetailAST declaration) {
        Kind known = kinds.get(declaration);
        if (known != null) {
            return known;
        }
        // Guards against endless recursion on cyclic declarations.
        kinds.put(declaration, Kind.OTHER);
        known = declaredKind(declaration);
        kinds.put(declaration, known);
        return known;
    }

    /**
     * Gets the kind of a declaration from its declared type ({@code String},
     * {@code DomEventData}, {@code DomListenerRegistration}) or else from its
     * initializer ({@code JsSnippets.of(...)} or an
     * {@code addEventListener(...)} call).
     */
    private Kind declaredKind(DetailAST declaration) {
        // A declaration typed var, or with any type not listed here, falls through to its
        // initializer.
        DetailAST typeNode = declaration.findFirstToken(TokenTypes.TYPE);
        String type = typeName(typeNode);
        if ("String".equals(type)) {
            return Kind.STRING;
        }
        if ("DomEventData".equals(type)) {
            return Kind.EVENT_DATA;
        }
        if ("DomListenerRegistration".equals(type)) {
            return Kind.REGISTRATION;
        }

        DetailAST initializer = declaration.findFirstToken(TokenTypes.ASSIGN);
        if (initializer == null || initializer.getFirstChild() == null) {
            return Kind.OTHER;
        }
        DetailAST value = unwrap(initializer.getFirstChild());
        if (isJsSnippetsOf(value)) {
            return Kind.SNIPPETS;
        }
        if (isListenerRegistration(value)) {
            return Kind.REGISTRATION;
        }

        return Kind.OTHER;
    }

    private static boolean isJsSnippetsOf(DetailAST node) {
        return node.getType() == TokenTypes.METHOD_CALL
                && "of".equals(methodName(node))
                && isCalledOn(node, "JsSnippets");
    }

    private static String typeName(DetailAST type) {
        // A qualified type such as a.b.DomEventData is reduced to its last name, so only simple
        // names are compared.
        DetailAST name = type == null ? null : type.getFirstChild();
        if (name != null && name.getType() == TokenTypes.DOT) {
            name = name.getLastChild();
        }
        return name == null ? null : name.getText();
    }

    private static DetailAST unwrap(DetailAST expression) {
        DetailAST node = expression;
        // Only EXPR wrappers are stripped.
        while (node.getType() == TokenTypes.EXPR) {
            node = node.getFirstChild();
        }
        return node;
    }

    private static boolean isClassLiteral(DetailAST expression) {
        DetailAST node = unwrap(expression);
        return node.getType() == TokenTypes.DOT
                && node.getLastChild().getType() == TokenTypes.LITERAL_CLASS;
    }

    private static DetailAST firstArgument(DetailAST call) {
        DetailAST arguments = call.findFirstToken(TokenTypes.ELIST);
        return arguments == null ? null : arguments.getFirstChild();
    }

    private static String methodName(DetailAST call) {
        DetailAST target = call.getFirstChild();
        if (target.getType() == TokenTypes.IDENT) {
            return target.getText();
        }
        if (target.getType() == TokenTypes.DOT) {
            DetailAST last = target.getLastChild();
            return last.getType() == TokenTypes.IDENT ? last.getText() : null;
        }
        return null;
    }

    private static boolean isCalledOn(DetailAST call, String receiver) {
        return receiver.equals(receiverName(call));
    }

    private static String receiverName(DetailAST call) {
        DetailAST target = call.getFirstChild();
        if (target.getType() != TokenTypes.DOT) {
            return null;
        }
        DetailAST receiver = target.getFirstChild();
        return switch (receiver.getType()) {
        // For a.b.executeJs(...) the receiver name is "b". A method-call receiver becomes its name
        // plus "(...)".
        case TokenTypes.DOT -> receiver.getLastChild().getText();
        case TokenTypes.METHOD_CALL -> methodName(receiver) + "(...)";
        default -> receiver.getText();
        };

    }

    /**
     * OBJBLOCK holds fields, METHOD_DEF and CTOR_DEF hold parameters, LITERAL_FOR holds loop
     * variables and LITERAL_CATCH holds the caught exception.
     */
    private static final Set<Integer> SCOPES = Set.of(TokenTypes.SLIST,
            TokenTypes.OBJBLOCK, TokenTypes.METHOD_DEF, TokenTypes.CTOR_DEF,
            TokenTypes.COMPACT_CTOR_DEF, TokenTypes.LAMBDA,
            TokenTypes.LITERAL_FOR, TokenTypes.LITERAL_TRY,
            TokenTypes.LITERAL_CATCH);

    private static final Set<Integer> CLASSES = Set.of(
            TokenTypes.CLASS_DEF, TokenTypes.INTERFACE_DEF,
            TokenTypes.ENUM_DEF, TokenTypes.RECORD_DEF);
}
