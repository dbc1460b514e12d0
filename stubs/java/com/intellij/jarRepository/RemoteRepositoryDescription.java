// Stand-in for IntelliJ's RemoteRepositoryDescription: a remote Maven repository (the ones of the user's
// Maven settings are used here).
package com.intellij.jarRepository;

public class RemoteRepositoryDescription {
    private final String url;

    public RemoteRepositoryDescription(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
