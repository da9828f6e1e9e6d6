/*
 * Describes how one language marks comments, and keeps a static, case-insensitive table from file
 * extension to the matching profile, so a line counter can pick comment markers from a file's
 * extension. Each profile holds an optional line marker and an optional block start/end pair, with
 * null meaning the language lacks that kind. The table is built once when the class loads.
 * register files the same profile instance under every extension it is given, and forExtension and
 * supportedExtensions only read the table afterwards. Several entries give no markers at all, and
 * some give only a block pair.
 */
package com.velterex.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description d'un langage de programmation permettant de compter correctement
 * les lignes de code : quel est le marqueur de commentaire ligne,
 * et quels sont les délimiteurs de commentaire blocs.
 *
 * <p>Un langage peut ne déclarer qu'un seul type de commentaire (par exemple
 * Shell ne possède que les commentaires ligne {@code #}).</p>
 */
public class LanguageProfile {

    /**
     * Readable language label, and the only field that is non-null in every registered profile.
     */
    private final String name;
    /**
     * Null for HTML, XML, CSS, OCaml and the other block-only entries. VB.NET and Razor (VB.NET)
     * use a single quote here.
     */
    private final String lineComment;      // null si absent
    /**
     * In every registration below, start and end are either both set or both null. Python uses the
     * same string for both, so the text alone does not say whether an occurrence opens or closes a
     * block.
     */
    private final String blockCommentStart; // null si absent
    private final String blockCommentEnd;   // null si absent

    /**
     * Keeps the four values exactly as passed, without checks, and the instance cannot change
     * afterwards.
     */
    public LanguageProfile(String name, String lineComment,
                           String blockCommentStart, String blockCommentEnd) {
        this.name = name;
        this.lineComment = lineComment;
        this.blockCommentStart = blockCommentStart;
        this.blockCommentEnd = blockCommentEnd;
    }

    public String getName() {
        return name;
    }

    public String getLineComment() {
        return lineComment;
    }

    public String getBlockCommentStart() {
        return blockCommentStart;
    }

    public String getBlockCommentEnd() {
        return blockCommentEnd;
    }

    // Registre extension -> profil. Clé EN MINUSCULES sans le point.
    private static final Map<String, LanguageProfile> REGISTRY = new HashMap<>();

    static {
        // Familles « C-like » avec commentaires // et /* */
        register(new LanguageProfile("Java", "//", "/*", "*/"), "java");
        // C takes c and h, while C++ is a separate instance, so h and hpp resolve to different
        // names even though their markers are identical.
        register(new LanguageProfile("C", "//", "/*", "*/"), "c", "h");
        register(new LanguageProfile("C++", "//", "/*", "*/"), "cpp", "cc", "cxx", "hpp", "hxx");
        register(new LanguageProfile("C#", "//", "/*", "*/"), "cs");
        register(new LanguageProfile("JavaScript", "//", "/*", "*/"), "js", "jsx", "mjs");
        register(new LanguageProfile("TypeScript", "//", "/*", "*/"), "ts", "tsx");
        register(new LanguageProfile("Kotlin", "//", "/*", "*/"), "kt", "kts");
        register(new LanguageProfile("Go", "//", "/*", "*/"), "go");
        register(new LanguageProfile("Swift", "//", "/*", "*/"), "swift");
        register(new LanguageProfile("Rust", "//", "/*", "*/"), "rs");
        register(new LanguageProfile("PHP", "//", "/*", "*/"), "php");
        register(new LanguageProfile("Scala", "//", "/*", "*/"), "scala");
        register(new LanguageProfile("Dart", "//", "/*", "*/"), "dart");

        // Langages à commentaires par '#'
        register(new LanguageProfile("Python", "#", "\"\"\"", "\"\"\""), "py", "pyw");
        register(new LanguageProfile("Ruby", "#", "=begin", "=end"), "rb");
        // Shell, like the other line-only entries, passes null for both block markers, so
        // getBlockCommentStart returns null for sh and bash.
        register(new LanguageProfile("Shell", "#", null, null), "sh", "bash");
        register(new LanguageProfile("YAML", "#", null, null), "yml", "yaml");

        // SQL
        register(new LanguageProfile("SQL", "--", "/*", "*/"), "sql");

        // Balisage / web
        register(new LanguageProfile("HTML", null, "<!--", "-->"), "html", "htm");
        register(new LanguageProfile("XML", null, "<!--", "-->"), "xml");
        register(new LanguageProfile("CSS", null, "/*", "*/"), "css");

        // Feuilles de style préprocesseur (syntaxe // et /* */)
        register(new LanguageProfile("LESS/SCSS", "//", "/*", "*/"), "less", "scss", "sass");

        // Scripts et langages « classiques »
        register(new LanguageProfile("Perl", "#", "=pod", "=cut"), "pl", "pm");
        register(new LanguageProfile("VB.NET", "'", null, null), "vb");
        // The line marker "--" is a prefix of the block start "--[[", so a line starting with
        // "--[[" matches both, and whichever one a reader tests first decides how the line is
        // counted. Nim, Julia and MATLAB/Octave share this overlap.
        register(new LanguageProfile("Lua", "--", "--[[", "]]"), "lua");
        register(new LanguageProfile("R", "#", null, null), "r");
        register(new LanguageProfile("Groovy", "//", "/*", "*/"), "groovy", "gradle");

        // .NET / ASP.NET
        register(new LanguageProfile("ASP.NET Web Forms", "//", "<!--", "-->"),
                "aspx", "ascx", "master", "asmx", "ashx", "asax", "skin");
        register(new LanguageProfile("Razor (C#)", "//", "@*", "*@"), "cshtml", "razor");
        register(new LanguageProfile("Razor (VB.NET)", "'", "@*", "*@"), "vbhtml");
        // One profile instance spans several configuration extensions, and a lookup for any of
        // them returns that same object.
        register(new LanguageProfile("ASP.NET Config/XML", null, "<!--", "-->"),
                "config", "resx", "sitemap", "browser", "webinfo", "disco", "compiled");
        register(new LanguageProfile("Projet .NET (XML)", null, "<!--", "-->"),
                "csproj", "vbproj", "vcxproj", "props", "targets");

        // Langages fonctionnels
        register(new LanguageProfile("Haskell", "--", "{-", "-}"), "hs", "lhs");
        register(new LanguageProfile("Elixir", "#", null, null), "ex", "exs");
        register(new LanguageProfile("Erlang", "%", null, null), "erl", "hrl");
        register(new LanguageProfile("Clojure", ";", null, null), "clj", "cljs", "cljc", "edn");
        register(new LanguageProfile("F#", "//", "(*", "*)"), "fs", "fsx", "fsi");
        register(new LanguageProfile("OCaml", null, "(*", "*)"), "ml", "mli");
        register(new LanguageProfile("Scheme/Racket", ";", null, null), "scm", "ss", "rkt");
        register(new LanguageProfile("Common Lisp", ";", null, null), "lisp", "lsp", "cl");
        register(new LanguageProfile("Prolog", "%", "/*", "*/"), "prolog");
        register(new LanguageProfile("Elm", "--", "{-", "-}"), "elm");
        register(new LanguageProfile("PureScript", "--", "{-", "-}"), "purs");

        // Bas niveau / système
        register(new LanguageProfile("Assembleur", ";", null, null), "asm", "s");
        register(new LanguageProfile("Ada", "--", null, null), "ada", "adb", "ads");
        register(new LanguageProfile("Fortran", "!", null, null), "f", "f90", "f95", "for", "f03", "f08");
        register(new LanguageProfile("COBOL", "*", null, null), "cob", "cbl", "cpy");
        register(new LanguageProfile("Pascal/Delphi", "//", "{", "}"), "pas", "dpr", "dfm");
        register(new LanguageProfile("D", "//", "/*", "*/"), "d");
        register(new LanguageProfile("Nim", "#", "#[", "]#"), "nim", "nims");
        register(new LanguageProfile("Zig", "//", null, null), "zig");
        register(new LanguageProfile("Crystal", "#", null, null), "cr");
        // Objective-C takes "m" and "mm", while MATLAB/Octave is registered under "matlab"
        // instead, so "m" resolves to Objective-C.
        register(new LanguageProfile("Objective-C", "//", "/*", "*/"), "m", "mm");

        // HDL / calcul scientifique
        register(new LanguageProfile("Verilog", "//", "/*", "*/"), "v", "sv", "svh");
        register(new LanguageProfile("VHDL", "--", null, null), "vhd", "vhdl");
        register(new LanguageProfile("MATLAB/Octave", "%", "%{", "%}"), "matlab");
        register(new LanguageProfile("Julia", "#", "#=", "=#"), "jl");
        register(new LanguageProfile("SAS", "*", "/*", "*/"), "sas");
        register(new LanguageProfile("Stata", "*", "/*", "*/"), "do", "ado");

        // Frameworks web / composants
        register(new LanguageProfile("Vue", "//", "<!--", "-->"), "vue");
        register(new LanguageProfile("Svelte", "//", "<!--", "-->"), "svelte");
        register(new LanguageProfile("CoffeeScript", "#", null, null), "coffee");
        register(new LanguageProfile("ActionScript", "//", "/*", "*/"), "as", "mxml");

        // Templates
        register(new LanguageProfile("Handlebars/Mustache", null, "{{!", "}}"), "hbs", "mustache");
        register(new LanguageProfile("Pug/Jade", "//", null, null), "pug", "jade");
        register(new LanguageProfile("Twig", null, "{#", "#}"), "twig");
        register(new LanguageProfile("Liquid", null, "{%", "%}"), "liquid");
        register(new LanguageProfile("Elixir (EEx)", null, "<%!--", "--%>"), "eex", "heex");

        // Autres formats textuels structurés
        register(new LanguageProfile("WebAssembly (texte)", ";;", null, null), "wat", "wast");
        register(new LanguageProfile("GraphQL", "#", null, null), "graphql", "gql");
        register(new LanguageProfile("Protocol Buffers", "//", "/*", "*/"), "proto");
        register(new LanguageProfile("Thrift", "//", "/*", "*/"), "thrift");
        register(new LanguageProfile("Solidity", "//", "/*", "*/"), "sol");
        register(new LanguageProfile("Vyper", "#", null, null), "vy");
        register(new LanguageProfile("Move", "//", "/*", "*/"), "move");

        // Autres langages / écosystèmes
        register(new LanguageProfile("ABAP", "*", null, null), "abap");
        register(new LanguageProfile("Apex (Salesforce)", "//", "/*", "*/"), "apex", "cls", "trigger");
        register(new LanguageProfile("PL/SQL", "--", "/*", "*/"), "plsql", "pks", "pkb");
        register(new LanguageProfile("T-SQL", "--", "/*", "*/"), "tsql");
        register(new LanguageProfile("RPG (IBM i)", "*", null, null), "rpg", "rpgle");

        // Scripts de commande
        register(new LanguageProfile("Batch (Windows)", "::", null, null), "bat", "cmd");
        register(new LanguageProfile("PowerShell", "#", "<#", "#>"), "ps1", "psm1", "psd1");
        register(new LanguageProfile("Makefile", "#", null, null), "mk", "mak", "makefile");
        register(new LanguageProfile("CMake", "#", null, null), "cmake");
        register(new LanguageProfile("Dockerfile", "#", null, null), "dockerfile");

        // Infra / DevOps / configuration
        register(new LanguageProfile("HCL/Terraform", "#", "/*", "*/"), "tf", "tfvars", "hcl");
        // Every .conf extension resolves to the Nginx profile, whatever program the file
        // configures.
        register(new LanguageProfile("Nginx config", "#", null, null), "conf");
        register(new LanguageProfile("Ansible/Puppet", "#", null, null), "pp");
        register(new LanguageProfile("Bazel (Starlark)", "#", null, null), "bzl", "bazel");
        register(new LanguageProfile("Vim script", "\"", null, null), "vim", "vimrc");

        // Scripts / automatisation
        register(new LanguageProfile("TCL", "#", null, null), "tcl");
        register(new LanguageProfile("AWK", "#", null, null), "awk");
        register(new LanguageProfile("AutoHotkey", ";", null, null), "ahk");
        register(new LanguageProfile("AutoIt", ";", "#cs", "#ce"), "au3");

        // Shells divers
        register(new LanguageProfile("Fish shell", "#", null, null), "fish");
        register(new LanguageProfile("Zsh", "#", null, null), "zsh");
        register(new LanguageProfile("Csh/Tcsh", "#", null, null), "csh", "tcsh");

        // Données / configuration
        register(new LanguageProfile("JSON", null, null, null), "json");
        // json5 and jsonc get their own profile with C-style markers, separate from plain json.
        register(new LanguageProfile("JSON avec commentaires", "//", "/*", "*/"), "json5", "jsonc");
        register(new LanguageProfile("TOML", "#", null, null), "toml");
        register(new LanguageProfile("INI/Config", "#", null, null), "ini", "cfg", "properties", "env");
        register(new LanguageProfile("CSV/TSV (données)", null, null, null), "csv", "tsv");

        // Documentation / balisage léger
        register(new LanguageProfile("Markdown", null, "<!--", "-->"), "md", "markdown");
        register(new LanguageProfile("reStructuredText", null, null, null), "rst");
        register(new LanguageProfile("AsciiDoc", "//", null, null), "adoc", "asciidoc");
        register(new LanguageProfile("LaTeX/TeX", "%", null, null), "tex", "sty", "bib");
        register(new LanguageProfile("Texte brut", null, null, null), "txt", "text");
        register(new LanguageProfile("Log", null, null, null), "log");
        register(new LanguageProfile("Diff/Patch", null, null, null), "diff", "patch");

        // Microsoft, XML et divers
        register(new LanguageProfile("Solution Visual Studio", null, null, null), "sln");
        register(new LanguageProfile("Maven POM (XML)", null, "<!--", "-->"), "pom");
        register(new LanguageProfile("GraphViz/DOT", "//", "/*", "*/"), "dot", "gv");
        register(new LanguageProfile("Grammaire ANTLR", "#", null, null), "g4");
        register(new LanguageProfile("RDF/OWL (XML)", null, "<!--", "-->"), "owl", "rdf", "ttl");
        register(new LanguageProfile("Apple property list (XML)", null, "<!--", "-->"), "plist");
    }

    /**
     * Lowercases each extension before storing it, so keys are always lowercase. All extensions in
     * one call share the same profile object, and a later call with an already-registered
     * extension replaces its earlier entry.
     */
    private static void register(LanguageProfile profile, String... extensions) {
        for (String ext : extensions) {
            REGISTRY.put(ext.toLowerCase(), profile);
        }
    }

    /**
     * Trouve le profil correspondant à une extension donnée.
     *
     * @param extension extension SANS le point, ex. {@code "java"}
     * @return le profil, ou {@code null} si l'extension n'est pas reconnue
     */
    public static LanguageProfile forExtension(String extension) {
        // Lowercases the argument to match the stored keys, so "JAVA" and "Java" both find the
        // Java profile. A null argument throws NullPointerException before the map is read, and a
        // name with a leading dot such as ".java" finds nothing.
        return REGISTRY.get(extension.toLowerCase());
    }

    /** Liste de toutes les extensions reconnues. */
    public static List<String> supportedExtensions() {
        // Copies the key set into an array and wraps it with Arrays.asList. The result follows
        // HashMap iteration order rather than registration order, and it is fixed-size, so add and
        // remove throw UnsupportedOperationException.
        return Arrays.asList(REGISTRY.keySet().toArray(new String[0]));
    }
}
