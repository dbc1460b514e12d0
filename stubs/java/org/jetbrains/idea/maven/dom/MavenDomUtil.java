// Stand-in for IntelliJ's MavenDomUtil: the Maven DOM model over a pom's Document (edits go into it).
package org.jetbrains.idea.maven.dom;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.impl.XmlTagImpl;
import com.intellij.util.xml.impl.DomProxies;
import org.jetbrains.idea.maven.dom.model.MavenDomProjectModel;

public class MavenDomUtil {
    /** The model of the pom, or null when the file has no document or is not a well-formed <project>. */
    public static MavenDomProjectModel getMavenDomProjectModel(Project project, VirtualFile pom) {
        Document document = pom == null ? null : FileDocumentManager.getInstance().getDocument(pom);
        XmlTag root = document == null ? null : XmlTagImpl.parseRoot(project, document);
        if (root == null || !"project".equals(root.getLocalName())) {
            return null;
        }
        return DomProxies.create(MavenDomProjectModel.class, root);
    }
}
