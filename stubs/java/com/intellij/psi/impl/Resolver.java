// Stand-in for IntelliJ's Java resolve (JavaPsiFacadeImpl, the reference resolvers and the class finders):
// the JavaParser symbol solver over the project's source roots (read from the PSI, so unsaved text
// counts), the modules' library jars and the JDK, with the answers turned back into PSI elements.
package com.intellij.psi.impl;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.resolution.TypeSolver;
import com.github.javaparser.resolution.declarations.ResolvedMethodLikeDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;
import com.github.javaparser.resolution.model.SymbolReference;
import com.github.javaparser.resolution.types.ResolvedType;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.cache.NoCache;
import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFacade;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.JarTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class Resolver {
    private final Project project;

    private CombinedTypeSolver solver;

    private List<Path> jars = Collections.emptyList();

    private long seenParses = -1;

    private final Map<String, PsiClass> binaryClasses = new HashMap<>();

    public Resolver(Project project) {
        this.project = project;
    }

    public static Resolver getInstance(Project project) {
        return project.getService(Resolver.class);
    }

    Project getProject() {
        return project;
    }

    // ---- the symbol solver ------------------------------------------------------------------------------

    private synchronized CombinedTypeSolver solver() {
        if (solver == null) {
            // The library jars are gathered only when the solver is first built, so a jar added to
            // a module later is never seen here, unlike IntelliJ, which follows changes to module
            // roots.
            Set<Path> found = new LinkedHashSet<>();
            for (Module module : ModuleManager.getInstance(project).getModules()) {
                found.addAll(ModuleRootManager.getInstance(module).getLibraryJars());
            }
            jars = new ArrayList<>(found);
            // Library answers do not change and are cached; project answers come from the current PSI.
            CombinedTypeSolver libraries = new CombinedTypeSolver(CombinedTypeSolver.ExceptionHandlers.IGNORE_ALL);
            for (Path jar : jars) {
                try {
                    libraries.add(new JarTypeSolver(jar));
                } catch (IOException | RuntimeException e) {
                    System.err.println("cannot read library " + jar + ": " + e);
                }
            }
            libraries.add(new ReflectionTypeSolver(true));
            solver = new CombinedTypeSolver(CombinedTypeSolver.ExceptionHandlers.IGNORE_ALL,
                List.of(new SourceSolver(), libraries), NoCache.create());
        }
        if (seenParses != JavaFileImpl.PARSES.get()) {
            // the solver's per-node caches only hold nodes of replaced trees after a parse
            seenParses = JavaFileImpl.PARSES.get();
            JavaParserFacade.clearInstances();
        }
        return solver;
    }

    private List<Path> sourceRoots() {
        List<Path> roots = new ArrayList<>();
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            for (VirtualFile root : ModuleRootManager.getInstance(module).getSourceRoots(true)) {
                roots.add(root.toNioPath());
            }
        }
        return roots;
    }

    private JavaParserFacade facade(Node node) {
        CombinedTypeSolver typeSolver = solver();
        node.findCompilationUnit().ifPresent(unit -> {
            if (!unit.containsData(Node.SYMBOL_RESOLVER_KEY)) {
                unit.setData(Node.SYMBOL_RESOLVER_KEY, new JavaSymbolSolver(typeSolver));
            }
        });
        return JavaParserFacade.get(typeSolver);
    }

    /** Finds project classes in the PSI files under the source roots, by the file a name maps to. */
    private final class SourceSolver implements TypeSolver {
        private TypeSolver parent;

        @Override
        public TypeSolver getParent() {
            return parent;
        }

        @Override
        public void setParent(TypeSolver parent) {
            this.parent = parent;
        }

        @Override
        public SymbolReference<ResolvedReferenceTypeDeclaration> tryToSolveType(String name) {
            TypeDeclaration<?> type = findSourceType(name);
            if (type == null) {
                return SymbolReference.unsolved();
            }
            return SymbolReference.solved(JavaParserFacade.get(getRoot()).getTypeDeclaration(type));
        }

        @Override
        public SymbolReference<ResolvedReferenceTypeDeclaration> tryToSolveTypeInModule(String module, String name) {
            return tryToSolveType(name);
        }
    }

    /**
     * A source class is found only in the file named after it or after one of its outer classes,
     * unlike IntelliJ, which also finds a non-public top-level class declared in a file of another
     * name.
     */
    private TypeDeclaration<?> findSourceType(String name) {
        String[] parts = name.split("\\.");
        for (Path root : sourceRoots()) {
            for (int i = parts.length; i >= 1; i--) {
                Path path = root.resolve(String.join("/", java.util.Arrays.copyOfRange(parts, 0, i)) + ".java");
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                PsiFile psiFile = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path));
                CompilationUnit unit = psiFile instanceof JavaFileImpl ? ((JavaFileImpl) psiFile).unit() : null;
                String packageName = String.join(".", java.util.Arrays.copyOfRange(parts, 0, i - 1));
                if (unit == null || !packageName.equals(unit.getPackageDeclaration().map(p -> p.getNameAsString()).orElse(""))) {
                    continue;
                }
                String simpleName = parts[i - 1];
                TypeDeclaration<?> type = unit.getTypes().stream()
                    .filter(t -> t.getNameAsString().equals(simpleName)).findFirst().orElse(null);
                for (int j = i; j < parts.length && type != null; j++) {
                    String inner = parts[j];
                    type = type.getMembers().stream().filter(BodyDeclaration::isTypeDeclaration)
                        .map(BodyDeclaration::asTypeDeclaration)
                        .filter(t -> t.getNameAsString().equals(inner)).findFirst().orElse(null);
                }
                if (type != null) {
                    return type;
                }
            }
        }
        return null;
    }

    // ---- resolve ----------------------------------------------------------------------------------------

    /** The method a call or new-expression calls; null when it does not resolve or for an implicit constructor. */
    public synchronized PsiMethod resolveMethod(Node call) {
        try {
            if (call instanceof MethodCallExpr) {
                SymbolReference<? extends ResolvedMethodLikeDeclaration> ref = facade(call).solve((MethodCallExpr) call);
                return ref.isSolved() ? toPsiMethod(ref.getCorrespondingDeclaration()) : null;
            }
            if (call instanceof ObjectCreationExpr) {
                SymbolReference<? extends ResolvedMethodLikeDeclaration> ref = facade(call).solve((ObjectCreationExpr) call);
                return ref.isSolved() ? toPsiMethod(ref.getCorrespondingDeclaration()) : null;
            }
        } catch (Exception | StackOverflowError e) {
            return null;
        }
        return null;
    }

    public synchronized PsiClass resolveType(Type type) {
        try {
            ResolvedType resolved = facade(type).convertToUsage(type);
            return resolved.isReferenceType()
                ? toPsiClass(resolved.asReferenceType().getTypeDeclaration().orElse(null)) : null;
        } catch (Exception | StackOverflowError e) {
            return null;
        }
    }

    synchronized String canonicalText(Type type) {
        try {
            return facade(type).convertToUsage(type).describe();
        } catch (Exception | StackOverflowError e) {
            return type.asString();
        }
    }

    synchronized String annotationName(AnnotationExpr annotation) {
        try {
            return facade(annotation).solve(annotation).getCorrespondingDeclaration().getQualifiedName();
        } catch (Exception | StackOverflowError e) {
            return null;
        }
    }

    /** A class by qualified name: project sources first, then library jars, then the JDK. */
    public synchronized PsiClass findClass(String qualifiedName) {
        try {
            // No search scope is taken, so every module's sources and library jars are searched,
            // unlike JavaPsiFacade.findClass, which looks only in the scope it is given.
            SymbolReference<ResolvedReferenceTypeDeclaration> ref = solver().tryToSolveType(qualifiedName);
            return ref.isSolved() ? toPsiClass(ref.getCorrespondingDeclaration()) : null;
        } catch (Exception | StackOverflowError e) {
            return null;
        }
    }

    PsiClass toPsiClass(ResolvedReferenceTypeDeclaration declaration) {
        if (declaration == null) {
            return null;
        }
        Optional<Node> ast = declaration.toAst();
        if (ast.isPresent()) {
            return ast.get() instanceof TypeDeclaration ? (PsiClass) sourceElement(ast.get()) : null;
        }
        if (declaration.getClass().getSimpleName().startsWith("JavaParser")) {
            return null;
        }
        return binaryClasses.computeIfAbsent(declaration.getQualifiedName(),
            name -> new BinaryElement.Cls(this, declaration, null));
    }

    PsiMethod toPsiMethod(ResolvedMethodLikeDeclaration declaration) {
        Optional<Node> ast = declaration.toAst();
        if (ast.isPresent()) {
            return ast.get() instanceof CallableDeclaration ? (PsiMethod) sourceElement(ast.get()) : null;
        }
        if (declaration.getClass().getSimpleName().startsWith("JavaParser")) {
            return null;
        }
        PsiClass owner = toPsiClass(declaration.declaringType());
        return owner instanceof BinaryElement ? ((BinaryElement) owner).method(declaration) : null;
    }

    private static SourceElement sourceElement(Node node) {
        CompilationUnit unit = node.findCompilationUnit().orElse(null);
        if (unit == null || !unit.containsData(JavaFileImpl.FILE_KEY)) {
            return null;
        }
        return unit.getData(JavaFileImpl.FILE_KEY).elementFor(node);
    }

    // ---- packages and library files ---------------------------------------------------------------------

    public synchronized PsiPackage findPackage(String qualifiedName) {
        solver();
        String relative = qualifiedName.replace('.', '/');
        PsiManager manager = PsiManager.getInstance(project);
        List<PsiDirectory> directories = new ArrayList<>();
        for (Path root : sourceRoots()) {
            Path directory = relative.isEmpty() ? root : root.resolve(relative);
            if (Files.isDirectory(directory)) {
                directories.add(manager.findDirectory(LocalFileSystem.getInstance().findFileByNioFile(directory)));
            }
        }
        for (Path jar : jars) {
            directories.add(manager.findDirectory(JarFileSystem.getInstance()
                .findFileByPath(jar + JarFileSystem.JAR_SEPARATOR + relative)));
        }
        directories.removeIf(java.util.Objects::isNull);
        return directories.isEmpty() ? null : new DirectoryImpl.PackageImpl(project, qualifiedName, directories);
    }

    /** The .class entry of a library class inside its jar, or null (e.g. for JDK classes). */
    synchronized VirtualFile classFile(ResolvedReferenceTypeDeclaration declaration) {
        solver();
        String entry = declaration.getPackageName().replace('.', '/') + "/"
            + declaration.getClassName().replace('.', '$') + ".class";
        for (Path jar : jars) {
            VirtualFile file = JarFileSystem.getInstance().findFileByPath(jar + JarFileSystem.JAR_SEPARATOR + entry);
            if (file != null) {
                return file;
            }
        }
        return null;
    }
}
