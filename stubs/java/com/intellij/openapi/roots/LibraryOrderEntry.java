// Stand-in for IntelliJ's LibraryOrderEntry: a module's dependency on one library.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;

public interface LibraryOrderEntry extends OrderEntry {
    Library getLibrary();

    String getLibraryName();

    String getScope();
}
