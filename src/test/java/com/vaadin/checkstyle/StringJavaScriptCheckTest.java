package com.vaadin.checkstyle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.puppycrawl.tools.checkstyle.Checker;
import com.puppycrawl.tools.checkstyle.DefaultConfiguration;
import com.puppycrawl.tools.checkstyle.PackageNamesLoader;
import com.puppycrawl.tools.checkstyle.api.AuditEvent;
import com.puppycrawl.tools.checkstyle.api.AuditListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the check as Checkstyle does, through a {@link Checker} configured with
 * the module name {@code StringJavaScript}, on sources written to a temporary
 * folder (sources under {@code /src/test/} would be skipped by the check).
 */
class StringJavaScriptCheckTest {

    /**
     * Each of the three message kinds ends with this suffix, so the helpers at the end of the
     * class add it to every expected message.
     */
    private static final String CSP = ", which does not work with a strict Content-Security-Policy.";

    /**
     * JUnit gives each test a new folder, so write can create paths such as src/test/java without
     * one test affecting another.
     */
    @TempDir
    Path dir;

    @Test
    void buildShipsModuleNameAndMessages() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        assertTrue(PackageNamesLoader.getPackageNames(loader)
                .contains("com.vaadin.checkstyle"));
        ResourceBundle messages = ResourceBundle
                .getBundle("com.vaadin.checkstyle.messages");
        assertTrue(messages.getString(StringJavaScriptCheck.MSG_KEY)
                .contains("JavaScript"));
        assertTrue(messages.getString(StringJavaScriptCheck.EVENT_DATA_MSG_KEY)
                .contains("event data"));
        assertTrue(messages.getString(StringJavaScriptCheck.FILTER_MSG_KEY)
                .contains("event filter"));
    }

    @Test
    void runsInCheckstyleMainOnTheExample() throws Exception {
        // Starts a child JVM with the same Java and class path. The relative example paths only
        // resolve when the working directory is the project root.
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "com.puppycrawl.tools.checkstyle.Main", "-c",
                "example/checkstyle.xml", "example/src")
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8);
        // Main exits with the number of errors found, and View.java has five flagged statements.
        // The full output is the failure message so a mismatch shows what was printed.
        assertEquals(5, process.waitFor(), output);
        // Column 31 is the opening parenthesis: eight spaces, the 12-character receiver, the dot
        // and executeJs fill columns 1 to 30. The receiver's call arguments are shortened to
        // (...).
        assertTrue(output.contains("View.java:9:31: 'getElement(...).executeJs'"
                + " passes JavaScript as a string" + CSP + " [StringJavaScript]"),
                output);
        assertTrue(output.contains("View.java:14:31: 'registration.setFilter'"),
                output);
    }

    @Test
    void reportsStringJavaScript() throws Exception {
        assertEquals(List.of(js(3, "getElement(...).executeJs"),
                js(4, "page.addDynamicImport"), js(5, "JsFunction.of"),
                js(6, "LitRenderer.of")), check("""
                class View {
                    void build() {
                        getElement().executeJs("alert(1)");
                        page.addDynamicImport("import('x')");
                        JsFunction.of("return 1");
                        LitRenderer.of(TEMPLATE);
                    }
                    static final String TEMPLATE = "<b>${item.name}</b>";
                }
                """));
    }

    @Test
    void reportsStringEventData() throws Exception {
        // Both addEventData and addEventDataElement count when given a string, but a DomEventData
        // parameter does not.
        assertEquals(List.of(eventData(3, "el.addEventData"),
                eventData(4, "el.addEventDataElement")), check("""
                class View {
                    void build(DomEventData data) {
                        el.addEventData("event.clientX");
                        el.addEventDataElement(".x");
                        el.addEventData(data);
                    }
                }
                """));
    }

    @Test
    void reportsFiltersOnListenerRegistrationsOnly() throws Exception {
        assertEquals(List.of(filter(3, "addEventListener(...).setFilter")), check("""
                class View {
                    void build() {
                        el.addEventListener("click", e -> { }).setFilter("event.x");
                        grid.setFilter("name");
                    }
                }
                """));
    }

    @Test
    void reportsOnlyInStrictCspMode() throws Exception {
        // An unset cspMode and "warn" both report nothing. "STRICT" reports, just as the lowercase
        // "strict" used elsewhere does.
        File view = write("View.java", "class View { void b() { executeJs(\"x\"); } }");
        assertEquals(List.of(), check(null, view));
        assertEquals(List.of(), check("warn", view));
        assertEquals(List.of("View.java:" + js(1, "executeJs")), check("STRICT", view));
    }

    @Test
    void skipsTestSourcesButChecksTheOtherFiles() throws Exception {
        String source = "class A { void b() { executeJs(\"x\"); } }";
        // Four files with one source go through one run. Only the src/main copy is reported, so
        // test folders written with either slash style and the integration-tests folder are
        // skipped.
        assertEquals(List.of("A.java:" + js(1, "executeJs")), check("strict",
                write("src/test/java/A.java", source),
                write("app-integration-tests/A.java", source),
                write("win\\src\\test\\java\\A.java", source),
                write("src/main/java/A.java", source)));
    }

    @Test
    void allowsExecuteJsWithClassLiteralOrNoArgument() throws Exception {
        // A class literal, an empty argument list and an unrelated method name given a string are
        // not reported.
        assertEquals(List.of(), check("""
                class View {
                    void build() {
                        getElement().executeJs(Script.class);
                        getElement().executeJs();
                        page.other("alert(1)");
                    }
                }
                """));
    }

    @Test
    void resolvesLitRendererTemplatesThroughDeclarations() throws Exception {
        // Reported: concatenation (4), text block (5), a String parameter (7), and the String
        // field reached as this.template (8), View.template (9) and View.this.template (12). Not
        // reported: the local Object template shadowing the field (15), a method call (16), and
        // View.template where View is a parameter (19).
        assertEquals(List.of(js(4, "LitRenderer.of"), js(5, "LitRenderer.of"),
                js(7, "LitRenderer.of"), js(8, "LitRenderer.of"),
                js(9, "LitRenderer.of"), js(12, "LitRenderer.of")), check("""
                class View {
                    void build(String parameter) {
                        Object template = null;
                        LitRenderer.of("<b>" + name + "</b>");
                        LitRenderer.of(\"""
                                <b></b>\""");
                        LitRenderer.of(parameter);
                        LitRenderer.of(this.template);
                        LitRenderer.of(View.template);
                        new Object() {
                            void inner() {
                                LitRenderer.of(View.this.template);
                            }
                        };
                        LitRenderer.of(template);
                        LitRenderer.of(renderer());
                    }
                    void shadow(Object View) {
                        LitRenderer.of(View.template);
                    }
                    String template;
                }
                """));
    }

    @Test
    void allowsDeclaredEventData() throws Exception {
        assertEquals(List.of(eventData(8, "el.addEventData")), check("""
                class View {
                    void build() {
                        var snippets = JsSnippets.of("x");
                        el.addEventData(JsSnippets.of("x").value());
                        el.addEventData(snippets.value());
                        el.addEventData(Data.class);
                        el.addEventDataElement();
                        el.addEventData(helper());
                    }
                }
                """));
    }

    @Test
    void followsRegistrationsThroughChainsAndDeclarations() throws Exception {
        // Reported: a chain through addEventData (5), a local set from such a chain (6), a
        // DomListenerRegistration parameter (7), and a field, named without "this." (8). Not
        // reported: a null filter (9), a method result (10), a local set from grid (12), and first
        // (13), whose initializer cycles through second; the test only returns if that cycle ends.
        assertEquals(List.of(filter(5, "addEventData(...).setFilter"),
                filter(6, "chained.setFilter"), filter(7, "declared.setFilter"),
                filter(8, "registration.setFilter")), check("""
                class View {
                    DomListenerRegistration registration;
                    void build(DomListenerRegistration declared) {
                        var chained = el.addEventListener("click", l).addEventData(Data.class);
                        el.addEventListener("click", l).addEventData(Data.class).setFilter("x");
                        chained.setFilter("x");
                        declared.setFilter("x");
                        this.registration.setFilter("x");
                        declared.setFilter(null);
                        registration().setFilter("x");
                        var other = grid;
                        other.setFilter("x");
                        first.setFilter("x");
                    }
                    Object first = second;
                    Object second = first;
                }
                """));
    }

    /**
     * The expected texts match the listener's output after the file prefix, "line: message".
     */
    private static String js(int line, String call) {
        return line + ": '" + call + "' passes JavaScript as a string" + CSP;
    }

    private static String eventData(int line, String call) {
        return line + ": '" + call + "' passes event data as a string" + CSP;
    }

    private static String filter(int line, String call) {
        return line + ": '" + call + "' passes an event filter as a string" + CSP;
    }

    /**
     * Parent folders are created first so nested paths like src/test/java/A.java can be written.
     */
    private File write(String path, String source) throws Exception {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, source).toFile();
    }

    /** Checks one source in strict mode, returning "line: message" for each violation. */
    private List<String> check(String source) throws Exception {
        List<String> violations = new ArrayList<>();
        // The only file is View.java, so removing its prefix leaves "line: message".
        for (String violation : check("strict", write("View.java", source))) {
            violations.add(violation.substring("View.java:".length()));
        }
        return violations;
    }

    /**
     * Checks the files in one run of one check instance, returning "file:line: message" for each
     * violation.
     */
    private List<String> check(String cspMode, File... files) throws Exception {
        // A null cspMode leaves the property unset, so the check's default is what gets tested.
        DefaultConfiguration module = new DefaultConfiguration("StringJavaScript");
        if (cspMode != null) {
            module.addProperty("cspMode", cspMode);
        }
        DefaultConfiguration walker = new DefaultConfiguration("TreeWalker");
        walker.addChild(module);
        DefaultConfiguration root = new DefaultConfiguration("Checker");
        root.addChild(walker);

        List<String> violations = new ArrayList<>();
        Checker checker = new Checker();
        checker.setModuleClassLoader(Checker.class.getClassLoader());
        checker.configure(root);
        checker.addListener(new AuditListener() {
            @Override
            public void addError(AuditEvent event) {
                // Only the file name is kept, so results do not depend on the temporary folder's
                // path.
                violations.add(new File(event.getFileName()).getName() + ":"
                        + event.getLine() + ": " + event.getMessage());
            }

            @Override
            public void addException(AuditEvent event, Throwable throwable) {
                // A parse or check exception becomes a test failure instead of being logged and
                // skipped.
                throw new AssertionError(throwable);
            }

            @Override
            public void auditStarted(AuditEvent event) {
            }

            @Override
            public void auditFinished(AuditEvent event) {
            }

            @Override
            public void fileStarted(AuditEvent event) {
            }

            @Override
            public void fileFinished(AuditEvent event) {
            }
        });
        // All files go through one check instance in the order given, so the check must reset any
        // per-file state between files.
        checker.process(List.of(files));
        checker.destroy();
        return violations;
    }
}
