// Stand-in for IntelliJ's RepositoryLibraryProperties: Maven coordinates of a library to download.
package org.jetbrains.idea.maven.utils.library;

public class RepositoryLibraryProperties {
    private final String groupId;

    private final String artifactId;

    private final String version;

    public RepositoryLibraryProperties(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public String getMavenId() {
        return groupId + ":" + artifactId + ":" + version;
    }
}
